/*
 * Turns saved EPG schedules into AlarmManager alarms and opens the player for a chosen channel.
 * schedule and cancel reach the same PendingIntent: both use the schedule id cut to an Int as the
 * request code, with an intent aimed at EPGAlarmReceiver, so cancel finds the alarm that schedule
 * set. rescheduleAll reads the stored schedules from IPTVRepo on a background thread and calls
 * schedule for those still in the future. openChannelNow first finishes the app's tasks through
 * killAnyPlayers and then starts PlayerActivityTv in a fresh task. Alarm, task and start calls sit
 * in try blocks that drop their failures silently.
 */
package com.vellenix.tv

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import kotlin.concurrent.thread

object EPGScheduler {

    /**
     * The intent differs from the one schedule builds only in its extras, which PendingIntent
     * matching ignores, so the same request code finds that alarm's PendingIntent.
     */
    fun cancel(context: Context, id: Long) {

        val am =
            context.getSystemService(Context.ALARM_SERVICE)
                    as AlarmManager

        // When nothing was scheduled for this id, FLAG_NO_CREATE makes the lookup return null
        // instead of creating a PendingIntent, and the elvis returns with nothing to cancel.
        val pi =
            PendingIntent.getBroadcast(

                context,

                id.toInt(),

                Intent(
                    context,
                    EPGAlarmReceiver::class.java
                ),

                PendingIntent.FLAG_NO_CREATE or
                        PendingIntent.FLAG_IMMUTABLE
            ) ?: return

        // The alarm is removed and then the PendingIntent itself is cancelled, so a later
        // FLAG_NO_CREATE lookup for this id also returns null.
        try { am.cancel(pi) } catch (_: Exception) {}

        try { pi.cancel() } catch (_: Exception) {}
    }

    /**
     * appTasks lists only this app's own tasks, which can include the caller's own task. Each
     * finish is tried separately, so one failure doesn't stop the rest.
     */
    fun killAnyPlayers(context: Context) {

        try {

            val am =
                context.getSystemService(Context.ACTIVITY_SERVICE)
                        as ActivityManager

            val tasks = am.appTasks ?: return

            for (t in tasks) {

                try { t.finishAndRemoveTask() }

                catch (_: Exception) {}
            }

        } catch (_: Exception) {}
    }

    fun openChannelNow(
        context: Context,
        agendamento: EPGAgendamento
    ) {

        // The app's earlier tasks are finished before the new start.
        try { killAnyPlayers(context) }

        catch (_: Exception) {}

        val i =
            Intent(
                context,
                PlayerActivityTv::class.java
            )

        // NEW_TASK is needed because the context need not be an Activity. CLEAR_TASK then starts
        // the player in an emptied task.
        i.addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK
        )

        i.addFlags(
            Intent.FLAG_ACTIVITY_CLEAR_TOP
        )

        i.addFlags(
            Intent.FLAG_ACTIVITY_CLEAR_TASK
        )

        // The playlist is off here, while EPGSchedulerReceiver's start turns it on.
        i.putExtra(
            "play_list_enabled",
            false
        )

        i.putExtra(
            "url",
            agendamento.canalUrl
        )

        i.putExtra(
            "canal_nome",
            agendamento.canalNome
        )

        i.putExtra(
            "canal_logo",
            agendamento.canalLogo
        )

        i.putExtra(
            "epg_start",
            agendamento.inicio
        )

        try {

            context.startActivity(i)

        } catch (_: Exception) {}
    }

    /**
     * Runs on its own thread, so the repository work stays off the caller's thread, which is the
     * main thread when called from onReceive.
     */
    fun rescheduleAll(context: Context) {

        thread {

            try {

                val db =
                    IPTVRepo(context)

                db.limparAgendamentosVencidos()

                val all =
                    db.listarAgendamentosEPG()

                val future =
                    all.filter {

                        // The test is strict, so a schedule starting at the current millisecond or
                        // earlier gets no alarm.
                        it.inicio >
                        System.currentTimeMillis()
                    }

                for (a in future) {

                    // Each schedule is tried separately, so one failure doesn't keep later ones
                    // from getting alarms.
                    try { schedule(context, a) }

                    catch (_: Exception) {}
                }

            } catch (_: Exception) {}
        }
    }

    /**
     * Calling this again for the same id replaces the earlier alarm, and FLAG_UPDATE_CURRENT swaps
     * in the new extras.
     */
    fun schedule(
        context: Context,
        item: EPGAgendamento
    ) {

        val am =
            context.getSystemService(Context.ALARM_SERVICE)
                    as AlarmManager

        val intent =
            Intent(
                context,
                EPGAlarmReceiver::class.java
            )

        intent.putExtra(
            "ag_id",
            item.id
        )

        intent.putExtra(
            "canal_nome",
            item.canalNome
        )

        intent.putExtra(
            "canal_logo",
            item.canalLogo
        )

        intent.putExtra(
            "canal_url",
            item.canalUrl
        )

        intent.putExtra(
            "epg_start",
            item.inicio
        )

        val pi =
            PendingIntent.getBroadcast(

                context,

                item.id.toInt(),

                intent,

                PendingIntent.FLAG_UPDATE_CURRENT or
                        PendingIntent.FLAG_IMMUTABLE
            )

        // RTC_WAKEUP reads inicio as wall-clock epoch milliseconds, so a start time already past
        // fires at once.
        val triggerAt = item.inicio

        try {

            // From Android 12, exact alarms need permission. Without it the alarm is set inexact
            // and may fire after the start time.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                !am.canScheduleExactAlarms()
            ) {

                am.set(
                    AlarmManager.RTC_WAKEUP,
                    triggerAt,
                    pi
                )

                return
            }

            // setExactAndAllowWhileIdle lets the alarm fire in Doze. Systems before Android 6 only
            // offer setExact.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                am.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    triggerAt,
                    pi
                )

            } else {

                am.setExact(
                    AlarmManager.RTC_WAKEUP,
                    triggerAt,
                    pi
                )
            }

        } catch (_: Exception) {

            // If the exact call throws, for example a SecurityException, an inexact set is tried
            // so the schedule still gets an alarm.
            try {

                am.set(
                    AlarmManager.RTC_WAKEUP,
                    triggerAt,
                    pi
                )

            } catch (_: Exception) {}
        }
    }
}
