package com.vellenix.tv;

import java.util.List;

// Runnable que repassa os parametros capturados a LiveActivity; o construtor usado define o modo.
public final class LiveListRunnable2 implements Runnable {
    public final int mode;
    public final int index;
    public final LiveActivity activity;
    public final Object payload;       // List no modo 0, String no modo 1
    public final boolean flag;
    /**
     * Mode 0: source goes to index, the query list to payload and shuffle to flag.
     */
    public LiveListRunnable2(int source, LiveActivity activity, List query, boolean shuffle) { this.mode = 0; this.index = source; this.activity = activity; this.payload = query; this.flag = shuffle; }
    /**
     * Mode 1: the int force is stored in index and autoOpenCategory in flag.
     */
    public LiveListRunnable2(LiveActivity activity, String query, int force, boolean autoOpenCategory) { this.mode = 1; this.activity = activity; this.payload = query; this.index = force; this.flag = autoOpenCategory; }

    @Override
    public final void run() {
        // runSearchFilter takes index first, while applySearch takes activity first.
        switch (mode) {
            case 0: LiveActivity.runSearchFilter(index, activity, (List) payload, flag); break;
            default: LiveActivity.applySearch(activity, (String) payload, index, flag); break;
        }
    }
}
