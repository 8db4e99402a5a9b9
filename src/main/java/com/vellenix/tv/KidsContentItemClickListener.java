/*
 * Forwards item clicks on the kids content screen to one of two static handlers. The adapter view,
 * clicked view, position and id pass through unchanged.
 */
package com.vellenix.tv;

import android.view.View;
import android.widget.AdapterView;

public final class KidsContentItemClickListener implements AdapterView.OnItemClickListener {
    public final int selector;
    public final KidsContentActivity activity;

    public    KidsContentItemClickListener(KidsContentActivity kidsContentActivity, int selector) {
      this.selector = selector;
        this.activity = kidsContentActivity;
    }

    @Override // android.widget.AdapterView.OnItemClickListener
    public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
        // Only selector 0 reaches the content handler. Any nonzero value, not just 1, goes to the
        // category handler.
        if (this.selector != 0) {
            KidsContentActivity.onCategoryItemClick(this.activity, adapterView, view, position, id);
        } else {
            KidsContentActivity.onContentItemClick(this.activity, adapterView, view, position, id);
        }
    }
}
