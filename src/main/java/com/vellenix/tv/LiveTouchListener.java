/*
 * Passes touches to LiveActivity.handleChannelTouch along with the index captured at construction.
 * The handler's boolean decides whether the event is consumed.
 */
package com.vellenix.tv;

import android.view.MotionEvent;
import android.view.View;

public final class LiveTouchListener implements View.OnTouchListener {
    public final LiveActivity activity;
    public final int index;

  public LiveTouchListener(int index, LiveActivity liveActivity) {
      this.activity = liveActivity;
        this.index = index;
    }

  @Override
    public final boolean onTouch(View v, MotionEvent event) {
        return LiveActivity.handleChannelTouch(this.activity, this.index, v, event);
    }
}
