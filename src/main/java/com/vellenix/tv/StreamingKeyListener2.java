/*
 * Key listener that forwards a key press with three captured objects to one of five handlers.
 * These are a header tab handler, a quality popup handler in PlayerActivityTv, or a navigation
 * handler in StreamingBrowseActivity. The handler's boolean is returned as the consumed flag.
 */
package com.vellenix.tv;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;

/**
 * Routes key events to five handlers by mode. Every value above 3, and any negative one, reaches
 * onHomeNavKey.
 */
public final class StreamingKeyListener2 implements View.OnKeyListener {
    // Selects the handler; the captured objects below are cast according to it.
    public final int mode;
    public final Object secondary;
    public final Object primary;
    public final Object container;

    /**
     * Fixes mode 1, storing the player in secondary, the string in primary and the popup in
     * container, the slots handleQualityPopupKey casts them from.
     */
    public StreamingKeyListener2(PlayerActivityTv playerActivityTv, PopupWindow popupWindow, String str) {
        this.mode = 1;
        this.secondary = playerActivityTv;
        this.primary = str;
        this.container = popupWindow;
    }

    /**
     * The activity always lands in container, so modes 2 and above need a StreamingBrowseActivity
     * there, while mode 0 accepts any Activity.
     */
    public StreamingKeyListener2(Object primary, Object secondary, Activity activity, int mode) {
        this.mode = mode;
        this.primary = primary;
        this.secondary = secondary;
        this.container = activity;
    }

    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        switch (this.mode) {
            case 0:
                // Mode 0 is the only case that reads both primary and secondary as strings.
                return HeaderNav.onTabKey((String) this.primary, (String) this.secondary, (Activity) this.container, view, keyCode, keyEvent);
            case 1:
                return PlayerActivityTv.handleQualityPopupKey((PlayerActivityTv) this.secondary, (String) this.primary, (PopupWindow) this.container, view, keyCode, keyEvent);
            case 2:
                // Modes 2 to 4 differ in what primary and secondary hold, an EditText,
                // ImageButtons or an ImageView, so the constructor arguments must match the chosen
                // mode.
                return StreamingBrowseActivity.onSeriesNavKey((EditText) this.primary, (ImageButton) this.secondary, (StreamingBrowseActivity) this.container, view, keyCode, keyEvent);
            case 3:
                return StreamingBrowseActivity.onMoviesNavKey((ImageButton) this.primary, (ImageButton) this.secondary, (StreamingBrowseActivity) this.container, view, keyCode, keyEvent);
            default:
                return StreamingBrowseActivity.onHomeNavKey((ImageButton) this.primary, (ImageView) this.secondary, (StreamingBrowseActivity) this.container, view, keyCode, keyEvent);
        }
    }
}
