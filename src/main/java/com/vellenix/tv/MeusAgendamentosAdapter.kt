/*
 * Builds each row in code as a vertical LinearLayout with two TextViews. A recycled row handed
 * back by the list is reused and only its texts are rewritten. The adapter keeps no copy of the
 * data: count, item, id and row text are all read through the shared Ref holder at call time.
 */
package com.vellenix.tv

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * Rows of the "meus agendamentos" list: channel name, then "HH:mm • title". Reads items.element on
 * every call, so the loader swaps the list before notifyDataSetChanged.
 */
class MeusAgendamentosAdapter(
    private val tv: PlayerActivityTv,
    private val items: Ref.ObjectRef<List<EPGAgendamento>>,
) : BaseAdapter() {
    /**
     * A null list counts as empty, so the list shows no rows instead of failing.
     */
    override fun getCount(): Int = items.element?.size ?: 0

    override fun getItem(i: Int): Any = items.element[i]

    override fun getItemId(i: Int): Long = items.element[i].id

    override fun getView(i: Int, view: View?, parent: ViewGroup): View {
        // Any LinearLayout passed back is reused, so the styling below runs once per row view, not
        // once per bind.
        var container = view as? LinearLayout
        if (container == null) {
            container = LinearLayout(tv).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(tv.dp(18), tv.dp(12), tv.dp(18), tv.dp(12))
                isFocusable = true
                isFocusableInTouchMode = true
                // The row takes focus as one unit for D-pad navigation, and its TextViews cannot
                // take focus themselves.
                descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS

                addView(TextView(tv).apply {
                    id = 9201
                    setTextColor(Color.WHITE)
                    textSize = 17f
                    maxLines = 1
                    ellipsize = android.text.TextUtils.TruncateAt.END
                })
                addView(TextView(tv).apply {
                    id = 9202
                    setTextColor(Color.parseColor("#BFFFFFFF"))
                    textSize = 14f
                    maxLines = 2
                    ellipsize = android.text.TextUtils.TruncateAt.END
                    setPadding(0, tv.dp(4), 0, 0)
                })
                onFocusChangeListener = FocusChangeListener(7)
            }
        }

        // The two texts are found again by the ids given at creation. For example, if
        // tv.formatarHora turns the start into "20:30" and the title is "Jornal", the second line
        // reads "20:30 • Jornal".
        val ag = items.element[i]
        container.findViewById<TextView>(9201).text = ag.canalNome
        container.findViewById<TextView>(9202).text = "${tv.formatarHora(ag.inicio)} • ${ag.titulo}"
        return container
    }

    companion object {
        @JvmStatic
        fun onItemFocusChange(view: View, hasFocus: Boolean) {
            // Any exception while swapping the background is swallowed, and the row keeps its
            // previous look.
            try {
                if (hasFocus) view.setBackgroundResource(R.drawable.bg_focus_red)
                else view.setBackgroundColor(Color.TRANSPARENT)
            } catch (_: Exception) {
            }
        }
    }
}
