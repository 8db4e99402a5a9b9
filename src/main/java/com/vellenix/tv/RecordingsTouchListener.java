/*
 * Touch listener for the recordings list that forwards every MotionEvent to
 * RecordingsActivity.onListTouch along with shared mutable state. The IntRef, LongRef and
 * ObjectRef holders are passed by reference. Changes onListTouch makes during one event are
 * therefore seen on the next, so a press position, a timestamp and a pending runnable persist
 * across events.
 */
package com.vellenix.tv;

import kotlin.jvm.internal.Ref.IntRef;
import kotlin.jvm.internal.Ref.LongRef;
import kotlin.jvm.internal.Ref.ObjectRef;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

public final class RecordingsTouchListener implements View.OnTouchListener {
    public final IntRef longPressPos;
    public final RecordingsActivity activity;
    public final Handler handler;
    public final LongRef longPressAt;
    public final ObjectRef longRunnable;
    public RecordingsTouchListener(IntRef longPressPos, RecordingsActivity recordingsActivity, LongRef longPressAt, ObjectRef longRunnable, Handler handler) {
        this.longPressPos = longPressPos;
        this.activity = recordingsActivity;
        this.longPressAt = longPressAt;
        this.longRunnable = longRunnable;
        this.handler = handler;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        // Returns onListTouch's result unchanged, so that method decides whether the touch is
        // consumed.
        return RecordingsActivity.onListTouch(this.longPressPos, this.activity, this.longPressAt, this.longRunnable, this.handler, view, motionEvent);
    }
}
