/*
 * Focus-change listener that calls one of six static handlers chosen by mode, passing the two
 * stored objects plus the view and its new focus state. The casts run on each event, so the
 * constructor accepts any pairing.
 */
package com.vellenix.tv;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;

// Encaminha a mudanca de foco ao handler estatico escolhido pelo modo.
public final class FocusDrawableListener implements android.view.View.OnFocusChangeListener {
    public final int mode;
    /**
     * A GradientDrawable in modes 0 to 4 and a LinearLayout in the default mode.
     */
    public final Object first;
    /**
     * A GradientDrawable in modes 0 to 4 and a RecordingsActivity in the default mode.
     */
    public final Object second;
    public FocusDrawableListener(Object first, int mode, Object second) { this.mode = mode; this.first = first; this.second = second; }

    @Override
    public final void onFocusChange(View v, boolean focused) {
        switch (mode) {
            case 0: ConfigActivity.buttonFocusChanged((GradientDrawable) first, (GradientDrawable) second, v, focused); break;
            case 1: ConfigActivity.switchFocusChanged((GradientDrawable) first, (GradientDrawable) second, v, focused); break;
            case 2: ConfigActivity.editTextFocusChanged((GradientDrawable) first, (GradientDrawable) second, v, focused); break;
            case 3: StreamingBrowseActivity.onIconFocusChange((GradientDrawable) first, (GradientDrawable) second, v, focused); break;
            case 4: StreamingBrowseActivity.onRedFocusChange((GradientDrawable) first, (GradientDrawable) second, v, focused); break;
            // Every mode above 4, not only 5, lands here, as do negative modes.
            default: RecordingsActivity$buildUi$1.onRowFocusChange((LinearLayout) first, (RecordingsActivity) second, v, focused); break;
        }
    }
}
