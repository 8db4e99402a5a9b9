/*
 * Forwards key events on the streaming browse screen to one of four static handlers. It returns
 * the handler's result so Android knows whether the key was consumed.
 */
package com.vellenix.tv;

import android.view.KeyEvent;
import android.view.View;

public final class StreamingBrowseKeyListener implements View.OnKeyListener {
    public final int selector;
    public final StreamingBrowseActivity activity;

    public StreamingBrowseKeyListener(StreamingBrowseActivity streamingBrowseActivity, int selector) {
        this.selector = selector;
        this.activity = streamingBrowseActivity;
    }

    @Override // android.view.View.OnKeyListener
    public final boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        switch (this.selector) {
            case 0:
                return StreamingBrowseActivity.onBackKey(this.activity, view, keyCode, keyEvent);
            case 1:
                return StreamingBrowseActivity.onSeriesKey(this.activity, view, keyCode, keyEvent);
            case 2:
                return StreamingBrowseActivity.onHomeKey(this.activity, view, keyCode, keyEvent);
            // Selectors 3 and above, and negatives, reach onMoviesKey.
            default:
                return StreamingBrowseActivity.onMoviesKey(this.activity, view, keyCode, keyEvent);
        }
    }
}
