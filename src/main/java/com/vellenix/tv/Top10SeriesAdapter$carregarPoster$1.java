/*
 * Glide listener attached to one poster request from Top10SeriesAdapter.carregarPoster. It holds
 * the source that was loaded, the remote URL, the request options, the row holder and the disk
 * cache key. A failed load from a source other than the URL starts a second Glide request for the
 * URL into the same image view. A successful load from the URL queues a MultiActionRunnable on the
 * adapter's shared single-thread cacheExecutor, and saveToDiskCache is the static entry that
 * writes a poster through PosterDiskCache. Both callbacks return false, so Glide still applies the
 * result or the error to the target itself.
 */
package com.vellenix.tv;

import android.graphics.drawable.Drawable;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import java.util.Objects;
import kotlin.text.StringsKt;

public final class Top10SeriesAdapter$carregarPoster$1 implements RequestListener<Drawable> {
    final Object $src;
    final String $urlPoster;
    final RequestOptions $requestOptions;
    final Top10SeriesAdapter.VH $this_carregarPoster;
    final String $cacheKey;
    final Top10SeriesAdapter this$0;

    public Top10SeriesAdapter$carregarPoster$1(Object src, String urlPoster, Top10SeriesAdapter adapter, RequestOptions requestOptions, Top10SeriesAdapter.VH holder, String cacheKey) {
        this.$src = src;
        this.$urlPoster = urlPoster;
        this.this$0 = adapter;
        this.$requestOptions = requestOptions;
        this.$this_carregarPoster = holder;
        this.$cacheKey = cacheKey;
    }

    @Override
    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean z) {
        Object src = this.$src;
        String urlPoster = this.$urlPoster;
        Top10SeriesAdapter adapter = this.this$0;
        RequestOptions requestOptions = this.$requestOptions;
        Top10SeriesAdapter.VH holder = this.$this_carregarPoster;
        // The cached file failed to load: fall back to the remote poster
        if (!Objects.equals(src, urlPoster) && !StringsKt.isBlank(urlPoster)) {
            Glide.with(adapter.act).load(urlPoster).apply(requestOptions).into(holder.getImg());
            return false;
        }
        return false;
    }

    @Override
    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean z) {
        Object src = this.$src;
        String urlPoster = this.$urlPoster;
        final Top10SeriesAdapter adapter = this.this$0;
        final String cacheKey = this.$cacheKey;
        // Loaded from the network: store the poster on disk in the background
        if (Objects.equals(src, urlPoster)) {
            if (!StringsKt.isBlank(urlPoster)) {
                Top10SeriesAdapter.cacheExecutor.execute(new MultiActionRunnable(adapter, urlPoster, cacheKey, 8));
            }
        }
        return false;
    }

    /**
     * Any exception from saveToCache is caught here, so a failed write stays silent and does not
     * propagate to the thread running the task.
     */
    public static void saveToDiskCache(Top10SeriesAdapter adapter, String urlPoster, String cacheKey) {
        saveCacheSafely(adapter, urlPoster, cacheKey);
    }

    private static final void saveCacheSafely(Top10SeriesAdapter this$0, String $urlPoster, String $cacheKey) {
        try {
            PosterDiskCache.INSTANCE.saveToCache(this$0.act, $urlPoster, $cacheKey);
        } catch (Exception unused) {
        }
    }
}
