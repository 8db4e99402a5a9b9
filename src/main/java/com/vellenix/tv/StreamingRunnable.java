/*
 * Runnable that passes a StreamingBrowseActivity to one of three static methods, each on a
 * different class, picked by mode.
 */
package com.vellenix.tv;

// Runnable que repassa a activity ao metodo estatico escolhido pelo modo.
public final class StreamingRunnable implements Runnable {
    public final int mode;
    public final StreamingBrowseActivity activity;
    public StreamingRunnable(StreamingBrowseActivity activity, int mode) { this.mode = mode; this.activity = activity; }
    @Override public final void run() {
        switch (mode) {
            case 0: StreamingBrowseActivity$carregarListaSemTravar$1.refreshFocusBorder(activity); break;
            case 1: StreamingBrowseActivity$onCreate$17.focusFirstItem(activity); break;
            // Any mode other than 0 or 1 reaches this call.
            default: StreamingBrowseActivity$safeFilter$1.refreshFocusBorderAfterFilter(activity); break;
        }
    }
}
