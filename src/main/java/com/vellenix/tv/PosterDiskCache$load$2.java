/*
 * Encodes a bitmap as JPEG at quality 90 into a .tmp file next to the key's cache file. The
 * existing poster is replaced only when the encode produced bytes.
 */
package com.vellenix.tv;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Writes a decoded poster into the cache folder dir under key, through a temporary file.
 */
public final class PosterDiskCache$load$2 {

    private PosterDiskCache$load$2() {
    }

    public static void writeBitmap(File dir, String key, Bitmap bitmap) {
        if (bitmap == null || key == null) return;
        // Uses the same MD5-based name as PosterDiskCache.fileName, so getCacheFile finds this
        // file.
        File target = new File(dir, PosterDiskCache.fileName(key));
        File tmp = new File(dir, target.getName() + ".tmp");
        try {
            if (!dir.exists()) dir.mkdirs();
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            // An empty .tmp, such as one left by a failed compress, leaves any earlier poster in
            // place.
            if (tmp.length() > 0) {
                if (target.exists()) target.delete();
                tmp.renameTo(target);
            }
        } catch (Exception ignored) {
        } finally {
            // Removes the .tmp when the rename failed or an exception was swallowed; after a
            // successful rename it no longer exists.
            if (tmp.exists()) tmp.delete();
        }
    }
}
