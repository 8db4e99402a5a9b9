/*
 * Notifies SeriesPosterAdapter about the item at a stored index. Selector 0 reports the warm cache
 * as done, and other values report a poster loaded.
 */
package com.vellenix.tv;

public final class SeriesPosterTask implements Runnable {
    public final int selector;
    public final int index;
    public final SeriesPosterAdapter adapter;

    public    SeriesPosterTask(int index, SeriesPosterAdapter seriesPosterAdapter, int selector) {
      this.selector = selector;
        this.index = index;
        this.adapter = seriesPosterAdapter;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int selected = this.selector;
        // Any nonzero selector, not only 1, calls notifyPosterLoaded.
        if (selected != 0) {
            SeriesPosterAdapter.notifyPosterLoaded(this.index, this.adapter);
        } else {
            SeriesPosterAdapter.notifyWarmCacheDone(this.index, this.adapter);
        }
    }
}
