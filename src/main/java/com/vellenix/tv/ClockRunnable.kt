/*
 * Writes a greeting and the São Paulo time, such as "Boa tarde • 14:05", into the TextView, then
 * reposts itself on the activity's clockHandler to run again one second later.
 */
package com.vellenix.tv

import android.widget.TextView

import java.util.Calendar
import java.util.TimeZone

public class ClockRunnable(
    private val tv: TextView,
    private val activity: SeriesActivity,
) : Runnable {
    override fun run() {
        try {
            val tz = TimeZone.getTimeZone("America/Sao_Paulo")
            val cal = Calendar.getInstance(tz)
            val h = cal.get(Calendar.HOUR_OF_DAY)
            val m = cal.get(Calendar.MINUTE)
            val saud = when {
                h in 5..11 -> "Bom dia"
                h in 12..17 -> "Boa tarde"
                else -> "Boa noite"
            }
            tv.text = String.format("%s • %02d:%02d", saud, h, m)
        } catch (ignored: Exception) {
        }

        // The repost sits outside the try, so a failed text update still keeps the tick going.
        activity.clockHandler.postDelayed(this, 1000)
    }
}
