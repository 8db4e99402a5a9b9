/*
 * Orders SeriesItem values for the provider list using the wrapped comparator first. Only when
 * that comparator returns zero does it compare both names after the activity's normalizeText, so
 * "Ágape" and "agape" tie while "amor" sorts before "beijo".
 */
package com.vellenix.tv;

import java.util.Comparator;

public final class StreamingBrowseActivity$carregarConteudoPorProvider$$inlined$thenBy$1<T> implements Comparator {
    final Comparator $this_thenBy;
    final StreamingBrowseActivity this$0;

    // comparador base; em empate, ordena pelo nome normalizado
    @Override
    public final int compare(Object left, Object right) {
        int diff = $this_thenBy.compare(left, right);
        if (diff == 0) {
            diff = this$0.normalizeText(((SeriesItem) left).getNome())
                    .compareTo(this$0.normalizeText(((SeriesItem) right).getNome()));
        }
        return diff;
    }

    public StreamingBrowseActivity$carregarConteudoPorProvider$$inlined$thenBy$1(Comparator comparator, StreamingBrowseActivity streamingBrowseActivity) {
        this.$this_thenBy = comparator;
        this.this$0 = streamingBrowseActivity;
    }
}
