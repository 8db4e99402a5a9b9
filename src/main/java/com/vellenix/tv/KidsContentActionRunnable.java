/*
 * Wraps one KidsContentActivity and a kind code in a Runnable, so each grid-focus, preload,
 * memory-page or next-page step can be handed off as a task. run() forwards the activity to the
 * static method that the kind picks.
 */
package com.vellenix.tv;

public final class KidsContentActionRunnable implements Runnable {
    public final int kind;
    public final KidsContentActivity activity;

    public KidsContentActionRunnable(KidsContentActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                KidsContentActivity.requestGridFocus(activity);
                return;
            case 1:
                KidsContentActivity.requestGridFocusDelayed(activity);
                return;
            case 2:
                KidsContentActivity.preloadGridWindow(activity);
                return;
            case 3:
                KidsContentActivity.appendMemoryPage(activity);
                return;
            case 4:
                KidsContentActivity.loadTodosNextPageInBackground(activity);
                return;
            // Kind 5, and any value not matched above, runs the paged preload.
            default:
                KidsContentActivity.preloadGridWindowPaged(activity);
                return;
        }
    }
}
