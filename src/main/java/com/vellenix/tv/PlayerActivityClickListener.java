/*
 * Forwards clicks to one of five static PlayerActivity handlers chosen by the selector, so several
 * player views can share this one listener class.
 */
package com.vellenix.tv;

import android.view.View;

public final class PlayerActivityClickListener implements View.OnClickListener {
    public final int selector;
    public final PlayerActivity activity;

    public    PlayerActivityClickListener(PlayerActivity playerActivity, int selector) {
      this.selector = selector;
        this.activity = playerActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.selector) {
            case 0:
                PlayerActivity.onControlClick(this.activity, view);
                break;
            case 1:
                PlayerActivity.onOverlayClick(this.activity, view);
                break;
            case 2:
                PlayerActivity.onActionClick(this.activity, view);
                break;
            case 3:
                PlayerActivity.onButtonClick(this.activity, view);
                break;
            // Selectors 4 and above, and negative ones, go to onPanelClick. A new button needs a
            // case before default.
            default:
                PlayerActivity.onPanelClick(this.activity, view);
                break;
        }
    }
}
