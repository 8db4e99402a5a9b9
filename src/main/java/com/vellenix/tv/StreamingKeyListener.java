/*
 * Key listener for StreamingBrowseActivity whose mode is set by the constructor overload. It sends
 * keys and the captured button to one of two handlers and returns that handler's result.
 */
package com.vellenix.tv;

import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;

// Encaminha as teclas ao handler de StreamingBrowseActivity; o construtor usado define o modo.
public final class StreamingKeyListener implements android.view.View.OnKeyListener {
    public final int mode;
    public final ImageButton button;
    public final StreamingBrowseActivity activity;
    /**
     * Both constructors take the same two types, and only their order, with the activity first
     * here, selects mode 0, so swapping the arguments changes the behaviour.
     */
    public StreamingKeyListener(StreamingBrowseActivity activity, ImageButton btn) { this.mode = 0; this.button = btn; this.activity = activity; }
    public StreamingKeyListener(ImageButton btn, StreamingBrowseActivity activity) { this.mode = 1; this.button = btn; this.activity = activity; }
    @Override
    public final boolean onKey(View v, int keyCode, KeyEvent event) {
        switch (mode) {
            case 0: return StreamingBrowseActivity.onBackNavKey(button, activity, v, keyCode, event);
            default: return StreamingBrowseActivity.onSearchNavKey(button, activity, v, keyCode, event);
        }
    }
}
