/*
 * Focus listener that keeps only an index, so each of its ten branches hands just the view and the
 * focus flag to a static handler of an adapter or activity. Indexes 0 to 8 each select one
 * handler, and every other value, negatives included, falls through to
 * SportGamesPremiumAdapter.animateFocusChange.
 */
package com.vellenix.tv;

import android.view.View;

public final class FocusChangeListener implements View.OnFocusChangeListener {
    public final int caseIndex;

    public FocusChangeListener(int caseIndex) {
        this.caseIndex = caseIndex;
    }

    @Override // android.view.View.OnFocusChangeListener
    public final void onFocusChange(View view, boolean hasFocus) {
        // Since nothing but the index is stored, one instance per index can be shared by any
        // number of views; each handler sees only the view it is given and the flag.
        switch (this.caseIndex) {
            case 0:
                ContinueWatchingAdapter.onItemFocusChange(view, hasFocus);
                return;
            case 1:
                EpisodeAdapter.onRowFocusChanged(view, hasFocus);
                return;
            case 2:
                GameFootballAdapter.onItemFocusChange(view, hasFocus);
                return;
            case 3:
                LiveHomeAdapter.onItemFocusChange(view, hasFocus);
                return;
            case 4:
                MovieDetailsActivity.onButtonFocusChange(view, hasFocus);
                return;
            case 5:
                PlayerActivityTv.onButtonFocusChange(view, hasFocus);
                return;
            case 6:
                PlayerActivityTv$abrirListaAgendarEPG$adapter$1.onItemFocusChange(view, hasFocus);
                return;
            case 7:
                MeusAgendamentosAdapter.onItemFocusChange(view, hasFocus);
                return;
            case 8:
                PlayerActivityTv$setupLiveSideBrowser$3.onItemFocusChange(view, hasFocus);
                return;
            default:
                SportGamesPremiumAdapter.animateFocusChange(view, hasFocus);
                return;
        }
    }
}
