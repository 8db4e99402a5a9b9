/*
 * Builds the rows of the side EPG list from tv.epgListaLateral. Each row is a focusable vertical
 * layout with a time line and a title line. A recycled row is reused and refilled, so row creation
 * and row filling are separate steps. Background colour marks the selected row and the programme
 * airing now, unless the row has focus, when the red focus drawable applies.
 */
package com.vellenix.tv

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.TextView

class EpgListAdapter(private val tv: PlayerActivityTv) : BaseAdapter() {
    override fun getCount(): Int = tv.epgListaLateral.size

    override fun getItem(i: Int): Any = tv.epgListaLateral[i]

    override fun getItemId(i: Int): Long = i.toLong()

    override fun getView(i: Int, view: View?, parent: ViewGroup): View {
        // A recycled row is only refilled. Views that are not LinearLayout get replaced by a new
        // row.
        var container = view as? LinearLayout
        if (container == null) {
            container = LinearLayout(tv).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(tv.dp(18), tv.dp(16), tv.dp(18), tv.dp(16))
                isFocusable = true
                isFocusableInTouchMode = true
                // The row itself takes focus as one item, so D-pad navigation never lands on the
                // inner texts.
                descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
                minimumHeight = tv.dp(86)

                val tvHora = TextView(tv).apply {
                    // 9101 and 9102 are the ids used to find the two text views again when a row
                    // is reused.
                    id = 9101
                    setTextColor(Color.parseColor("#BFFFFFFF"))
                    textSize = 15f
                    maxLines = 1
                    ellipsize = android.text.TextUtils.TruncateAt.END
                }

                val tvTitulo = TextView(tv).apply {
                    id = 9102
                    setTextColor(Color.WHITE)
                    textSize = 18f
                    maxLines = 2
                    ellipsize = android.text.TextUtils.TruncateAt.END
                    setPadding(0, tv.dp(6), 0, 0)
                }

                addView(tvHora)
                addView(tvTitulo)
                onFocusChangeListener = android.view.View.OnFocusChangeListener { v, hasFocus ->
                    setFocusHighlight(v, hasFocus)
                }
            }
        }

        val evento = tv.epgListaLateral[i]
        val tvHora = container.findViewById<TextView>(9101)
        val tvTitulo = container.findViewById<TextView>(9102)
        val agora = System.currentTimeMillis()
        // The end is excluded: for 20:00–21:00, 21:00 exactly is not "now". Zero or inverted times
        // give an empty range, so the event is never marked as current.
        val isAgora = agora in evento.startTime until evento.endTime

        // The time span is shown only when both bounds are valid. Otherwise the line is left empty
        // rather than showing a bogus time.
        tvHora.text = if (evento.startTime > 0L && evento.endTime > evento.startTime) {
            "${tv.formatarHora(evento.startTime)} - ${tv.formatarHora(evento.endTime)}"
        } else {
            ""
        }

        val prefixo = if (isAgora) "AGORA • " else ""
        // A blank or null title becomes "-", so a current event with no title reads "AGORA • -".
        tvTitulo.text = prefixo + evento.title.orEmpty().trim().ifBlank { "-" }

        // A focused row keeps its focus drawable. For the rest, the selected row is brighter than
        // the current programme.
        if (!container.hasFocus()) {
            container.setBackgroundColor(
                when {
                    i == tv.liveListEpg.selectedItemPosition -> Color.parseColor("#22FFFFFF")
                    isAgora -> Color.parseColor("#18FFFFFF")
                    else -> Color.TRANSPARENT
                },
            )
        }

        return container
    }

    private fun setFocusHighlight(view: View, focused: Boolean) {
        // Failures while setting the background are swallowed, so a highlight error never breaks
        // focus handling.
        try {
            if (focused) view.setBackgroundResource(R.drawable.bg_focus_red)
            else view.setBackgroundColor(Color.TRANSPARENT)
        } catch (_: Exception) {
        }
    }
}
