/*
 * Switches the current channel to the stream for tv.currentQuality. When invoked, it looks up a
 * channel matching baseName followed by the quality. The URL, logo and name found are then posted
 * to tv.handler, where applyResolvedChannel updates the channel and restarts playback.
 */
package com.vellenix.tv

internal class SetQualityTask(
    private val tv: PlayerActivityTv,
    private val baseName: String,
) : () -> Unit {

    override fun invoke() {
        resolve()
    }

    private fun resolve() {
        var clicked: LiveItem? = null
        try {
            clicked = tv.repo.findLiveChannelByNameLike("$baseName%${tv.currentQuality}")
        } catch (_: Exception) {}
        val nova = clicked?.url.orEmpty().trim()
        val logo = clicked?.logo.orEmpty().trim()
        val nome = clicked?.nome.orEmpty().trim()
        tv.handler.post(Runnable { applyResolvedChannel(nova, tv, logo, nome) })
    }

    companion object {
        fun applyResolvedChannel(nova: String, tv: PlayerActivityTv, logo: String, nome: String) {
            try {
                if (nova.isNotBlank()) {
                    tv.canalUrlAtual = nova
                    if (logo.isNotBlank()) tv.canalLogoAtual = logo
                    if (nome.isNotBlank()) tv.canalNomeAtual = nome
                } else {
                    // No DB match: derive the URL for the chosen quality from the current one
                    tv.canalUrlAtual = tv.escolherUrlPorQualidade(tv.canalUrlAtual, tv.currentQuality)
                }
                // Footer refresh and playback run on both paths, using whatever canalUrlAtual now
                // holds.
                tv.atualizarRodapeCanal()
                tv.tocar(tv.canalUrlAtual)
            } catch (_: Exception) {}
            // The temporary EPG is shown even if updating or playing threw.
            tv.mostrarEpgTemporario()
        }
    }
}
