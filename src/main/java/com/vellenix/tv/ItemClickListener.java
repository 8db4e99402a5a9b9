package com.vellenix.tv;

import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Set;

// Encaminha o clique em item de lista ao handler estatico escolhido pelo modo.
public final class ItemClickListener implements android.widget.AdapterView.OnItemClickListener {
    public final int mode;
    public final Serializable payload;
    public final KeyEvent.Callback callback;
    public final Object extra;
    public ItemClickListener(Serializable payload, KeyEvent.Callback callback, Object extra, int mode) { this.mode = mode; this.payload = payload; this.callback = callback; this.extra = extra; }

    @Override
    public final void onItemClick(AdapterView<?> av, View view, int pos, long id) {
        // Mode 0 expects payload String[], callback ListView and extra Set. Any other mode expects
        // ArrayList, PlayerActivityTv and PopupWindow. The casts run on each click, so a
        // mismatch fails then, not at construction.
        switch (mode) {
            case 0: ConfigActivity.onCategoryItemClick((String[]) payload, (ListView) callback, (Set) extra, av, view, pos, id); break;
            default: PlayerActivityTv.onScheduleListItemClick((ArrayList) payload, (PlayerActivityTv) callback, (PopupWindow) extra, av, view, pos, id); break;
        }
    }
}
