/*
 * Focus listener whose stored target is cast by caseIndex and passed, with the view and focus
 * flag, to one of three handlers: a TextView for LiveChannelAdapter (0), a Top10Adapter.VH (1), or
 * a Top10SeriesAdapter.VH for any other index.
 */
package com.vellenix.tv;

import android.view.View;
import android.widget.TextView;

public final class FocusChangeDispatcher implements View.OnFocusChangeListener {
    public final int caseIndex;
    public final Object target;

    public FocusChangeDispatcher(int caseIndex, Object target) {
        this.caseIndex = caseIndex;
        this.target = target;
    }

    @Override // android.view.View.OnFocusChangeListener
    public final void onFocusChange(View view, boolean hasFocus) {
        switch (this.caseIndex) {
            case 0:
                LiveChannelAdapter.onChannelFocusChange((TextView) this.target, view, hasFocus);
                return;
            case 1:
                Top10Adapter.onItemFocusChange((Top10Adapter.VH) this.target, view, hasFocus);
                return;
            default:
                Top10SeriesAdapter.forwardFocusChange((Top10SeriesAdapter.VH) this.target, view, hasFocus);
                return;
        }
    }
}
