/*
 * Defers one of two static calls, chosen by mode, and casts the stored owner and argument to that
 * call's parameter types only when run.
 */
package com.vellenix.tv;

// Runnable que repassa dono e argumento ao metodo estatico escolhido pelo modo.
public final class AdapterRunnable implements Runnable {
    public final int mode;
    public final Object owner;
    public final Object argument;
    public AdapterRunnable(Object owner, int mode, Object argument) { this.mode = mode; this.owner = owner; this.argument = argument; }
    @Override public final void run() {
        // Only mode 0 calls TMDBPrefetchService.runPrefetch; any other mode needs a Top10Adapter
        // and a MovieItem.
        switch (mode) {
            case 0: TMDBPrefetchService.runPrefetch((TMDBPrefetchService) owner, (String) argument); break;
            default: Top10Adapter.openMovie((Top10Adapter) owner, (MovieItem) argument); break;
        }
    }
}
