/*
 * Tree-wide focus observer that passes the old and new focused views to a LiveActivity or
 * PlayerActivityTv handler, picked by mode.
 */
package com.vellenix.tv;

import android.app.Activity;
import android.view.View;
import android.view.ViewTreeObserver;

/* -------------------- Focus listener global -------------------- */
public final class GlobalFocusListener implements ViewTreeObserver.OnGlobalFocusChangeListener {
    public final int mode;
    public final Activity activity;
    public GlobalFocusListener(Activity activity, int mode) { this.mode = mode; this.activity = activity; }
    @Override
    public final void onGlobalFocusChanged(View oldFocus, View newFocus) {
        switch (mode) {
            // Only mode 0 targets LiveActivity; any other value casts activity to
            // PlayerActivityTv.
            case 0: LiveActivity.onFocusMoved((LiveActivity) activity, oldFocus, newFocus); break;
            default: PlayerActivityTv.onLiveSideBrowserSelected((PlayerActivityTv) activity, oldFocus, newFocus); break;
        }
    }
}
