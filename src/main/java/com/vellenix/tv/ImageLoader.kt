/*
 * Downloads an image URL on a background thread and decodes it into a bitmap. It then posts a
 * MultiTaskRunnable carrying the view and the bitmap to the main looper, so the network work stays
 * off the UI thread.
 */
package com.vellenix.tv

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

object ImageLoader {

    /**
     * Bound to the main looper, so runnables posted here run on the UI thread.
     */
    private val mainHandler =
        Handler(
            Looper.getMainLooper())

    fun load(imageView: ImageView, imageUrl: String) {
        // Each call starts its own new thread, with no pooling, queue or cancellation.
        thread {
            try {
                val url = URL(imageUrl)
                val connection =
                    url.openConnection() as HttpURLConnection
                // Eight-second limits on connecting and reading; a timeout throws and lands in the
                // catch below.
                connection.connectTimeout = 8000
                connection.readTimeout = 8000
                connection.doInput = true
                connection.connect()

                val inputStream =
                    connection.inputStream
                val bitmap: Bitmap? =
                    BitmapFactory
                        .decodeStream(inputStream)
                inputStream.close()
                connection.disconnect()

                // A body that does not decode leaves the ImageView as it was.
                if (bitmap != null) mainHandler.post(MultiTaskRunnable(imageView, 0, bitmap))
            } catch (e: Exception) {
                // silencioso — ImageView fica sem imagem
            }
        }
    }
}
