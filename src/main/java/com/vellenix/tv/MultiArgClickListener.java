/*
 * Sends a click with three stored values to a static handler in HomeActivity, LiveChannelAdapter
 * or PlayerActivityTv. The values are typed only as Object and are cast for the chosen kind when
 * the click arrives.
 */
package com.vellenix.tv;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

import java.io.File;

/**
 * One class for many OnClickListeners, the handler chosen by kind.
 * kind: 0=HomeActivity 1=HomeActivity 2=LiveChannelAdapter 3=PlayerActivityTv
 */
public final class MultiArgClickListener implements View.OnClickListener {

    public final int kind;
    /**
     * Despite its name, this field holds an adapter for kind 2 and an activity for kind 3.
     */
    public final Object dialog;
    public final Object value;
    public final Object extra;

    public MultiArgClickListener(Object dialog, Object value, Object extra, int kind) {
        this.kind = kind;
        this.dialog = dialog;
        this.value = value;
        this.extra = extra;
    }

    @Override
    public final void onClick(View view) {
        // Each value must match the types this kind casts to, or the mismatch surfaces as a
        // ClassCastException on click rather than at construction.
        switch (kind) {
            case 0:
                HomeActivity.onInstallModalButtonClick((Dialog) this.dialog, (HomeActivity) this.value, (File) this.extra, view);
                return;
            case 1:
                HomeActivity.showUpdateModal((Dialog) this.dialog, (HomeActivity) this.value, (String) this.extra, view);
                return;
            case 2:
                LiveChannelAdapter.toggleFavoriteAndRefresh((LiveChannelAdapter) this.dialog, (LiveItem) this.value, (ImageView) this.extra, view);
                return;
            // Kind 3 and any unlisted kind come here, so the casts to PlayerActivityTv, String and
            // PopupWindow apply to them all.
            default:
                PlayerActivityTv.onPlayerClick((PlayerActivityTv) this.dialog, (String) this.value, (PopupWindow) this.extra, view);
                return;
        }
    }
}
