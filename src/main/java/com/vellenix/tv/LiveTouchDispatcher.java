/*
 * Forwards touch events to one of four LiveActivity handlers and returns that handler's result.
 * Android uses the result to decide whether the touch was consumed.
 */
package com.vellenix.tv;

import android.view.MotionEvent;
import android.view.View;

public final class LiveTouchDispatcher
  implements View.OnTouchListener
{
  public final int selector;
  public final LiveActivity activity;
  
  public LiveTouchDispatcher(int selector, LiveActivity liveActivity)
  {
    this.selector = selector;
    this.activity = liveActivity;
  }
  
  public final boolean onTouch(View view, MotionEvent event)
  {
    boolean handled;
    switch (this.selector) {
    case 0: 
      handled = LiveActivity.handleCategoryPanelTouch(this.activity, view, event);
      break;
    case 1: 
      handled = LiveActivity.forwardChannelTouch(this.activity, view, event);
      break;
    case 2: 
      handled = LiveActivity.handleCategoryTouch(this.activity, view, event);
      break;
    // Selectors 3 and above, and negatives, reach forwardSearchTouch.
    default:
      handled = LiveActivity.forwardSearchTouch(this.activity, view, event);
    }
    return handled;
  }
}
