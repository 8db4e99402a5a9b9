package com.vellenix.tv;

import android.graphics.Bitmap;
import android.widget.ImageView;

/* The main-thread step of ImageLoader.load: shows the decoded bitmap. */
final class ImageLoader$load$1 {
    static void applyBitmap(ImageView imageView, Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
    }
}
