package com.vellenix.tv;

import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupWindow;

import java.util.ArrayList;

// Encaminha as teclas ao handler de PlayerActivityTv junto com o contexto capturado.
public final class PlayerKeyListener implements android.view.View.OnKeyListener {
    public final PlayerActivityTv activity;
    public final PopupWindow popup;
    public final ArrayList session;
    public final ArrayList entry;
    public final String title;
    public final String url;
    public final String decimal;
    public PlayerKeyListener(ArrayList session, ArrayList entry, PlayerActivityTv activity, String title, String url, String decimal, PopupWindow popup) {
        this.activity = activity; this.popup = popup; this.session = session;
        this.entry = entry; this.title = title; this.url = url; this.decimal = decimal;
    }
    /**
     * The result of openEpgScheduleList is returned unchanged, so it decides whether the key is
     * consumed. All seven captured values are fixed at construction and passed on every key.
     */
    @Override public final boolean onKey(View v, int keyCode, KeyEvent event) {
        return PlayerActivityTv.openEpgScheduleList(activity, popup, session, entry, title, url, decimal, v, keyCode, event);
    }
}
