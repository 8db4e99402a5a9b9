/*
 * Shows the stored programme guide in one ListView, in two modes: a list of channels, then the
 * programmes of the channel clicked. onCreate reads the whole epg table into memory once.
 * Switching modes only swaps adapters over that data and never queries again. modoCanal records
 * which mode is showing, and the back key uses it to go from programmes back to channels before
 * closing the activity. Copying a programme puts a plain-text summary on the clipboard.
 */
package com.vellenix.tv

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.os.Bundle
import android.view.KeyEvent
import android.widget.ListView
import android.widget.Toast
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale

class EpgViewerActivity :
    Activity(),
    EpgAdapter.OnCopyListener,
    ChannelAdapter.OnChannelClickListener {

    private lateinit var list: ListView

    /**
     * Holds every guide row, in channel order and then start order. The programme mode filters
     * this list.
     */
    private val epgAll =
        ArrayList<EpgItemUI>()

    /**
     * Channel names in first-seen order, with no repeats.
     */
    private val channels =
        ArrayList<String>()

    /**
     * True while channels show and false while one channel's programmes show. onKeyDown depends on
     * it.
     */
    private var modoCanal = true

    private var channelAdapter:
            ChannelAdapter? = null

    private var epgAdapter:
            EpgAdapter? = null

    private var canalAtual = ""

    override fun onCreate(
        savedInstanceState: Bundle?
    ) {

        super.onCreate(
            savedInstanceState
        )

        window.addFlags(
            android.view.WindowManager
                .LayoutParams
                .FLAG_KEEP_SCREEN_ON
        )

        setContentView(
            R.layout
                .activity_epg_viewer
        )

        list =
            findViewById(
                R.id.listEpg
            )

        // The rows take the remote's focus, so OK clicks a channel row or a programme's Copiar.
        list.itemsCanFocus = true

        carregarEpg()

        mostrarCanais()
    }

    private fun carregarEpg() {

        val db =
            IPTVDb(this)

        val sdb =
            db.readableDatabase

        val locale =
            Locale.getDefault()

        val fmt =
            SimpleDateFormat(
                "HH:mm",
                locale
            )

        // Sorting by channel and then start time groups each channel's rows, so channels comes out
        // in name order and each filtered programme list is already in time order.
        val c =
            sdb.rawQuery(
                "SELECT channel_name,start_time,end_time,title,description FROM epg ORDER BY channel_name,start_time",
                null
            )

        c.use {

            while (it.moveToNext()) {

                val channel =
                    it.getString(0)

                // Times are read as epoch milliseconds and shown in the device's time zone. For
                // example, a start at 20:00 and an end at 21:30 give 20:00 - 21:30.
                val start =
                    fmt.format(
                        Date(
                            it.getLong(1)
                        )
                    )

                val end =
                    fmt.format(
                        Date(
                            it.getLong(2)
                        )
                    )

                val title =
                    it.getString(3)

                val desc =
                    it.getString(4)

                val horario =
                    "$start - $end"

                epgAll.add(

                    EpgItemUI(
                        channel,
                        horario,
                        title,
                        desc
                    )
                )

                // Rows arrive grouped by channel, so each name is added once, when its group
                // begins.
                if (!channels.contains(channel))
                    channels.add(channel)
            }
        }

        // The database is closed only after the cursor loop has finished reading through it.
        db.close()
    }

    private fun mostrarCanais() {

        modoCanal = true

        // A new adapter is built on each switch back to channels.
        channelAdapter =
            ChannelAdapter(

                this,

                channels,

                this
            )

        list.adapter =
            channelAdapter

        list.requestFocus()
    }

    override fun onChannelClick(
        channel: String
    ) {
        mostrarProgramas(channel)
    }

    private fun mostrarProgramas(
        canal: String
    ) {

        modoCanal = false

        canalAtual = canal

        // Matching is by exact name, so only rows stored under the same channel string appear.
        val filtrado =
            epgAll.filter {
                it.channel == canal
            }

        epgAdapter =
            EpgAdapter(

                this,

                filtrado,

                this
            )

        list.adapter =
            epgAdapter

        list.requestFocus()
    }

    override fun onCopy(
        item: EpgItemUI
    ) {

        // When desc is empty, the text ends with the programme line and its trailing newline. For
        // example, a channel A programme named News at 20:00 - 21:30 copies as three lines.
        val text =

            "Canal: ${item.channel}\n" +

                    "Horário: ${item.time}\n" +

                    "Programa: ${item.title}\n" +

                    if (item.desc.isNotEmpty())

                        "Descrição: ${item.desc}"

                    else
                        ""

        val cm =
            getSystemService(
                CLIPBOARD_SERVICE
            ) as ClipboardManager

        cm.setPrimaryClip(
            ClipData.newPlainText(

                "EPG",

                text
            )
        )

        Toast.makeText(
            this,

            "EPG copiado",

            Toast.LENGTH_SHORT
        ).show()
    }

    override fun onKeyDown(
        keyCode: Int,
        event: KeyEvent?
    ): Boolean {

        // Back from programmes returns to the channel list, and back from channels closes the
        // activity. Both cases consume the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            if (!modoCanal) {

                mostrarCanais()

                return true
            }

            finish()

            return true
        }

        return super.onKeyDown(
            keyCode,
            event
        )
    }
}
