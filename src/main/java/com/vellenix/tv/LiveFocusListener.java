/*
 * Sends focus changes from live-screen views to thirteen static LiveActivity handlers, chosen by
 * the selector set at construction. Each handler gets the activity, the view, and whether the view
 * gained or lost focus. All focus behaviour lives in LiveActivity, so changing what a view does on
 * focus means editing a handler or the selector that view was given, not this class.
 */
package com.vellenix.tv;

import android.view.View;

public final class LiveFocusListener implements View.OnFocusChangeListener {
    public final int selector;
    public final LiveActivity activity;

    /**
     * The selector comes first here, unlike the activity-first listeners such as
     * ConfigClickListener. Check the argument order when adding call sites.
     */
    public    LiveFocusListener(int selector, LiveActivity liveActivity) {
      this.selector = selector;
        this.activity = liveActivity;
    }

    @Override // android.view.View.OnFocusChangeListener
    public final void onFocusChange(View view, boolean hasFocus) {
        switch (this.selector) {
            case 0:
                LiveActivity.onListFocusChange(this.activity, view, hasFocus);
                break;
            case 1:
                LiveActivity.guardFocusLeft(this.activity, view, hasFocus);
                break;
            case 2:
                LiveActivity.onChannelFocusChange(this.activity, view, hasFocus);
                break;
            case 3:
                LiveActivity.onCategoryFocusChange(this.activity, view, hasFocus);
                break;
            case 4:
                LiveActivity.onHeartFocusChange(this.activity, view, hasFocus);
                break;
            case 5:
                LiveActivity.guardFocusRight(this.activity, view, hasFocus);
                break;
            case 6:
                LiveActivity.onSearchFocusChange(this.activity, view, hasFocus);
                break;
            case 7:
                LiveActivity.onFavoriteFocusChange(this.activity, view, hasFocus);
                break;
            case 8:
                LiveActivity.handleFocusChange(this.activity, view, hasFocus);
                break;
            case 9:
                LiveActivity.onRightFocusChange(this.activity, view, hasFocus);
                break;
            case 10:
                LiveActivity.forwardFocusGuard(this.activity, view, hasFocus);
                break;
            case 11:
                LiveActivity.onBackFocusChange(this.activity, view, hasFocus);
                break;
            // Selectors 12 and above, and negative ones, go to onDefaultFocusChange. A new handler
            // needs its own case before default.
            default:
                LiveActivity.onDefaultFocusChange(this.activity, view, hasFocus);
                break;
        }
    }
}
