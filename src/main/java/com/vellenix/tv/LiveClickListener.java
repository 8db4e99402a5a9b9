/*
 * Click listener that forwards the clicked view to one of six LiveActivity static handlers,
 * selected by mode.
 */
package com.vellenix.tv;

import android.view.View;

/**
 * Encaminha cliques ao handler estatico de LiveActivity escolhido pelo modo.
 */
public final class LiveClickListener implements android.view.View.OnClickListener {
    public final int mode;
    public final LiveActivity activity;
    /**
     * Mode is the first parameter here, while StreamingClickListener takes it last, so
     * construction sites differ in argument order.
     */
    public LiveClickListener(int mode, LiveActivity activity) { this.mode = mode; this.activity = activity; }
    @Override public final void onClick(View v) {
        switch (mode) {
            case 0: LiveActivity.onBackButtonClick(activity, v); break;
            case 1: LiveActivity.forwardSearchNowClick(activity, v); break;
            case 2: LiveActivity.onSearchButtonClick(activity, v); break;
            case 3: LiveActivity.onSearchNowClick(activity, v); break;
            case 4: LiveActivity.onReloadCategoryClick(activity, v); break;
            // Any mode above 4, or a negative mode, reaches the home handler.
            default: LiveActivity.onHomeButtonClick(activity, v); break;
        }
    }
}
