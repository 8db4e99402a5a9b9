/*
 * Debounces search text. Each value is normalized and ignored if it equals the last normalized
 * query; otherwise it is stored in lastSearch and pendingQuery and safeFilter is scheduled 240 ms
 * later.
 */
package com.vellenix.tv;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

final class StreamingBrowseActivity$onCreate$16 implements Function1 {
    final StreamingBrowseActivity this$0;

    public StreamingBrowseActivity$onCreate$16(StreamingBrowseActivity streamingBrowseActivity) {
        this.this$0 = streamingBrowseActivity;
    }

    @Override
    public Object invoke(Object p1) {
        invoke((String) p1);
        return Unit.INSTANCE;
    }

    public final void invoke(String it) {
        String q = this.this$0.normalizeText(it);
        if (q.equals(this.this$0.lastSearch)) {
            return;
        }
        this.this$0.lastSearch = q;
        this.this$0.pendingQuery = q;
        // Clearing every queued callback cancels the previous pending filter, so typing "a", "am",
        // "amo" quickly runs only the filter for "amo".
        this.this$0.handler.removeCallbacksAndMessages(null);
        this.this$0.handler.postDelayed(() -> runSafeFilter(this.this$0, q), 240L);
    }

    static void runSafeFilter(final StreamingBrowseActivity this$0, final String q) {
        this$0.safeFilter(q);
    }
}
