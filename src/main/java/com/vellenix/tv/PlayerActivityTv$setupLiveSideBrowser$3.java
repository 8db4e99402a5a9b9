package com.vellenix.tv;

import android.graphics.Color;
import android.view.View;

/**
 * Focus highlight of a row of the player's side browser.
 */
public final class PlayerActivityTv$setupLiveSideBrowser$3 {

    public static void onItemFocusChange(View view, boolean hasFocus) {
        try {
            if (hasFocus) {
                view.setBackgroundResource(R.drawable.bg_focus_red);
            } else {
                view.setBackgroundColor(Color.TRANSPARENT);
            }
        } catch (Exception ignored) {
        }
    }
}
