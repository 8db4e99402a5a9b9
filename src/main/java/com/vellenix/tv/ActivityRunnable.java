/*
 * Defers one of three static activity callbacks as a Runnable and carries a single boolean to it.
 * The selector decides which method gets the activity and flag when run executes.
 */
package com.vellenix.tv;

import android.app.Activity;

public final class ActivityRunnable
  implements Runnable
{
  public final int selector;
  public final boolean flag;
  public final Activity activity;
  
  public ActivityRunnable(PlayerActivityTv playerActivityTv, boolean flag)
  {
    this.selector = 1;
    this.activity = playerActivityTv;
    this.flag = flag;
  }
  
  /**
   * The caller sets the selector here. For 0 the activity must be a PlayerActivityTv, and for any
   * value other than 0 or 1 it must be a RecordingPlayerActivity, or the cast in run throws
   * ClassCastException.
   */
  public ActivityRunnable(boolean flag, Activity activity, int selector)
  {
    this.selector = selector;
    this.flag = flag;
    this.activity = activity;
  }
  
  public final void run()
  {
    switch (this.selector) {
    case 0: 
      PlayerActivityTv.applyOverlayState((PlayerActivityTv)this.activity, this.flag);
      break;
    case 1: 
      PlayerActivityTv.applyPlaybackState((PlayerActivityTv)this.activity, this.flag);
      break;
    default: 
      RecordingPlayerActivity$apagarArquivo$1.onDeleteResult(this.flag, (RecordingPlayerActivity)this.activity);
    }
  }
}
