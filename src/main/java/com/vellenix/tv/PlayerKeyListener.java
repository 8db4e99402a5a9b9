/*
 * Key listener with no mode that forwards every key event to openEpgScheduleList, together with a
 * captured popup, two lists and three strings. It returns that method's consumed flag.
 */
package com.vellenix.tv;

import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupWindow;

import java.util.ArrayList;

// Encaminha as teclas ao handler de PlayerActivityTv junto com o contexto capturado.
public final class PlayerKeyListener implements android.view.View.OnKeyListener {
    public final PlayerActivityTv activity;
    public final PopupWindow popup;
    public final ArrayList programmes;
    public final ArrayList upcoming;
    public final String channelName;
    public final String url;
    public final String logo;
    /**
     * The parameter order differs from the call in onKey: activity comes third here but first in
     * the call, and popup comes last here but second there.
     */
    public PlayerKeyListener(ArrayList programmes, ArrayList upcoming, PlayerActivityTv activity, String channelName, String url, String logo, PopupWindow popup) {
        this.activity = activity; this.popup = popup; this.programmes = programmes;
        this.upcoming = upcoming; this.channelName = channelName; this.url = url; this.logo = logo;
    }
    @Override public final boolean onKey(View v, int keyCode, KeyEvent event) {
        return PlayerActivityTv.openEpgScheduleList(activity, popup, programmes, upcoming, channelName, url, logo, v, keyCode, event);
    }
}
