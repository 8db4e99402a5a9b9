/*
 * Handles a scheduled EPG alarm broadcast by starting live playback of the scheduled channel. It
 * reads the schedule id and channel extras. When both a positive id and a non-blank URL are
 * present, it marks the schedule executed on a new thread, stops any running players through
 * EPGScheduler, and launches PlayerActivityTv in a fresh task.
 */
package com.vellenix.tv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kotlin.concurrent.ThreadsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class EPGAlarmReceiver extends BroadcastReceiver {
    @Override // android.content.BroadcastReceiver
    public void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");

        long agId = intent.getLongExtra("ag_id", 0L);
        String nome = intent.getStringExtra("canal_nome");
        if (nome == null) nome = "";
        String logo = intent.getStringExtra("canal_logo");
        if (logo == null) logo = "";
        String url = intent.getStringExtra("canal_url");
        if (url == null) url = "";
        long epgStart = intent.getLongExtra("epg_start", 0L);

        // An alarm without a positive id, or with a blank URL, is ignored entirely; missing string
        // extras have already become empty strings.
        if (agId > 0 && !StringsKt.isBlank(url)) {
            // The repository update runs on a newly started thread, so onReceive does not wait for
            // the database write.
            ThreadsKt.thread(true, false, null, null, -1, new MarkAgendaExecutedAction(context, agId));
            try {
                EPGScheduler.INSTANCE.killAnyPlayers(context);
            } catch (Exception ignored) {
            }

            // NEW_TASK is needed to start an activity from a receiver context. Together with
            // CLEAR_TASK it replaces any existing task, so the player opens on its own with its
            // playlist disabled.
            Intent li = new Intent(context, PlayerActivityTv.class);
            li.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            li.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            li.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            li.putExtra("play_list_enabled", false);
            li.putExtra("url", url);
            li.putExtra("canal_nome", nome);
            li.putExtra("canal_logo", logo);
            li.putExtra("epg_start", epgStart);
            try {
                context.startActivity(li);
            } catch (Exception ignored) {
            }
        }
    }
}
