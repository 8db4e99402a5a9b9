package com.vellenix.tv

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Poster files on disk, one per key ("movie|name", "series|name"), in the app cache folder
 * "posters". The oldest files are dropped once the folder passes MAX_BYTES.
 */
object PosterDiskCache {

    private const val DIR_NAME = "posters"
    private const val MAX_BYTES = 50L * 1024L * 1024L

    private val io: ExecutorService = Executors.newSingleThreadExecutor(BackgroundThreadFactory(6))

    private fun cacheDir(ctx: Context): File {
        val dir = File(ctx.cacheDir, DIR_NAME)
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    @JvmStatic
    fun fileName(key: String): String {
        val digest = MessageDigest.getInstance("MD5").digest(key.toByteArray(Charsets.UTF_8))
        val sb = StringBuilder()
        for (b in digest) sb.append(String.format("%02x", b))
        return "$sb.img"
    }

    @JvmStatic
    fun getCacheFile(ctx: Context, key: String): File = File(cacheDir(ctx), fileName(key))

    /**
     * Blocking: callers run it off the UI thread.
     */
    @JvmStatic
    fun saveToCache(ctx: Context, url: String, key: String) {
        savePosterFile(ctx, url, key, url, cacheDir(ctx))
    }

    @JvmStatic
    fun writePosterTask(ctx: Context, imageUrl: String, cacheKey: String, remoteKey: String) {
        savePosterFile(ctx, imageUrl, cacheKey, remoteKey, cacheDir(ctx))
    }

    /**
     * Downloads the poster only when no usable file (over 1024 bytes) is cached for cacheKey.
     */
    @JvmStatic
    fun loadPosterTask(ctx: Context, imageUrl: String, cacheKey: String, remoteKey: String) {
        val file = getCacheFile(ctx, cacheKey)
        if (file.exists() && file.length() > 1024L) return
        writePosterTask(ctx, imageUrl, cacheKey, remoteKey)
    }

    /**
     * Downloads url into dir under cacheKey through a temporary file, then queues a trim of dir.
     * remoteKey is accepted as the callers pass it; the file is named by cacheKey alone.
     */
    @JvmStatic
    fun savePosterFile(ctx: Context, url: String, cacheKey: String, remoteKey: String, dir: File) {
        if (url.isBlank() || cacheKey.isBlank()) return
        if (!dir.exists()) dir.mkdirs()
        val target = File(dir, fileName(cacheKey))
        val tmp = File(dir, target.name + ".tmp")
        var conn: HttpURLConnection? = null
        try {
            conn = URL(url.trim()).openConnection() as HttpURLConnection
            conn.connectTimeout = 8000
            conn.readTimeout = 8000
            if (conn.responseCode != HttpURLConnection.HTTP_OK) return
            conn.inputStream.use { input ->
                FileOutputStream(tmp).use { output -> input.copyTo(output) }
            }
            if (tmp.length() > 0L) {
                if (target.exists()) target.delete()
                tmp.renameTo(target)
            }
        } catch (_: Exception) {
        } finally {
            if (tmp.exists()) tmp.delete()
            try { conn?.disconnect() } catch (_: Exception) {}
        }
        io.execute(MultiTaskRunnable(ctx.applicationContext, 24, dir))
    }

    /**
     * Deletes the least recently modified files until the folder holds at most MAX_BYTES.
     */
    @JvmStatic
    fun trimCache(ctx: Context, dir: File) {
        try {
            val files = dir.listFiles()?.filter { it.isFile } ?: return
            var total = files.sumOf { it.length() }
            if (total <= MAX_BYTES) return
            for (f in files.sortedBy { it.lastModified() }) {
                if (total <= MAX_BYTES) break
                val len = f.length()
                if (f.delete()) total -= len
            }
        } catch (_: Exception) {
        }
    }
}
