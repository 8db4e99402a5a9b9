/*
 * Runs once the first load is applied. After an 80 ms delay it selects and focuses the first
 * poster and sets initialFocusDone.
 */
package com.vellenix.tv;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

final class StreamingBrowseActivity$onCreate$17 implements Function0 {
    final StreamingBrowseActivity this$0;

    public StreamingBrowseActivity$onCreate$17(StreamingBrowseActivity streamingBrowseActivity) {
        this.this$0 = streamingBrowseActivity;
    }

    @Override
    public Object invoke() {
        scheduleFocus();
        return Unit.INSTANCE;
    }

    public final void scheduleFocus() {
        this.this$0.handler.postDelayed(() -> focusFirstItem(this.this$0), 80L);
    }

    static void focusFirstItem(final StreamingBrowseActivity this$0) {
        // With an empty grid nothing changes and initialFocusDone stays false, so
        // applyFilterResult takes focus once it shows a non-empty result.
        if (this$0.grid.getCount() > 0) {
            this$0.grid.setSelection(0);
            this$0.grid.requestFocus();
            this$0.initialFocusDone = true;
        }
    }

}
