/*
 * Orders scored search hits, each a Pair of SeriesItem and score, using the wrapped comparator
 * first. On a tie it compares the normalized names of the pairs' first components, so equal scores
 * come out alphabetically.
 */
package com.vellenix.tv;

import java.util.Comparator;

import kotlin.Pair;

public final class StreamingBrowseActivity$safeFilter$1$invoke$$inlined$thenBy$1<T> implements Comparator {
    final Comparator $this_thenBy;
    final StreamingBrowseActivity this$0;

    // comparador base; em empate, ordena pelo nome normalizado
    @Override
    public final int compare(Object left, Object right) {
        int diff = $this_thenBy.compare(left, right);
        if (diff == 0) {
            // Only the names decide here: two 800-point hits named "Beijo" and "amor" end up with
            // "amor" first.
            diff = this$0.normalizeText(((SeriesItem) ((Pair) left).getFirst()).getNome())
                    .compareTo(this$0.normalizeText(((SeriesItem) ((Pair) right).getFirst()).getNome()));
        }
        return diff;
    }

    public StreamingBrowseActivity$safeFilter$1$invoke$$inlined$thenBy$1(Comparator comparator, StreamingBrowseActivity streamingBrowseActivity) {
        this.$this_thenBy = comparator;
        this.this$0 = streamingBrowseActivity;
    }
}
