/*
 * Click listener that routes each click to one of five static handlers chosen by caseIndex,
 * casting the single stored target to the type that handler takes: EpisodesJsonViewerActivity,
 * Activity, Dialog, PixActivity, or SeriesDetailsActivity for any index from 4 up or below 0.
 */
package com.vellenix.tv;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

public final class ClickListener implements View.OnClickListener {
    public final int caseIndex;
    public final Object target;

    public ClickListener(int caseIndex, Object target) {
        this.caseIndex = caseIndex;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (this.caseIndex) {
            case 0:
                EpisodesJsonViewerActivity.onCopyClick((EpisodesJsonViewerActivity) this.target, view);
                return;
            case 1:
                HeaderNav.onConfigClick((Activity) this.target, view);
                return;
            case 2:
                HomeActivity.dismissDialog((Dialog) this.target, view);
                return;
            case 3:
                PixActivity.onBotaoAcaoClick((PixActivity) this.target, view);
                return;
            // This call passes the view before the target, the reverse of the other four branches.
            default:
                SeriesDetailsActivity.onFavoriteClick(view, (SeriesDetailsActivity) this.target);
                return;
        }
    }
}
