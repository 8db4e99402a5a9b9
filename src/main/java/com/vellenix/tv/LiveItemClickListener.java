package com.vellenix.tv;

import android.view.View;
import android.widget.AdapterView;

// Encaminha o clique em item de lista ao handler estatico de LiveActivity escolhido pelo modo.
public final class LiveItemClickListener implements android.widget.AdapterView.OnItemClickListener {
    public final int mode;
    public final LiveActivity activity;
    public LiveItemClickListener(int mode, LiveActivity activity) { this.mode = mode; this.activity = activity; }

    @Override
    public final void onItemClick(AdapterView<?> av, View view, int pos, long id) {
        // Mode 0 opens a channel item. Any other value, not just 1, goes to onCategoryItemClick.
        switch (mode) {
            case 0: LiveActivity.onChannelItemClick(activity, av, view, pos, id); break;
            default: LiveActivity.onCategoryItemClick(activity, av, view, pos, id); break;
        }
    }
}
