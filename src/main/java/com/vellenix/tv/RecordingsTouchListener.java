package com.vellenix.tv;

import kotlin.jvm.internal.Ref.IntRef;
import kotlin.jvm.internal.Ref.LongRef;
import kotlin.jvm.internal.Ref.ObjectRef;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

/**
 * Forwards every touch, with all captured objects, to RecordingsActivity.onListTouch. Its return
 * value decides whether the event is consumed, as View.OnTouchListener defines.
 */
public final class RecordingsTouchListener implements View.OnTouchListener {
    public final IntRef detector;
    public final RecordingsActivity activity;
    public final Handler handler;
    public final LongRef helper;
    public final ObjectRef mRunnable;
    public RecordingsTouchListener(IntRef detector, RecordingsActivity recordingsActivity, LongRef helper, ObjectRef runnableRef, Handler handler) {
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
