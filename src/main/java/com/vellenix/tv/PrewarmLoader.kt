/*
 * Prepares the stream for index alvo in preparingPlayer ahead of time, so a later channel switch
 * can use it. invoke resolves the URL and builds the media source on the calling thread, then
 * posts applyPrewarm to the main handler. A successful prewarm records prewarmedIndex,
 * prewarmedUrl and prewarmArmed = true. A failure resets them to -1, "" and false.
 */
package com.vellenix.tv

import androidx.media3.exoplayer.source.MediaSource

internal class PrewarmLoader(
    private val activity: PlayerActivityTv,
    private val urlOriginal: String,
    private val alvo: Int,
) : () -> Unit {
    override fun invoke() {
        try {
            val uTry = activity.resolvePlayableUrl(urlOriginal)
            // A blank resolved URL ends the task without touching the prewarm fields.
            if (uTry.isBlank()) return

            val mediaSource = activity.createMediaSourceForUrl(uTry)

            activity.handler.post {
                PrewarmLoader.applyPrewarm(activity, mediaSource, alvo, urlOriginal)
            }
        } catch (_: Exception) {
            activity.prewarmArmed = false
            activity.prewarmedIndex = -1
            activity.prewarmedUrl = ""
        }
    }

    companion object {
        fun applyPrewarm(
            activity: PlayerActivityTv,
            mediaSource: MediaSource,
            alvo: Int,
            urlOriginal: String,
        ) {
            try {
                val pp = activity.preparingPlayer ?: return

                // The player is paused, stopped and emptied before the new source is set and
                // prepared.
                pp.playWhenReady = false
                pp.pause()
                pp.stop()
                pp.clearMediaItems()

                pp.setMediaSources(listOf(mediaSource))
                pp.prepare()

                activity.prewarmedIndex = alvo
                activity.prewarmedUrl = urlOriginal
                activity.prewarmArmed = true
            } catch (_: Exception) {
                activity.prewarmArmed = false
                activity.prewarmedIndex = -1
                activity.prewarmedUrl = ""
            }
        }
    }
}
