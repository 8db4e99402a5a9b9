/*
 * Routes a click to a static handler in one of several screen or adapter classes, passing a target
 * and an argument that are cast for the chosen kind. For example, ChannelAdapter creates the
 * listener with itself, kind 1 and a channel name, and a click then reaches
 * ChannelAdapter.dispatchChannelClick. A value of the wrong type is found only when the click
 * happens, as a ClassCastException.
 */
package com.vellenix.tv;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import android.app.AlertDialog;

import kotlin.jvm.functions.Function0;

/**
 * One class for many OnClickListeners, the handler chosen by kind.
 * kind: 0=MovieDetailsActivity 1=ChannelAdapter 2=EpgAdapter 3=FavoritesAdapter 4=FavoritesAdapter 5=FavoritesAdapter 6=HeaderNav 7=LiveHomeAdapter 8=LoginActivity 9=PlayerActivityTv 10=RecordingsActivity$buildUi$1 11=SportGamesPremiumAdapter 12=Top10Adapter 13=Top10SeriesAdapter
 */
public final class MultiClickListener implements View.OnClickListener {

    public final int kind;
    public final Object target;
    public final Object argument;

    /**
     * The order is target, kind, argument, unlike the other dispatch classes, where kind comes in
     * a different position.
     */
    public MultiClickListener(Object target, int kind, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void onClick(View view) {
        // The types differ by kind, and some break the adapter-then-item pattern: kind 6 takes an
        // Activity and an ImageView, kind 8 a dialog then a LoginActivity, kind 9 a Function0, and
        // kind 10 a LinearLayout.
        switch (kind) {
            case 0:
                MovieDetailsActivity.openRelatedItemClick((MovieDetailsActivity) this.target, (MovieDetailsActivity.RelatedItem) this.argument, view);
                return;
            case 1:
                ChannelAdapter.dispatchChannelClick((ChannelAdapter) this.target, (String) this.argument, view);
                return;
            case 2:
                EpgAdapter.onCopyClicked((EpgAdapter) this.target, (EpgItemUI) this.argument, view);
                return;
            case 3:
                FavoritesAdapter.onMovieItemClick((FavoritesAdapter) this.target, (MovieItem) this.argument, view);
                return;
            case 4:
                FavoritesAdapter.onSeriesItemClick((FavoritesAdapter) this.target, (SeriesItem) this.argument, view);
                return;
            case 5:
                FavoritesAdapter.onLiveItemClick((FavoritesAdapter) this.target, (LiveItem) this.argument, view);
                return;
            case 6:
                HeaderNav.onUpdateClick((Activity) this.target, (ImageView) this.argument, view);
                return;
            case 7:
                LiveHomeAdapter.bindItemClick((LiveHomeAdapter) this.target, (LiveItem) this.argument, view);
                return;
            case 8:
                // Here the target is the dialog and the argument is the activity, the reverse of
                // most other kinds.
                LoginActivity.onTrialDialogDismissClick((AlertDialog) this.target, (LoginActivity) this.argument, view);
                return;
            case 9:
                // The target is passed on as a raw Function0, so its return type is not checked.
                PlayerActivityTv.onRecordingPopupClick((Function0) this.target, (PopupWindow) this.argument, view);
                return;
            case 10:
                RecordingsActivity$buildUi$1.onRowClick((LinearLayout) this.target, (RecordingsActivity) this.argument, view);
                return;
            case 11:
                SportGamesPremiumAdapter.onItemClick((SportGamesPremiumAdapter) this.target, (SportGameItem) this.argument, view);
                return;
            case 12:
                Top10Adapter.onItemClick((Top10Adapter) this.target, (MovieItem) this.argument, view);
                return;
            // Kind 13 and any unlisted kind come here, so the casts to Top10SeriesAdapter and
            // SeriesItem apply to all of them.
            default:
                Top10SeriesAdapter.forwardItemClick((Top10SeriesAdapter) this.target, (SeriesItem) this.argument, view);
                return;
        }
    }
}
