/*
 * Holds six untyped values and a kind so that run() can cast them back later and call one of two
 * static handlers. Kind 0 calls openLoginUiWithAutoLogin with the splash activity. Any other kind
 * calls PlayerActivityTv.onScheduleListClick. Each kind needs values of the types its handler
 * casts to, because a mismatch shows up only as a ClassCastException inside run().
 */
package com.vellenix.tv;

import kotlin.jvm.internal.Ref;

import android.widget.ListView;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONObject;

public final class DeferredActionRunnable implements Runnable {
    public final int kind;
    public final Object owner, title, subtitle, json, items;
    public final Serializable data;

    /**
     * The arguments map in order to owner, data, title, subtitle, json and items. For a non-zero
     * kind the field names do not describe what they hold: owner holds a Ref.IntRef, data a
     * Ref.ObjectRef, and title the PlayerActivityTv.
     */
    public DeferredActionRunnable(Object data, Serializable serial, Object extra1, Object extra2, Object extra3, Object extra4, int kind){
        this.kind = kind;
        this.owner = data;
        this.data = serial;
        this.title = extra1;
        this.subtitle = extra2;
        this.json = extra3;
        this.items = extra4;
    }


    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                JSONObject extra = (JSONObject) this.json;

                InitialSplashActivity$iniciarFluxo$1.openLoginUiWithAutoLogin(
                        (InitialSplashActivity) this.owner,
                        (String) this.data,
                        (String) this.title,
                        (String) this.subtitle,
                        extra,
                        (ArrayList) this.items);
                break;
            }
            default: {
                MeusAgendamentosAdapter adapterInitial = (MeusAgendamentosAdapter) this.json;
                ListView listView = (ListView) this.items;

                PlayerActivityTv.onScheduleListClick((Ref.IntRef) this.owner,
                                                     (Ref.ObjectRef) this.data,
                                                     (PlayerActivityTv) this.title,
                                                     (TextView) this.subtitle,
                                                     adapterInitial,
                                                     listView);

                break;
            }
        }
    }
}
