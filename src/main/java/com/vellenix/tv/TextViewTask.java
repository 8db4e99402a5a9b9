/*
 * Runnable that holds a TextView and an index and calls one of four static handlers with it: two
 * of PlayerActivityTv$abrirListaAgendarEPG$3 (0 and 1), MeusAgendamentosLoader's showLoadError
 * (2), and PlayerActivityTv.hideStatusText for any other index.
 */
package com.vellenix.tv;

import android.widget.TextView;

public final class TextViewTask implements Runnable {
    public final int caseIndex;
    /**
     * The only value handed to the chosen handler.
     */
    public final TextView textView;

    public TextViewTask(TextView textView, int caseIndex) {
        this.caseIndex = caseIndex;
        this.textView = textView;
    }

    @Override
    public final void run() {
        switch (this.caseIndex) {
            case 0:
                PlayerActivityTv$abrirListaAgendarEPG$3.showLoadingText(this.textView);
                return;
            case 1:
                PlayerActivityTv$abrirListaAgendarEPG$3.showEmptyText(this.textView);
                return;
            case 2:
                MeusAgendamentosLoader.Companion.showLoadError(this.textView);
                return;
            default:
                PlayerActivityTv.hideStatusText(this.textView);
                return;
        }
    }
}
