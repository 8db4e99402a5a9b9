/*
 * Runnable that defers one of three LiveActivity static calls, picked by mode, and passes each the
 * same six captured values in the same order.
 */
package com.vellenix.tv;

// Runnable que repassa os parametros capturados ao metodo estatico de LiveActivity escolhido pelo modo.
public final class LiveActionRunnable2 implements Runnable {
    public final int mode;
    public final LiveActivity activity;
    public final String text;
    public final int index;
    public final boolean flagA;
    public final boolean flagB;
    public final int count;
    /**
     * Unlike LiveActionRunnable, the index comes after the text here, which matches the argument
     * order used in run().
     */
    public LiveActionRunnable2(LiveActivity activity, String text, int index, boolean flagA, boolean flagB, int count, int mode) { this.mode = mode; this.activity = activity; this.text = text; this.index = index; this.flagA = flagA; this.flagB = flagB; this.count = count; }
    @Override public final void run() {
        switch (mode) {
            case 0: LiveActivity.openCategory(activity, text, index, flagA, flagB, count); break;
            case 1: LiveActivity.loadCategory(activity, text, index, flagA, flagB, count); break;
            // Any mode other than 0 or 1 reaches this call.
            default: LiveActivity.forwardOpenCategory(activity, text, index, flagA, flagB, count); break;
        }
    }
}
