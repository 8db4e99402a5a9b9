/*
 * Looks up live channels for nomes through tv.repo and picks a start position. A channel whose URL
 * equals the current one comes first, then one whose name matches case-insensitively, and
 * otherwise startIndex is used. The result is posted to tv.handler, where applyPlaylist rebuilds
 * the parallel name, URL and logo lists and their all* copies, then sets the index. When a current
 * URL already exists, playback is kept and only the selection moves. Otherwise the chosen entry
 * becomes the current channel and is played.
 */
package com.vellenix.tv

internal class PlayerActivityTvPlaylistLoader(
    private val tv: PlayerActivityTv,
    private val nomes: List<String>,
    private val startIndex: Int
) : () -> Unit {
    companion object {
        /**
         * The three lists are filled together so that index i refers to the same channel in each.
         */
        fun applyPlaylist(
            tv: PlayerActivityTv,
            canais: List<LiveItem>,
            idxStart: Int,
            urlAtual: String
        ) {
            tv.playListNames.clear()
            tv.playListUrls.clear()
            tv.playListLogos.clear()
            for (item in canais) {
                // Null fields become empty strings rather than being dropped, which keeps the
                // lists the same length.
                tv.playListNames.add((item.nome ?: "").toString())
                tv.playListUrls.add((item.url ?: "").toString())
                tv.playListLogos.add((item.logo ?: "").toString())
            }
            tv.allPlayListNames = ArrayList(tv.playListNames)
            tv.allPlayListUrls = ArrayList(tv.playListUrls)
            tv.allPlayListLogos = ArrayList(tv.playListLogos)
            // playListCategories is copied as it stands, since this method does not refill it.
            tv.allPlayListCategories = ArrayList(tv.playListCategories)
            tv.playListEnabled = tv.playListUrls.isNotEmpty()
            if (tv.playListEnabled) {
                // coerceIn keeps the index within range. For example, idxStart 7 with 5 URLs gives
                // 4, and -2 gives 0.
                tv.playListIndex = idxStart.coerceIn(0, tv.playListUrls.size - 1)
                tv.selectedIndex = tv.playListIndex
                // A known current URL means something is already playing, so this branch only
                // realigns the selection and never calls tocar.
                if (!urlAtual.isBlank()) {
                    var matchIdx = -1
                    for (i in tv.playListUrls.indices) {
                        // List entries are trimmed to match urlAtual, which invoke has already
                        // trimmed.
                        if (tv.playListUrls[i].trim() == urlAtual) {
                            matchIdx = i; break
                        }
                    }
                    if (matchIdx >= 0) {
                        tv.playListIndex = matchIdx
                        tv.selectedIndex = matchIdx
                    }
                    val logoAtual = tv.playListLogos.getOrNull(tv.playListIndex) ?: ""
                    // A logo is filled in only when none is set yet, and the footer is refreshed
                    // only in that case.
                    if (tv.canalLogoAtual.isBlank() && !logoAtual.isBlank()) {
                        tv.canalLogoAtual = logoAtual
                        tv.atualizarRodapeCanal()
                    }
                } else {
                    tv.canalNomeAtual = tv.playListNames[tv.playListIndex]
                    tv.canalUrlAtual = tv.playListUrls[tv.playListIndex]
                    tv.canalLogoAtual = tv.playListLogos[tv.playListIndex]
                    tv.atualizarRodapeCanal()
                    tv.tocar(tv.canalUrlAtual)
                }
                // Runs on both branches once the lists and index are final.
                try { tv.listAdapter.notifyDataSetChanged() } catch (_: Exception) {}
            }
        }
    }

    override fun invoke() {
        try {
            val canais = tv.repo.listLiveByNames(nomes)
            // An empty result leaves the existing playlist and selection untouched.
            if (canais.isEmpty()) return
            val urlAtual = tv.canalUrlAtual.trim()
            val nomeAtual = tv.canalNomeAtual.trim()
            var idxStart = startIndex
            if (!urlAtual.isBlank()) {
                var matchIdx = -1
                for (i in canais.indices) {
                    val url = canais[i].url ?: ""
                    if (url.trim() == urlAtual) {
                        matchIdx = i; break
                    }
                }
                if (matchIdx >= 0) idxStart = matchIdx
            }
            // This compares against startIndex, so a URL match that lands exactly on startIndex
            // still allows a name match to replace it.
            if (idxStart == startIndex && !nomeAtual.isBlank()) {
                var matchIdx = -1
                for (i in canais.indices) {
                    val nome = canais[i].nome ?: ""
                    if (nome.trim().equals(nomeAtual, ignoreCase = true)) {
                        matchIdx = i; break
                    }
                }
                if (matchIdx >= 0) idxStart = matchIdx
            }
            val listaFinal = canais
            // idxStart is a var, so its current value is copied into a val before the lambda
            // captures it.
            val finalIdxStart = idxStart
            val finalUrlAtual = urlAtual
            tv.handler.post { applyPlaylist(tv, listaFinal, finalIdxStart, finalUrlAtual) }
        } catch (_: Exception) { }
    }
}
