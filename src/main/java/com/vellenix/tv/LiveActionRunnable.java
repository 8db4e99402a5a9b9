/*
 * Runnable holding seven values for a deferred LiveActivity call. Mode picks one of three static
 * methods, and each receives the same arguments in the same order.
 */
package com.vellenix.tv;

import java.util.List;

// Runnable que repassa os parametros capturados ao metodo estatico de LiveActivity escolhido pelo modo.
public final class LiveActionRunnable implements Runnable {
    public final int mode;
    public final int index;
    public final LiveActivity activity;
    public final String text;
    public final List items;
    public final boolean flagA;
    public final boolean flagB;
    public final int count;
    /**
     * startFromZero is stored as flagA, isPlainMode as flagB and retry as count, and they reach
     * the target method in that positional order.
     */
    public LiveActionRunnable(int idc, LiveActivity activity, String text, List items, boolean startFromZero, boolean isPlainMode, int retry, int mode) { this.mode = mode; this.index = idc; this.activity = activity; this.text = text; this.items = items; this.flagA = startFromZero; this.flagB = isPlainMode; this.count = retry; }
    @Override
    public final void run() {
        switch (mode) {
            case 0: LiveActivity.forwardOpenCategoryList(index, activity, text, items, flagA, flagB, count); break;
            case 1: LiveActivity.loadCategoryList(index, activity, text, items, flagA, flagB, count); break;
            // Any mode other than 0 or 1 runs here.
            default: LiveActivity.runOpenCategory(index, activity, text, items, flagA, flagB, count); break;
        }
    }
}
