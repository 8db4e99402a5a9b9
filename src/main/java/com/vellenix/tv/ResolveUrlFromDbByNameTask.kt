/*
 * Resolves a playable URL for a channel name from the repository and hands it to a callback. When
 * invoked, it strips quality from the name and searches either by name-plus-quality spellings or
 * by best variant, depending on shouldShowChannelQuality. If that finds nothing, it tries the raw
 * name and then fallbackUrl. The channel-info update and the onDone call are both posted to
 * tv.handler.
 */
package com.vellenix.tv

internal class ResolveUrlFromDbByNameTask(
    private val tv: PlayerActivityTv,
    private val nomeCanal: String,
    private val fallbackUrl: String,
    private val onDone: (String) -> Unit,
) : () -> Unit {

    override fun invoke() {
        resolve()
    }

    private fun resolve() {
        val chave = tv.limparQualidadeCanal(nomeCanal).trim()
        val usarQualidade = tv.shouldShowChannelQuality()

        val url = try {
            var target: LiveItem? = null

            if (!chave.isBlank()) {
                if (usarQualidade) {
                    // A blank current quality is treated as FHD.
                    val qual = tv.currentQuality.uppercase().trim().ifBlank { "FHD" }
                    // Try the usual "name + quality" spellings; the result of the last lookup is kept
                    for (k in arrayListOf("$chave $qual", "$chave$qual", "$chave - $qual", "$chave [$qual]", "$chave ($qual)")) {
                        val strict = tv.repo.findLiveChannelByNameLike(k)
                        target = strict
                        if (strict != null && !strict.url.orEmpty().trim().isBlank()) {
                            break
                        }
                    }

                    // The bare name is accepted only when its own name reads as the wanted
                    // quality. For example, "Canal 1080P" matches FHD, while "Canal" with no
                    // quality matches nothing.
                    if (target == null) {
                        val baseHit = tv.repo.findLiveChannelByNameLike(chave)
                        if (baseHit != null && detectQualityFromName(baseHit.nome.orEmpty()) == qual) {
                            target = baseHit
                        }
                    }

                    if (target == null) {
                        // Last quality attempt: a pattern with % between the key and the quality.
                        target = tv.repo.findLiveChannelByNameLike("$chave%$qual")
                    }
                } else {
                    target = tv.pickBestVariantForPlayback(chave)
                }
            }

            // A blank key or no match falls back to a lookup with the untouched channel name.
            if (target == null) {
                try { target = tv.repo.findLiveChannelByNameLike(nomeCanal) } catch (_: Exception) {}
            }

            // Posted even when nothing was found. In that case the update leaves the current logo
            // and name unchanged.
            tv.handler.post(Runnable { updateCurrentChannelInfo(target, tv) })
            // A match with a blank URL, or no match at all, yields the trimmed fallbackUrl. Any
            // exception above does the same.
            target?.url.orEmpty().trim().ifBlank { fallbackUrl.trim() }
        } catch (_: Exception) {
            fallbackUrl.trim()
        }

        tv.handler.post(Runnable { deliverResolvedUrl(onDone, url) })
    }

    private fun detectQualityFromName(name: String): String? {
        val u = name.uppercase()
        return when {
            // FHD is tested before HD, so "FULL HD" yields FHD even though it also contains the
            // word HD.
            Regex("\\b(FHD|FULL\\s*HD|FULLHD|1080P|1080)\\b", RegexOption.IGNORE_CASE).containsMatchIn(u) -> "FHD"
            Regex("\\b(HD|720P|720)\\b", RegexOption.IGNORE_CASE).containsMatchIn(u) -> "HD"
            // Names with no recognised marker return null, which never equals a quality string.
            Regex("\\b(SD|480P|480|360P|360|240P|240)\\b", RegexOption.IGNORE_CASE).containsMatchIn(u) -> "SD"
            else -> null
        }
    }

    companion object {
        fun updateCurrentChannelInfo(found: LiveItem?, tv: PlayerActivityTv) {
            try {
                if (found != null) {
                    val logo = found.logo.orEmpty().trim()
                    val nome = found.nome.orEmpty().trim()
                    if (logo.isNotBlank()) tv.canalLogoAtual = logo
                    if (nome.isNotBlank()) tv.canalNomeAtual = nome
                }
            } catch (_: Exception) {
            }
        }

        fun deliverResolvedUrl(onDone: (String) -> Unit, resolved: String) {
            onDone.invoke(resolved)
        }
    }
}
