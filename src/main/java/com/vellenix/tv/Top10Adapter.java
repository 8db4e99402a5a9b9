/*
 * Binds a ranked list of movies to poster cards, each showing its position, trimmed title, a
 * rating and a rounded poster, and opens the player when a card is clicked. Rating lookups and
 * poster saves run on a static single-thread executor and movie opening on a static two-thread
 * pool, with results returned to the main thread through uiHandler. A rating comes from The Movie
 * Database by the item's movie id when that yields a positive vote average, otherwise from a hash
 * of the cleaned title and year, and is memoized in a static map shared by every adapter instance.
 * Posters are read from a disk cache first and then from their URL, and a poster loaded from its
 * URL is written back to that cache.
 */
package com.vellenix.tv;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.Normalizer;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.io.TextStreamsKt;
import kotlin.ranges.RangesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import org.json.JSONObject;

public final class Top10Adapter extends RecyclerView.Adapter<Top10Adapter.VH> {

    public static final Companion Companion = new Companion();
    /**
     * Static, so every adapter shares it, and guarded by synchronizing on the map itself; keys
     * look like "movie_rating|<clean title>|<year or empty>".
     */
    private static final HashMap<String, String> ratingCache = new HashMap<>();
    /**
     * Runs catalogue lookups for clicked movies off the UI thread, at most two at once.
     */
    private static final ExecutorService repoExecutor = Executors.newFixedThreadPool(2);
    private static final String API_KEY = "YOUR_TMDB_API_KEY";
    /**
     * Single thread, so rating fetches and poster saves run one at a time in the order submitted;
     * a slow network rating delays any save queued after it.
     */
    static final ExecutorService cacheExecutor = Executors.newSingleThreadExecutor();

    private final List<MovieItem> items;
    private final int roundPx;
    final Activity act;
    private final Handler uiHandler;

    public Top10Adapter(Activity act, List<MovieItem> items) {
        this.act = act;
        this.items = items;
        // Ten density-independent pixels turned into pixels for the poster corner radius, e.g.
        // density 2.0 gives 20 px.
        this.roundPx = (int) (act.getResources().getDisplayMetrics().density * 10);
        // Bound to the main looper so worker threads can hand view updates and activity starts
        // back to the UI thread.
        this.uiHandler = new Handler(Looper.getMainLooper());
    }

    private final void abrirFilme(MovieItem movie) {
        // Returns at once; the catalogue lookup and URL choice happen on repoExecutor.
        repoExecutor.execute(() -> openMovie(this, movie));
    }

    // Looks the title up in the catalogue to get a playable URL, then opens the player on the UI thread.
    static void openMovie(Top10Adapter adapter, MovieItem movie) {
        try {
            IPTVRepo repo = new IPTVRepo(adapter.act);

            MovieItem catalogMovie = null;
            try {
                // A failed or empty lookup leaves catalogMovie null, and the item's own fields are
                // used instead.
                catalogMovie = repo.getMovieByNameLike(movie.getNome());
            } catch (Exception ignored) {
            }

            // The catalogue URL wins whenever it is non-null, even if the item carries its own
            // URL.
            String urlReal = (catalogMovie != null && catalogMovie.getUrl() != null)
                    ? catalogMovie.getUrl()
                    : movie.getUrl();

            urlReal = StringsKt.trim((CharSequence) urlReal).toString();

            // A blank URL posts nothing, so the click has no visible effect.
            if (StringsKt.isBlank(urlReal)) {
                return;
            }

            final String finalUrl = urlReal;
            final MovieItem finalCatalogMovie = catalogMovie;
            // Starting an activity is done on the main thread; the final copies exist because the
            // lambda can only capture effectively final locals.
            adapter.uiHandler.post(() -> startPlayer(adapter, finalUrl, finalCatalogMovie, movie));

        } catch (Exception ignored) {
        }
    }

    /**
     * Each extra takes the catalogue movie's value when that is non-null and the clicked item's
     * value otherwise; any exception while starting the activity is swallowed.
     */
    static void startPlayer(Top10Adapter adapter, String urlReal, MovieItem catalogMovie, MovieItem movie) {
        try {
            Intent intent = new Intent(adapter.act, PlayerActivity.class);
            intent.putExtra("url", urlReal);

            String title = (catalogMovie != null && catalogMovie.getNome() != null)
                    ? catalogMovie.getNome()
                    : movie.getNome();
            intent.putExtra("title", title);

            String logo = (catalogMovie != null && catalogMovie.getLogo() != null)
                    ? catalogMovie.getLogo()
                    : movie.getLogo();
            intent.putExtra("logo", logo);

            String cover = (catalogMovie != null && catalogMovie.getLogo() != null)
                    ? catalogMovie.getLogo()
                    : movie.getLogo();
            intent.putExtra("cover", cover);

            adapter.act.startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    static void onItemFocusChange(VH holder, View v, boolean hasFocus) {

        try {
            holder.getTxtNome().setSelected(hasFocus);

            // Grows the focused card by 2.5% over 90 ms and returns it to normal size when focus
            // leaves.
            v.animate()
                    .scaleX(hasFocus ? 1.025f : 1f)
                    .scaleY(hasFocus ? 1.025f : 1f)
                    .setDuration(90)
                    .start();

        } catch (Exception ignored) {
        }
    }

    /**
     * Holds the four card views found once at creation, so each bind avoids searching the view
     * tree.
     */
    public static final class VH extends RecyclerView.ViewHolder {

        private final ImageView img;
        private final TextView txtRank;
        private final TextView txtNome;
        private final TextView txtStars;

        public VH(View v) {
            super(v);
            View findViewById = v.findViewById(R.id.imgPosterTop);
            this.img = (ImageView) findViewById;

            findViewById = v.findViewById(R.id.txtRankTop);
            this.txtRank = (TextView) findViewById;

            findViewById = v.findViewById(R.id.txtNomeTop);
            this.txtNome = (TextView) findViewById;

            findViewById = v.findViewById(R.id.txtStarsTop);
            this.txtStars = (TextView) findViewById;
        }

        public final ImageView getImg() {
            return this.img;
        }

        public final TextView getTxtNome() {
            return this.txtNome;
        }

        public final TextView getTxtRank() {
            return this.txtRank;
        }

        public final TextView getTxtStars() {
            return this.txtStars;
        }
    }

    public static final class Companion {

        /**
         * No members; the private constructor leaves the static Companion field as its only
         * instance.
         */
        private Companion() {
        }
    }

    // Prefers a cached poster file on disk and falls back to the remote URL.
    private final void carregarPoster(VH holder, String movieName, String posterUrl) {

        // Rounded corners use roundPx, the default fade is turned off, and DiskCacheStrategy.ALL
        // keeps both the original and the transformed image in Glide's cache.
        BaseRequestOptions<?> requestOptions = ((RequestOptions) ((RequestOptions) new RequestOptions()
                .transform(new RoundedCorners(this.roundPx)))
                .dontAnimate())
                .diskCacheStrategy(DiskCacheStrategy.ALL);

        final RequestOptions glideOptions = (RequestOptions) requestOptions;
        // Keyed by title alone, so two items with the same title share one cached poster file.
        final String cacheKey = "movie|" + movieName;

        File cachedFile = null;

        try {
            cachedFile = PosterDiskCache.INSTANCE.getCacheFile(this.act, cacheKey);
        } catch (Exception ignored) {
        }

        final Object src;

        // A file of 1024 bytes or less is treated as unusable, e.g. an 800-byte file is ignored
        // and the URL is loaded instead.
        if (cachedFile != null && cachedFile.exists() && cachedFile.length() > 1024) {
            src = cachedFile;
        } else if (!StringsKt.isBlank(posterUrl)) {
            src = posterUrl;
        } else {
            src = null;
        }

        // With neither a file nor a URL the image is cleared and no request is made.
        if (src == null) {
            holder.getImg().setImageDrawable(null);
            return;
        }

        Glide.with(this.act)
                .as(Drawable.class)
                .load(src)
                .apply(glideOptions)
                .listener(new RequestListener<Drawable>() {

                    // If the cached file could not be loaded, retry with the remote URL.
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {

                        // Retries only when the failed source was the cached file; a failing URL
                        // is not retried, so failures cannot loop.
                        if (!Objects.equals(src, posterUrl)
                                && !StringsKt.isBlank(posterUrl)) {

                            Glide.with(Top10Adapter.this.act)
                                    .load(posterUrl)
                                    .apply(glideOptions)
                                    .into(holder.getImg());
                        }

                        // Returning false lets Glide carry on with its normal failure handling on
                        // the target.
                        return false;
                    }

                    // A poster loaded from the remote URL is stored in the disk cache in the background.
                    @Override
                    public boolean onResourceReady(
                            Drawable resource,
                            Object model,
                            Target<Drawable> target,
                            DataSource dataSource,
                            boolean isFirstResource
                    ) {

                        // Saves only when the URL was the source, so a poster already read from
                        // the disk file is not written again.
                        if (Objects.equals(src, posterUrl)
                                && !StringsKt.isBlank(posterUrl)) {

                            cacheExecutor.execute(
                                    () -> saveToCacheAsync(
                                            Top10Adapter.this,
                                            posterUrl,
                                            cacheKey
                                    )
                            );
                        }

                        return false;
                    }

                })
                .into(holder.getImg());
    }

    /**
     * Runs on cacheExecutor; a failed save is ignored, and the next bind simply loads from the URL
     * again.
     */
    static void saveToCacheAsync(
            Top10Adapter adapter,
            String posterUrl,
            String cacheKey
    ) {

        try {
            PosterDiskCache.INSTANCE.saveToCache(
                    adapter.act,
                    posterUrl,
                    cacheKey
            );
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns the first standalone four-digit year from 1900 to 2099, e.g. "Matrix 1999 Reloaded
     * 2003" gives 1999; a resolution such as "1080" never matches, and no match or an error gives
     * null.
     */
    private final Integer extrairAno(String name) {

        try {
            Pattern pattern = Pattern.compile("\\b(19\\d{2}|20\\d{2})\\b");

            Matcher matcher = pattern.matcher(name);

            String group = !matcher.find(0)
                    ? null
                    : matcher.group();

            if (group != null) {
                return StringsKt.toIntOrNull(group);
            }

        } catch (Exception ignored) {
        }

        return null;
    }

    /**
     * Blocking network call, so it must stay off the main thread; it reads the whole movie-details
     * body as UTF-8 and returns vote_average, while a missing field or any failure yields 0.0,
     * which getNotaRapida treats as no rating.
     */
    private final double buscarNotaFilmePorId(String movieId) {

        double rating = 0.0;

        try {
            String urlApi = "https://api.themoviedb.org/3/movie/"
                    + movieId
                    + "?api_key=" + API_KEY
                    + "&language=pt-BR";

            URL url = new URL(urlApi);

            Charset charset = Charsets.UTF_8;

            byte[] bytes = TextStreamsKt.readBytes(url);

            String json = new String(bytes, charset);

            rating = new JSONObject(json)
                    .optDouble("vote_average", 0.0);

        } catch (Exception ignored) {
        }

        return rating;
    }

    // Stable pseudo-rating between 7.1 and 9.0 derived from the normalized title and year.
    private final String gerarNotaAleatoriaEstavel(String movieName, Integer year) {

        try {

            String cleanName = limparNomeTmdb(movieName);
            String normalizedName = normalizarTexto(cleanName);

            // A missing year hashes as 0, so undated titles still get a fixed grade.
            int yearHash = year != null ? year : 0;

            String base = normalizedName + "|" + yearHash;

            int hash = Math.abs(base.hashCode());

            // hash % 20 lies in 0 to 19, giving 7.1 to 9.0 in steps of 0.1; e.g. hash 12345 gives
            // 5 and a grade of 7.6, the same on every call for that title and year.
            double nota = 7.1 + ((hash % 20) / 10.0);

            // Clamps the sum so rounding or an unexpected remainder cannot leave the 7.1 to 9.0
            // range.
            nota = RangesKt.coerceIn(nota, 7.1, 9.0);

            return String.format(
                    Locale.US,
                    "%.1f",
                    nota
            );

        } catch (Exception ignored) {
            return "7.8";
        }
    }

    /**
     * Returns the cached grade when present; otherwise it fetches a rating by the item's movie id,
     * falls back to the hashed grade, and caches the result under the cleaned title and year.
     */
    private final String getNotaRapida(
            MovieItem item,
            String movieName
    ) {

        String cleanName = limparNomeTmdb(movieName);

        Integer year = extrairAno(movieName);

        String cacheKey =
                "movie_rating|"
                        + cleanName
                        + "|"
                        + (year == null ? "" : year);

        // The lock covers only the lookup and, below, the store, so no thread waits on the
        // network; two callers with the same key could both compute, and the later put wins.
        synchronized (ratingCache) {

            String cached = ratingCache.get(cacheKey);

            if (cached != null
                    && !StringsKt.isBlank(cached)) {

                return cached;
            }
        }

        double rating;

        try {

            String tmdbId = StringsKt.trim((CharSequence)
                    item.getMovieId()
            ).toString();

            if (!StringsKt.isBlank(tmdbId)) {
                rating = buscarNotaFilmePorId(tmdbId);
            } else {
                rating = 0.0;
            }

        } catch (Exception ignored) {
            rating = 0.0;
        }

        String grade;

        // A positive rating is shown with one decimal, e.g. 7.456 becomes "7.5".
        if (rating > 0.0) {

            grade = String.format(
                    Locale.US,
                    "%.1f",
                    rating
            );

        } else {

            grade = gerarNotaAleatoriaEstavel(
                    movieName,
                    year
            );
        }

        synchronized (ratingCache) {

            ratingCache.put(
                    cacheKey,
                    grade
            );
        }

        return grade;
    }

    /**
     * Strips release tags so titles differing only in quality or language share one key, e.g.
     * "O.Poderoso.Chefão.1972.1080p.DUBLADO" becomes "O Poderoso Chefao"; on any exception the
     * trimmed raw name is returned.
     */
    private final String limparNomeTmdb(String raw) {

        try {

            String text = StringsKt.trim((CharSequence) raw).toString();

            text = Normalizer.normalize(
                    text,
                    Normalizer.Form.NFD
            );

            Pattern pattern = Pattern.compile(
                    "[\\p{InCombiningDiacriticalMarks}]"
            );

            text = pattern.matcher(text).replaceAll("");

            // Text in square brackets, such as quality or group tags, is dropped.
            text = Pattern.compile("\\[[^\\]]*]")
                    .matcher(text)
                    .replaceAll(" ");

            // Text in parentheses is dropped unless it begins with a year, which the next step
            // handles.
            text = Pattern.compile(
                            "\\((?!19\\d{2}|20\\d{2})[^)]*\\)"
                    )
                    .matcher(text)
                    .replaceAll(" ");

            // The year is removed from the name, with its parentheses when it stands alone in
            // them, because extrairAno adds it to the cache key separately.
            text = Pattern.compile(
                            "\\((19\\d{2}|20\\d{2})\\)|\\b(19\\d{2}|20\\d{2})\\b"
                    )
                    .matcher(text)
                    .replaceAll(" ");

            // Each tag list below matches whole words in any case, replacing each hit with a space
            // so neighbouring words stay apart.
            text = Pattern.compile(
                            "(?i)\\b(4k|8k|uhd|fhd|full\\s*hd|fullhd|hd|sd)\\b"
                    )
                    .matcher(text)
                    .replaceAll(" ");

            text = Pattern.compile(
                            "(?i)\\b(1080p|1080|720p|720|480p|480|2160p)\\b"
                    )
                    .matcher(text)
                    .replaceAll(" ");

            text = Pattern.compile(
                            "(?i)\\b(dublado|legendado|dual\\s*audio|dual|dub|leg)\\b"
                    )
                    .matcher(text)
                    .replaceAll(" ");

            text = Pattern.compile(
                            "(?i)\\b(pt-br|ptbr|br|latino)\\b"
                    )
                    .matcher(text)
                    .replaceAll(" ");

            text = Pattern.compile(
                            "(?i)\\b(x264|x265|h264|h265|hevc|aac|ac3|eac3)\\b"
                    )
                    .matcher(text)
                    .replaceAll(" ");

            text = Pattern.compile(
                            "(?i)\\b(repack|bluray|web-dl|webrip|brrip|dvdrip|hdrip)\\b"
                    )
                    .matcher(text)
                    .replaceAll(" ");

            // Dots, underscores and hyphens become spaces only after the tag patterns, so tags
            // such as "web-dl" and "pt-br" still match with their hyphen.
            text = Pattern.compile("[._\\-]+")
                    .matcher(text)
                    .replaceAll(" ");

            text = Pattern.compile("\\s+")
                    .matcher(text)
                    .replaceAll(" ");

            return StringsKt.trim((CharSequence) text).toString();

        } catch (Exception ignored) {
            return StringsKt.trim((CharSequence) raw).toString();
        }
    }

    /**
     * Lowercases, strips accents and turns every character outside a-z, 0-9 and space into a
     * space, e.g. "Amélie: O Filme" becomes "amelie o filme"; its output feeds only the hash, not
     * the cache key.
     */
    private final String normalizarTexto(String raw) {

        try {

            String text = raw.toLowerCase(
                    Locale.getDefault()
            );

            text = Normalizer.normalize(
                    text,
                    Normalizer.Form.NFD
            );

            Pattern pattern = Pattern.compile(
                    "[\\p{InCombiningDiacriticalMarks}]"
            );

            text = pattern.matcher(text).replaceAll("");

            text = Pattern.compile("[^a-z0-9 ]")
                    .matcher(text)
                    .replaceAll(" ");

            text = Pattern.compile("\\s+")
                    .matcher(text)
                    .replaceAll(" ");

            return StringsKt.trim((CharSequence) text).toString();

        } catch (Exception ignored) {
            return StringsKt.trim((CharSequence) raw.toLowerCase(Locale.getDefault())).toString();
        }
    }

    @Override
    public int getItemCount() {
        // Follows the list passed to the constructor, so changes to that list need the usual
        // RecyclerView notify calls.
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(VH h, int i) {
        MovieItem item = this.items.get(i);
        String movieName = StringsKt.trim((CharSequence) item.getNome()).toString();
        String posterUrl = StringsKt.trim((CharSequence) item.getLogo()).toString();

        // Cleared first so a recycled holder does not show the previous item's poster while the
        // new one loads.
        h.getImg().setImageDrawable(null);

        // Positions are 1-based, so index 0 shows rank 1.
        h.getTxtRank().setText(String.valueOf(i + 1));
        h.getTxtNome().setText(movieName);
        // Resets the selected state a recycled holder may keep from its last focus.
        h.getTxtNome().setSelected(false);
        // The grade is resolved on the cache executor, off the UI thread and behind no movie opening,
        // and the result is cached per title and year. The tag keeps a late grade off a holder
        // rebound to another item.
        h.getTxtStars().setText("");
        h.getTxtStars().setTag(item);
        cacheExecutor.execute(() -> {
            String nota = getNotaRapida(item, movieName);
            uiHandler.post(() -> {
                if (h.getTxtStars().getTag() == item) h.getTxtStars().setText(nota);
            });
        });

        carregarPoster(h, movieName, posterUrl);

        // Keeps cards focusable in touch mode too, so the focus listener and its scaling still
        // apply.
        h.itemView.setFocusable(true);
        h.itemView.setFocusableInTouchMode(true);

        h.itemView.setOnFocusChangeListener((v, hasFocus) -> onItemFocusChange(h, v, hasFocus));
        // The click handler captures this binding's item, so a rebound holder opens its new movie.
        h.itemView.setOnClickListener(v -> onItemClick(this, item, v));
    }

    static void onItemClick(Top10Adapter adapter, MovieItem item, View v) {
        adapter.abrirFilme(item);
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int i) {
        // attachToRoot is false because RecyclerView attaches the view itself; the parent is
        // passed only for layout parameters.
        View v = LayoutInflater.from(this.act).inflate(
                R.layout.item_top10,
                parent,
                false
        );
        return new VH(v);
    }
}
