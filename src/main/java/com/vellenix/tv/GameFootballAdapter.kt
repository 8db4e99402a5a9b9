/*
 * Binds a list of LiveItem entries to football match rows and opens the player when a row is
 * chosen. Each row's text comes from parsing the item's nome into GameInfo, while epg, categoria
 * and logo supply the home badge, away badge and channel image strings. A click, or D-pad center
 * or Enter, calls openChannel, which launches PlayerActivityTv with the item's url. setItems
 * replaces the shared items list in place and starts a main-thread loop that rebinds every row
 * every 30 seconds, so live and finished labels stay current.
 */
package com.vellenix.tv

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

class GameFootballAdapter(
    private val ctx: Context,
    private val items: MutableList<LiveItem>
) : BaseAdapter() {

    /**
     * Bound to the main looper so the refresh loop calls notifyDataSetChanged on the UI thread.
     */
    private val uiHandler = Handler(Looper.getMainLooper())
    /**
     * Only ever set to true, so at most one refresh loop is started per adapter.
     */
    private var tickRunning = false

    /**
     * Every field is a string; any part missing from the raw text becomes an empty string.
     */
    data class GameInfo(
        val liga: String,
        val data: String,
        val casa: String,
        val fora: String,
        val hora: String,
        val status: String,
        val canal: String
    )

    // Expected format: "liga •• data • casa x fora • hora • status • canal"
    private fun parse(raw: String): GameInfo {
        /**
         * Splitting on the double bullet first keeps the single bullets inside the match block
         * intact; e.g. "Liga •• 12/05 • A x B • 16:00 • 45' • TV" gives liga "Liga" and the block
         * "12/05 • A x B • 16:00 • 45' • TV".
         */
        val p = raw.split("••").map { it.trim() }
        val liga = p.getOrNull(0) ?: ""

        val blocoJogo = p.getOrNull(1) ?: ""
        /**
         * Fields are positional: date, teams, hour, status, channel; pieces after the fifth are
         * ignored.
         */
        val d = blocoJogo.split("•").map { it.trim() }

        val data = d.getOrNull(0) ?: ""
        val times = d.getOrNull(1) ?: ""
        val hora = d.getOrNull(2) ?: ""
        val status = d.getOrNull(3) ?: ""
        val canal = d.getOrNull(4) ?: ""

        /**
         * casa and fora are the first two pieces from splitting on the lowercase letter x, so "A x
         * B" gives "A" and "B".
         */
        val t = times.split("x").map { it.trim() }
        val casa = t.getOrNull(0) ?: ""
        val fora = t.getOrNull(1) ?: ""

        return GameInfo(
            liga = liga,
            data = data,
            casa = casa,
            fora = fora,
            hora = hora,
            status = status,
            canal = canal
        )
    }

    private fun startTick() {
        if (tickRunning) return
        tickRunning = true

        uiHandler.post(object : Runnable {
            override fun run() {
                // The loop ends with the hosting screen, so it no longer holds it once destroyed.
                if ((ctx as? Activity)?.isDestroyed == true) return
                // Exceptions from the refresh are swallowed so the loop still reschedules itself.
                try {
                    notifyDataSetChanged()
                } catch (_: Exception) {
                }
                // Reposts this same runnable every 30000 ms (30 s); each pass rebinds every
                // visible row through getView.
                uiHandler.postDelayed(this, 30000)
            }
        })
    }

    override fun getCount(): Int = items.size
    override fun getItem(position: Int): Any = items[position]
    /**
     * The id is simply the position, so it does not follow an item when the list is replaced.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // Reuses a recycled row when one is given; attachToRoot is false because the list view
        // attaches the row itself.
        val v = convertView ?: LayoutInflater.from(ctx)
            .inflate(R.layout.item_game_football_premium, parent, false)

        val item = items[position]

        val txtTimeCasa = v.findViewById<TextView>(R.id.txtTimeCasa)
        val txtTimeFora = v.findViewById<TextView>(R.id.txtTimeFora)
        val txtDataHora = v.findViewById<TextView>(R.id.txtDataHora)
        val txtLiga = v.findViewById<TextView>(R.id.txtLiga)
        val txtCanal = v.findViewById<TextView>(R.id.txtCanal)
        val txtAvisoHora = v.findViewById<TextView>(R.id.txtAvisoHora)

        val imgCanal = v.findViewById<ImageView>(R.id.imgCanal)
        val imgTimeCasa = v.findViewById<ImageView>(R.id.imgTimeCasa)
        val imgTimeFora = v.findViewById<ImageView>(R.id.imgTimeFora)

        // The item's nome carries the whole formatted match text read by parse.
        val info = parse(item.nome)

        txtLiga.text = info.liga
        txtTimeCasa.text = info.casa
        txtTimeFora.text = info.fora

        // With hora "16:00" and status "45'" this shows "16:00 • 45'"; with a blank status it
        // shows only "16:00".
        txtDataHora.text = if (info.status.isNotBlank()) {
            "${info.hora} • ${info.status}"
        } else {
            info.hora
        }

        txtCanal.text = info.canal

        // Null image strings become empty, and an empty string hides the matching image view.
        val imgHomeStr = item.epg ?: ""
        val imgAwayStr = item.categoria ?: ""
        val logoStr = item.logo ?: ""

        // The safe call skips binding when the layout has no such view.
        imgTimeCasa?.let {
            if (imgHomeStr.isNotBlank()) {
                it.visibility = View.VISIBLE
                ImageLoader.load(it, imgHomeStr)
            } else {
                it.visibility = View.GONE
            }
        }

        imgTimeFora?.let {
            if (imgAwayStr.isNotBlank()) {
                it.visibility = View.VISIBLE
                ImageLoader.load(it, imgAwayStr)
            } else {
                it.visibility = View.GONE
            }
        }

        imgCanal?.let {
            if (logoStr.isNotBlank()) {
                it.visibility = View.VISIBLE
                ImageLoader.load(it, logoStr)
            } else {
                it.visibility = View.GONE
            }
        }

        when {
            // ignoreCase is false, so both checks are case-sensitive; a status containing an
            // apostrophe, such as "45'", counts as live even if it also contains FIM, because this
            // branch is tested first.
            info.status.contains("'", false) -> {
                txtAvisoHora.visibility = View.VISIBLE
                txtAvisoHora.text = "AO VIVO"
                txtDataHora.setTextColor(Color.parseColor("#7CFFB2"))
            }
            info.status.contains("FIM", false) -> {
                txtAvisoHora.visibility = View.VISIBLE
                txtAvisoHora.text = "FINALIZADO"
                txtDataHora.setTextColor(Color.parseColor("#AAAAAA"))
            }
            else -> {
                // Visibility and colour are reset explicitly because a recycled row keeps its
                // previous state.
                txtAvisoHora.visibility = View.GONE
                txtDataHora.setTextColor(Color.parseColor("#FFFFFF"))
            }
        }

        // The row must be focusable to take D-pad focus and receive key events.
        v.isFocusable = true
        v.isFocusableInTouchMode = true
        v.isClickable = true

        // Listeners are reassigned on every bind so a recycled row acts on its current item, not
        // on an earlier one.
        v.setOnFocusChangeListener { view, hasFocus ->
            onItemFocusChange(view, hasFocus)
        }

        v.setOnClickListener {
            onGameClick(item, this, info, logoStr, it)
        }

        // Returning false for other keys lets D-pad movement continue to the list.
        v.setOnKeyListener { view, keyCode, event -> onChannelKey(item, this, info, logoStr, view, keyCode, event) }

        return v
    }

    companion object {
        @JvmStatic
        fun onItemFocusChange(view: View, focused: Boolean) {
            // Selected and activated follow focus so state-based drawables in the row layout can
            // highlight it.
            view.isSelected = focused
            view.isActivated = focused
        }

        @JvmStatic
        fun onGameClick(item: LiveItem, adapter: GameFootballAdapter, info: GameInfo, logoStr: String, view: View?) {
            adapter.openChannel(item, info, logoStr)
        }

        @JvmStatic
        fun onChannelKey(item: LiveItem, adapter: GameFootballAdapter, info: GameInfo, logoStr: String, view: View?, keyCode: Int, event: KeyEvent): Boolean {
            // Only key-down is handled, so one press opens the channel once rather than twice.
            if (event.action != KeyEvent.ACTION_DOWN) return false

            return when (keyCode) {
                KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_ENTER -> {
                    adapter.openChannel(item, info, logoStr)
                    true
                }
                else -> false
            }
        }
    }

    private fun openChannel(item: LiveItem, info: GameInfo, logoStr: String) {
        val urlStr = item.url ?: ""
        // A null or blank url shows a toast and does not start the player.
        if (urlStr.isBlank()) {
            Toast.makeText(ctx, "Canal não encontrado", Toast.LENGTH_SHORT).show()
            return
        }

        try {
            val intent = Intent(ctx, PlayerActivityTv::class.java)
            intent.putExtra("play_list_enabled", false)
            intent.putExtra("url", urlStr)
            intent.putExtra("canal_nome", info.canal)
            intent.putExtra("canal_logo", logoStr)
            // Any exception while building or starting the intent is shown as a toast instead of
            // crashing the app.
            ctx.startActivity(intent)
        } catch (_: Exception) {
            Toast.makeText(ctx, "Erro ao abrir canal", Toast.LENGTH_SHORT).show()
        }
    }

    fun setItems(novos: List<LiveItem>) {
        // The list passed to the constructor is changed in place; if novos is that same list,
        // clear empties it before addAll runs.
        items.clear()
        items.addAll(novos)
        notifyDataSetChanged()
        // Only the first call starts the loop; later calls return at the guard.
        startTick()
    }
}
