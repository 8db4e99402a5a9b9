/*
 * Routes a key event to one of two static key handlers. The constructor used sets the selector:
 * the series-details constructor stores a Button with selector 0, and the recordings constructor
 * stores a File with selector 1.
 */
package com.vellenix.tv;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import java.io.File;

public final class ActivityKeyListener2
  implements View.OnKeyListener
{
  public final int selector;
  public final Activity activity;
  public final int index;
  /**
   * Holds the Button or the File. onKey casts it back to the type its selector implies, so
   * selector and payload must always match.
   */
  public final Object payload;
  
  public ActivityKeyListener2(SeriesDetailsActivity seriesDetailsActivity, Button button, int index)
  {
    this.selector = 0;
    this.activity = seriesDetailsActivity;
    this.payload = button;
    this.index = index;
  }
  
  public ActivityKeyListener2(RecordingsActivity recordingsActivity, int index, File file)
  {
    this.selector = 1;
    this.activity = recordingsActivity;
    this.index = index;
    this.payload = file;
  }
  
  public final boolean onKey(View view, int keyCode, KeyEvent event)
  {
    boolean handled;
    switch (this.selector) {
    case 0: 
      handled = SeasonsLoader.Companion.onSeasonKey((SeriesDetailsActivity)this.activity, (Button)this.payload, this.index, view, keyCode, event);
      break;
    // Any selector other than 0 lands here, which in practice is selector 1 from the recordings
    // constructor.
    default:
      handled = RecordingsActivity$buildUi$1.onRowKey((RecordingsActivity)this.activity, this.index, (File)this.payload, view, keyCode, event);
    }
    return handled;
  }
}
