/*
 * Turns one View.OnClickListener class into two click handlers. Mode 0 forwards the clicked view
 * to GamesAdapter.onGameClick, and every other mode value forwards it to LiveActivity.onViewClick.
 */
package com.vellenix.tv;

import android.view.View;

public final class ClickDispatchListener implements View.OnClickListener {
    public final int mode;
    public ClickDispatchListener(int mode) {
        this.mode = mode;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                GamesAdapter.onGameClick(view);
                return;
            default:
                LiveActivity.onViewClick(view);
                return;
        }
    }
}
