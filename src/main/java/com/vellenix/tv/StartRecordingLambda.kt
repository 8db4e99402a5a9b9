/*
 * Records a stream into a file with a blocking call. invoke sends a GET with the player's playback
 * headers through its OkHttp client, copies the body into outFile in 64 KiB chunks and counts the
 * bytes on the player. It then posts a result task to the player's handler. The companion
 * functions hold the UI follow-ups, which hide the recording badge, report through a toast and
 * reset the record button state.
 */
package com.vellenix.tv

import android.os.SystemClock

import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import okhttp3.Request

internal class StartRecordingLambda(
    private val url: String, private val tv: PlayerActivityTv, private val outFile: File,
    private val dur: Int
) : () -> Unit {
    override fun invoke() {
        var input: InputStream? = null
        var fos: FileOutputStream? = null
        try {
            val rb = Request.Builder()
            rb.url(url)
            rb.get()
            for ((key, value) in tv.buildPlaybackHeaders(url)) {
                rb.addHeader(key, value)
            }
            val req = rb.build()
            val resp = tv.httpClient.newCall(req).execute()
            val body = resp.body
            // A null body posts task code 10 and returns before any output file is opened.
            if (body == null) {
                tv.handler.post(PlayerActivityTvTask(10, tv))
                return
            }
            input = BufferedInputStream(body.byteStream(), 65_536)
            // Passing false truncates any existing file at outFile instead of appending.
            fos = FileOutputStream(outFile, false)
            val buf = ByteArray(65_536)
            val t0 = SystemClock.elapsedRealtime()
            // The loop stops when recordCancel is set, when dur seconds have passed (dur 60 allows
            // 60 000 ms) or when the stream ends. Elapsed time is only checked before each read,
            // so one blocked read can run past dur.
            while (!tv.recordCancel && SystemClock.elapsedRealtime() - t0 <= dur * 1_000L) {
                val n = input.read(buf)
                if (n <= 0) break
                fos.write(buf, 0, n)
                // onRecordingFinished reads this running total to decide whether the file is kept.
                tv.recordBytesWritten = tv.recordBytesWritten + n
            }
            try {
                fos.flush()
            } catch (ignored: Exception) {
            }
            // This runs after a normal end, a cancel or a timeout. It posts code 0, while the
            // catch below posts code 1.
            tv.handler.post(PlayerRecordingTask(tv, outFile, 0))
        } catch (e: Exception) {
            tv.handler.post(PlayerRecordingTask(tv, outFile, 1))
        } finally {
            // Both streams are closed on every path. On the early null-body return they are still
            // null and are skipped.
            try {
                input?.close()
            } catch (ignored: Exception) {
            }
            try {
                fos?.close()
            } catch (ignored: Exception) {
            }
        }
    }

    companion object {
        /**
         * After a failure, this hides the badge, deletes the partial file and clears isRecording
         * before the record button is refreshed.
         */
        fun onRecordingError(tv: PlayerActivityTv, outFile: File) {
            tv.showRecordingBadge(false)
            try {
                outFile.delete()
            } catch (ignored: Exception) {
            }
            tv.toast("Erro ao gravar")
            tv.isRecording = false
            tv.updateRecordBtnState()
        }

        fun onRecordingFinished(tv: PlayerActivityTv, outFile: File) {
            tv.showRecordingBadge(false)
            // A file of 150 000 bytes or less counts as a failed capture and is deleted. For
            // example, 120 000 bytes written gives the "stream bloqueado" toast.
            if (tv.recordBytesWritten > 150_000L) {
                tv.toast("Gravação salva ✅")
            } else {
                try {
                    outFile.delete()
                } catch (ignored: Exception) {
                }
                tv.toast("Gravação falhou (stream bloqueado)")
            }
            tv.isRecording = false
            tv.updateRecordBtnState()
        }

        /**
         * Unlike the other two functions, this one leaves the cleanup to stopRecording instead of
         * resetting state itself.
         */
        fun onEmptyStream(tv: PlayerActivityTv) {
            tv.toast("Erro: stream vazio")
            tv.stopRecording()
        }
    }
}
