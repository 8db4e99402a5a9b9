/*
 * Key listener that forwards a key press, with four captured objects, to one of four static
 * handlers chosen by mode; mode 3 and any other value reach the PlayerActivityTv list handler. The
 * handler's boolean is returned unchanged, so it alone decides whether the event is consumed.
 */
package com.vellenix.tv;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

public final class KeyDispatchListener implements View.OnKeyListener {
    // Selects the handler; the captured objects below are cast according to it.
    public final int mode;
    public final Object owner;
    public final Object item;
    public final Object view;
    public final Object extra;

    /**
     * Fixes mode 2, storing the ImageView in extra and the View in view, the slots
     * handleFavoriteKey casts them from.
     */
    public KeyDispatchListener(LiveChannelAdapter liveChannelAdapter, LiveItem liveItem, ImageView imageView, View view) {
        this.mode = 2;
        this.owner = liveChannelAdapter;
        this.item = liveItem;
        this.view = view;
        this.extra = imageView;
    }

    /**
     * Takes item before owner, unlike the field order. The runtime types must match the chosen
     * mode's casts, which fail only when a key arrives.
     */
    public KeyDispatchListener(Object item, Object owner, Object view, Object extra, int mode) {
        this.mode = mode;
        this.item = item;
        this.owner = owner;
        this.view = view;
        this.extra = extra;
    }

    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        switch (this.mode) {
            case 0:
                return GameFootballAdapter.onChannelKey((LiveItem) this.item, (GameFootballAdapter) this.owner, (GameFootballAdapter.GameInfo) this.view, (String) this.extra, view, keyCode, keyEvent);
            case 1:
                // In mode 1 all four captured objects must be Function0 instances, passed in item,
                // owner, view, extra order.
                return LiveActivity.handleItemKey((Function0) this.item, (Function0) this.owner, (Function0) this.view, (Function0) this.extra, view, keyCode, keyEvent);
            case 2:
                return LiveChannelAdapter.handleFavoriteKey((LiveChannelAdapter) this.owner, (LiveItem) this.item, (View) this.view, (ImageView) this.extra, view, keyCode, keyEvent);
            default:
                return PlayerActivityTv.onAgendamentosListKey((ListView) this.item, (PopupWindow) this.owner, (PlayerActivityTv) this.view, (Ref.ObjectRef) this.extra, view, keyCode, keyEvent);
        }
    }
}
