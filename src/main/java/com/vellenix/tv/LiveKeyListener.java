/*
 * Key listener that routes each key event to one of four LiveActivity handlers chosen by mode. It
 * returns that handler's result, which tells Android whether the key was consumed.
 */
package com.vellenix.tv;

import android.view.KeyEvent;
import android.view.View;

// Encaminha as teclas ao handler estatico de LiveActivity escolhido pelo modo.
public final class LiveKeyListener implements android.view.View.OnKeyListener {
    public final int mode;
    public final LiveActivity activity;
    public LiveKeyListener(int mode, LiveActivity activity) { this.mode = mode; this.activity = activity; }
    @Override public final boolean onKey(View v, int keyCode, KeyEvent event) {
        switch (mode) {
            case 0: return LiveActivity.forwardChannelListKey(activity, v, keyCode, event);
            case 1: return LiveActivity.forwardMainKeyShield(activity, v, keyCode, event);
            case 2: return LiveActivity.handleCategoryKey(activity, v, keyCode, event);
            // Modes 3 and up, and negative modes, all end here.
            default: return LiveActivity.onPanelKey(activity, v, keyCode, event);
        }
    }
}
