package com.vellenix.tv;

import Q1.d_2;
import Q1.e;
import Q1.f_2;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

/**
 * Forwards every touch, with all captured objects, to RecordingsActivity.onListTouch. Its return
 * value decides whether the event is consumed, as View.OnTouchListener defines.
 */
public final class RecordingsTouchListener implements View.OnTouchListener {
    public final d_2 detector;
    public final RecordingsActivity activity;
    public final Handler handler;
    public final e helper;
    public final f_2 mRunnable;
    public RecordingsTouchListener(d_2 detector, RecordingsActivity recordingsActivity, e helper, f_2 runnableRef, Handler handler) {
        this.detector = detector;
        this.activity = recordingsActivity;
        this.helper = helper;
        this.mRunnable = runnableRef;
        this.handler = handler;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        return RecordingsActivity.onListTouch(this.detector, this.activity, this.helper, this.mRunnable, this.handler, view, motionEvent);
    }
}
