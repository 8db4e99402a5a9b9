package com.vellenix.tv;

import android.view.View;

/**
 * Deferred step of the player's side browser at one list position: focus goes back to the heart
 * of that channel row (where DPAD_RIGHT left for the EPG), or to the row when it is not laid out.
 */
public final class PlayerActivityTv$setupLiveSideBrowser$8 {

    public static void focusHeartAt(int index, PlayerActivityTv tv) {
        View row = tv.liveListCanais.getChildAt(index - tv.liveListCanais.getFirstVisiblePosition());
        View heart = row == null ? null : row.findViewById(R.id.imgFav);
        if (heart == null || !heart.requestFocus()) PlayerActivityTv.focusChannelAt(index, tv);
    }
}
