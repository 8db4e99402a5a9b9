package com.vellenix.tv;

import kotlin.jvm.functions.Function0;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;

// Encaminha as teclas ao handler estatico escolhido pelo modo, com dono e argumento capturados.
public final class ButtonKeyListener implements android.view.View.OnKeyListener {
    public final int mode;
    public final Object owner;
    public final Object argument;
    public ButtonKeyListener(Object owner, int mode, Object argument) { this.mode = mode; this.owner = owner; this.argument = argument; }
    @Override
public final boolean onKey(View v, int keyCode, KeyEvent event) {
        // The mode fixes the owner and argument types: Function0 with PopupWindow,
        // SportGamesPremiumAdapter with SportGameItem, or StreamingBrowseActivity with EditText
        // for any other value. The handler's result decides whether the key is consumed.
        switch (mode) {
            case 0: return PlayerActivityTv.handleRecordingPopupKey((Function0) owner, (PopupWindow) argument, v, keyCode, event);
            case 1: return SportGamesPremiumAdapter.onItemKey((SportGamesPremiumAdapter) owner, (SportGameItem) argument, v, keyCode, event);
            default: return StreamingBrowseActivity.onGridKey((StreamingBrowseActivity) owner, (EditText) argument, v, keyCode, event);
        }
    }
}
