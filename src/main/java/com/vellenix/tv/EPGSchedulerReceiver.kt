/*
 * Handles two kinds of broadcast. After boot it hands off to EPGScheduler.rescheduleAll. For any
 * other action it reads channel and programme extras and starts PlayerActivityTv with them. Its
 * name, logo, url and start keys match the extras EPGScheduler.schedule puts. Missing strings
 * become empty and missing times become 0. A blank url ends the handling without starting
 * anything.
 */
package com.vellenix.tv

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.PowerManager

class EPGSchedulerReceiver : BroadcastReceiver() {

    override fun onReceive(
        context: Context,
        intent: Intent
    ) {

        // A reboot empties the AlarmManager: the saved schedules get their alarms again.
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
            // rescheduleAll works on its own thread, so this returns at once.
            EPGScheduler.rescheduleAll(context)
            return
        }

        val name =
            intent.getStringExtra("canal_nome")
                ?: ""

        val logo =
            intent.getStringExtra("canal_logo")
                ?: ""

        val url =
            intent.getStringExtra("canal_url")
                ?: ""

        val start =
            intent.getLongExtra(
                "epg_start",
                0L
            )

        val end =
            intent.getLongExtra(
                "epg_end",
                0L
            )

        val title =
            intent.getStringExtra("epg_title")
                ?: ""

        // With a blank url there is nothing to play, so neither the wake lock nor the player start
        // is reached.
        if (url.isBlank()) return

        try {

            val pm =
                context.getSystemService(
                    Context.POWER_SERVICE
                ) as PowerManager

            val wakeLock =
                pm.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK,
                    "thefull:epg_schedule_wakelock"
                )

            try {

                wakeLock.acquire(7000)

                wakeLock.release()

            } catch (_: Exception) {}

        } catch (_: Exception) {}

        try {

            val playerIntent =
                Intent(
                    context,
                    PlayerActivityTv::class.java
                )

            // NEW_TASK is required to start an activity from a receiver's context. CLEAR_TASK and
            // CLEAR_TOP start the player in an emptied task.
            playerIntent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
            )

            playerIntent.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TASK
            )

            playerIntent.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP
            )

            playerIntent.addFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP
            )

            // The name and url each go in under two keys, the auto_channel_ pair and the
            // canal_nome and url keys that openChannelNow also uses, so the player can read either
            // set.
            playerIntent.putExtra(
                "auto_channel_name",
                name
            )

            playerIntent.putExtra(
                "canal_nome",
                name
            )

            playerIntent.putExtra(
                "canal_logo",
                logo
            )

            playerIntent.putExtra(
                "auto_channel_url",
                url
            )

            playerIntent.putExtra(
                "url",
                url
            )

            playerIntent.putExtra(
                "epg_start",
                start
            )

            playerIntent.putExtra(
                "epg_end",
                end
            )

            playerIntent.putExtra(
                "epg_title",
                title
            )

            // Unlike openChannelNow, this start turns the playlist on and marks itself with
            // from_epg_schedule.
            playerIntent.putExtra(
                "play_list_enabled",
                true
            )

            playerIntent.putExtra(
                "from_epg_schedule",
                true
            )

            context.startActivity(
                playerIntent
            )

        } catch (_: Exception) {}
    }
}
