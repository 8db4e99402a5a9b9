/*
 * Runs the provider load on the calling worker thread and hands the result to the main thread
 * through the activity's handler. invoke calls loadInBackground, which posts applyLoadedItems.
 * That method replaces allItems and items, selects the first poster, schedules a border refresh,
 * clears isLoading and then runs the onDone callback.
 */
package com.vellenix.tv;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

final class StreamingBrowseActivity$carregarListaSemTravar$1 implements Function0 {
    final Function0 $onDone;
    final StreamingBrowseActivity this$0;

    public StreamingBrowseActivity$carregarListaSemTravar$1(StreamingBrowseActivity streamingBrowseActivity, Function0 onDone) {
        this.this$0 = streamingBrowseActivity;
        this.$onDone = onDone;
    }

    @Override
    public Object invoke() {
        loadInBackground();
        return Unit.INSTANCE;
    }

    public final void loadInBackground() {
        List<SeriesItem> loaded;
        try {
            loaded = this.this$0.carregarConteudoPorProvider();
        } catch (Exception ignored) {
            // Any exception from the load becomes an empty list, so the main-thread step still
            // runs and the grid is emptied.
            loaded = new ArrayList<>();
        }
        final List<SeriesItem> result = loaded;
        this.this$0.handler.post(() -> applyLoadedItems(result, this.$onDone));
    }

    void applyLoadedItems(final List<SeriesItem> loaded, Function0 onDone) {
        try {
            this.this$0.allItems.clear();
            this.this$0.allItems.addAll(loaded);
            this.this$0.items.clear();
            this.this$0.items.addAll(this.this$0.allItems);
            this.this$0.adapter.setItems(this.this$0.items);
            if (!this.this$0.items.isEmpty()) {
                this.this$0.grid.setSelection(0);
            }
            this.this$0.handler.postDelayed(() -> refreshFocusBorder(this.this$0), 120L);
        } catch (Exception ignored) {
        }
        // This runs after the catch, so a failure while applying the list does not leave isLoading
        // set, and onDone is still called.
        this.this$0.isLoading = false;
        onDone.invoke();
    }

    static void refreshFocusBorder(StreamingBrowseActivity this$0) {
        this$0.applyGridFocusBorder();
    }

}
