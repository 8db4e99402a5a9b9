package com.vellenix.tv;

import android.widget.PopupWindow;

// Runnable que repassa o popup ao metodo estatico de PlayerActivityTv escolhido pelo modo.
public final class PopupDismissRunnable implements Runnable {
    public final int mode;
    public final PopupWindow window;
    public PopupDismissRunnable(PopupWindow window, int mode) { this.mode = mode; this.window = window; }
    @Override public final void run() {
        // Mode 0 calls openRecordingPopup. Any other value calls dismissQualityPopup with the same
        // window.
        switch (mode) {
            case 0: PlayerActivityTv.openRecordingPopup(window); break;
            default: PlayerActivityTv.dismissQualityPopup(window); break;
        }
    }
}
