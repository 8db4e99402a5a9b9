/*
 * Fetches programme-guide entries for the channel named nome by trying each alias from
 * tv.gerarAliasesEpg in turn with a blocking GET against tv.NODE_EPG_BASE. It stops at the first
 * response whose body tv.parseEpgItemsFromBody turns into a non-empty list. That list is stored
 * with tv.saveEpgCache and then handed to onUpdated through tv.handler. If no alias gives entries,
 * or every attempt throws, nothing is cached or reported.
 */
package com.vellenix.tv

import android.net.Uri
import okhttp3.Request

internal class PlayerActivityTvEpgRefresher(
    private val tv: PlayerActivityTv,
    private val nome: String,
    private val onUpdated: ((List<PlayerActivityTv.EPGItem>) -> Unit)?
) : () -> Unit {
    companion object {
        fun notifyEpgUpdated(
            onUpdated: ((List<PlayerActivityTv.EPGItem>) -> Unit)?, lista: List<PlayerActivityTv.EPGItem>
        ) {
            if (onUpdated != null) {
                // An exception thrown by the listener is swallowed here, so it never escapes the
                // handler message that runs it.
                try { onUpdated.invoke(lista) } catch (_: Exception) {}
            }
        }
    }

    override fun invoke() {
        try {
            // Aliases are tried in the order gerarAliasesEpg returns them. A failure on one alias
            // only skips that alias.
            for (alias in tv.gerarAliasesEpg(nome)) {
                try {
                    // The alias is URL-encoded so that spaces or '&' in a name cannot break the
                    // channel query parameter.
                    val url = tv.NODE_EPG_BASE + "/epg?channel=" + Uri.encode(alias)
                    val builder = Request.Builder()
                    builder.url(url)
                    builder.get()
                    val req = builder.build()
                    val resp = tv.httpClient.newCall(req).execute()
                    // A missing body becomes an empty string, and the response is closed once its
                    // body has been read.
                    val raw = resp.body?.string() ?: ""
                    try { resp.close() } catch (_: Exception) {}

                    val novos = tv.parseEpgItemsFromBody(raw)
                    if (novos.isNotEmpty()) {
                        tv.saveEpgCache(nome, novos)
                        tv.handler.post { notifyEpgUpdated(onUpdated, novos) }
                        // Returning here leaves the remaining aliases unrequested.
                        return
                    }
                } catch (_: Exception) {}
            }
        } catch (_: Exception) {}
    }
}
