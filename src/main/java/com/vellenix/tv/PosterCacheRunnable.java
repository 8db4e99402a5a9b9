/*
 * Runnable that runs one PosterDiskCache task for a poster. Mode 0 runs the write task and any
 * other mode the load task, both given the context, image URL and two key strings.
 */
package com.vellenix.tv;

import android.content.Context;

public final class PosterCacheRunnable implements Runnable {
    public final int mode;
    public final String mImageUrl;
    public final Context mContext;
    public final String mVod;
    public final String mShort;
    /**
     * mCacheKey is stored in mShort and mRemoteImageKey in mVod, and both tasks receive them in
     * that order after the URL.
     */
    public PosterCacheRunnable(Context mContext, String mImageUrl, String mCacheKey, String mRemoteImageKey, int mode) {
        this.mode = mode;
        this.mContext = mContext;        this.mImageUrl = mImageUrl;
        this.mShort = mCacheKey;
        this.mVod = mRemoteImageKey;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                PosterDiskCache.writePosterTask(this.mContext, this.mImageUrl, this.mShort, this.mVod);
                return;
            default:
                PosterDiskCache.loadPosterTask(this.mContext, this.mImageUrl, this.mShort, this.mVod);
                return;
        }
    }
}
