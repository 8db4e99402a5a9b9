/*
 * Filters allItems against one query on a worker thread and posts the result to the main thread. A
 * non-blank query keeps the items with a positive scoreSearch, sorts them by score descending and
 * then by normalized name, and keeps the best 1200. A blank query keeps every item.
 * applyFilterResult replaces items only if this query is still the pending one.
 */
package com.vellenix.tv;

import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

final class StreamingBrowseActivity$safeFilter$1 implements Function0 {
    final String $q;
    final StreamingBrowseActivity this$0;

    public StreamingBrowseActivity$safeFilter$1(StreamingBrowseActivity streamingBrowseActivity, String q) {
        this.this$0 = streamingBrowseActivity;
        this.$q = q;
    }

    @Override
    public Object invoke() {
        filterInBackground();
        return Unit.INSTANCE;
    }

    public final void filterInBackground() {
        List<SeriesItem> snapshot = this.this$0.allItems;
        int max = Math.min(900, snapshot.size());
        ArrayList<SeriesItem> filtered = new ArrayList<>(max);
        if (!StringsKt.isBlank(this.$q)) {
            String qq = this.this$0.normalizeText(this.$q);
            ArrayList<Pair<SeriesItem, Integer>> scored = new ArrayList<>();
            for (SeriesItem item : this.this$0.allItems) {
                try {
                    // An exception while scoring one item skips only that item.
                    int sc = this.this$0.scoreSearch(item, qq);
                    if (sc > 0) {
                        scored.add(new Pair<>(item, sc));
                    }
                } catch (Exception ignored) {
                }
                // Scanning stops once 3000 hits are collected, so items after that point in
                // allItems are not scored, even if they would outrank earlier ones.
                if (scored.size() >= 3000) {
                    break;
                }
            }
            scored.sort(new StreamingBrowseActivity$safeFilter$1$invoke$$inlined$thenBy$1<>(new StreamingBrowseActivity$safeFilter$1$invoke$$inlined$compareByDescending$1<>(), this.this$0));
            for (Pair<SeriesItem, Integer> p : scored.subList(0, Math.min(1200, scored.size()))) {
                filtered.add(p.getFirst());
            }
        } else {
            // A blank query shows every loaded item in load order.
            filtered.addAll(this.this$0.allItems);
        }
        this.this$0.handler.post(() -> applyFilterResult(this.$q, this.this$0, filtered));
    }

    static void applyFilterResult(final String q, final StreamingBrowseActivity this$0, final ArrayList<SeriesItem> result) {
        try {
            // descarta resultados de uma busca já substituída
            if (!q.equals(this$0.pendingQuery)) {
                return;
            }
            this$0.items.clear();
            this$0.items.addAll(result);
            this$0.adapter.setItems(this$0.items);
            if (!this$0.items.isEmpty()) {
                this$0.grid.setSelection(0);
                // Focus is taken here only while initialFocusDone is still false, that is, when
                // the startup focus step has not yet focused a non-empty grid.
                if (!this$0.initialFocusDone) {
                    this$0.grid.requestFocus();
                    this$0.initialFocusDone = true;
                }
            }
            // Re-registers the grid's selection listener 120 ms after the new list is set.
            this$0.handler.postDelayed(() -> refreshFocusBorderAfterFilter(this$0), 120L);
        } catch (Exception ignored) {
        }
    }

    static void refreshFocusBorderAfterFilter(StreamingBrowseActivity this$0) {
        this$0.applyGridFocusBorder();
    }

}
