/*
 * Key listener that casts its target by caseIndex and returns the boolean of one of four handlers,
 * so whether a key is consumed is decided wholly by that handler.
 */
package com.vellenix.tv;

import android.view.KeyEvent;
import android.view.View;

public final class KeyEventListener implements View.OnKeyListener {
    public final int caseIndex;
    public final Object target;

    public KeyEventListener(int caseIndex, Object target) {
        this.caseIndex = caseIndex;
        this.target = target;
    }

    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        // Each branch returns the handler's result directly; true stops Android passing the key
        // on. Index 3, any larger value and any negative go to RecordingsActivity.
        switch (this.caseIndex) {
            case 0:
                return ContinueWatchingAdapter.onItemKey((ContinueWatchingAdapter.VH) this.target, view, keyCode, keyEvent);
            case 1:
                return HomeActivity.onMenuKey((HomeActivity) this.target, view, keyCode, keyEvent);
            case 2:
                return RecordingPlayerActivity.onPlayerKey((RecordingPlayerActivity) this.target, view, keyCode, keyEvent);
            default:
                return RecordingsActivity.onListKey((RecordingsActivity) this.target, view, keyCode, keyEvent);
        }
    }
}
