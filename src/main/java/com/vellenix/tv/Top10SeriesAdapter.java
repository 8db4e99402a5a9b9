/*
 * Binds a ranked list of series rows in a RecyclerView, each showing its position plus one as
 * rank, the trimmed name, a rounded poster and a star rating. Posters load through Glide, from a
 * PosterDiskCache file when one over 1024 bytes exists and otherwise from the item's logo URL.
 * Ratings are built on the static single-thread cacheExecutor: the name is cleaned, a year is
 * pulled out and TMDB's TV search is queried. The best-scored result's vote is used, or else a
 * stable hash value; the text is stored in the static ratingCache and posted to the main thread.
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
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;
import java.io.File;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.Normalizer;
import java.util.Arrays;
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
import org.json.JSONArray;
import org.json.JSONObject;

public final class Top10SeriesAdapter
        extends RecyclerView.Adapter<Top10SeriesAdapter.VH> {

    /**
     * Sent as the api_key parameter of every TV search request built in buscarNotaSeriePorNome.
     */
    private static final String API_KEY =
            "YOUR_TMDB_API_KEY";

    public static final Companion Companion = new Companion();

    /**
     * Context for Glide, the inflater, PosterDiskCache and starting details screens;
     * package-visible so the poster listener can use it.
     */
    final Activity act;
    private final List<SeriesItem> items;
    /**
     * Poster corner radius in pixels: 10 times display density, truncated. For example, density
     * 1.5 gives 15 and density 2.625 gives 26.
     */
    private final int roundPx;
    /**
     * Main-thread handler that carries each rating from the executor back to its TextView.
     */
    private final Handler uiHandler;

    /**
     * One thread for all adapter instances, so poster disk writes and rating lookups run one at a
     * time and off the caller's thread.
     */
    static final ExecutorService cacheExecutor =
            Executors.newSingleThreadExecutor();

    /**
     * Shared by all adapter instances and locked for each get and put. Keys are
     * "series_rating|cleaned name|year" and values the full star text; nothing in this class
     * removes entries.
     */
    private static final HashMap<String, String> ratingCache =
            new HashMap<>();

    /**
     * Caches the four row views found once in the inflated item_top10 layout, so binds do no
     * lookups.
     */
    public static final class VH
            extends RecyclerView.ViewHolder {

        private final ImageView img;
        private final TextView txtRank;
        private final TextView txtNome;
        private final TextView txtStars;

        public VH(View v) {
            super(v);
            this.img = v.findViewById(R.id.imgPosterTop);
            this.txtRank = v.findViewById(R.id.txtRankTop);
            this.txtNome = v.findViewById(R.id.txtNomeTop);
            this.txtStars = v.findViewById(R.id.txtStarsTop);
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


    public Top10SeriesAdapter(
            Activity act,
            List<SeriesItem> items
    ) {
        this.act = act;
        // The list is kept as passed in, not copied, so changes to it must be followed by a
        // RecyclerView notify call to reach the screen.
        this.items = items;

        this.roundPx =
                (int) (
                        10.0f *
                                act.getResources()
                                        .getDisplayMetrics()
                                        .density
                );

        this.uiHandler =
                new Handler(
                        Looper.getMainLooper()
                );
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }


    @Override
    public void onBindViewHolder(
            Top10SeriesAdapter.VH h,
            int i
    ) {
        SeriesItem item =
                items.get(i);

        String nome =
                StringsKt.trim(
                        item.getNome()
                ).toString();

        String urlPoster =
                StringsKt.trim(
                        item.getLogo()
                ).toString();

        // Holders are recycled, so every field is reset first: the old image is cleared, rank is
        // set to position plus one (position 0 shows 1), and the name's selected state stays off
        // until the row takes focus.
        h.getImg().setImageDrawable(null);
        h.getTxtRank().setText(String.valueOf(i + 1));
        h.getTxtNome().setText(nome);
        h.getTxtNome().setSelected(false);
        // Rating text is produced on the cache executor, off the UI thread. On a cache miss this
        // includes the search request and its fallback. The tag keeps a late rating off a holder
        // rebound to another item.
        h.getTxtStars().setText("");
        h.getTxtStars().setTag(item);
        // A task is queued on every bind, even when the rating is cached. The single thread runs
        // these tasks in order, so a row's rating can wait behind network searches for rows bound
        // earlier.
        cacheExecutor.execute(() -> {
            String nota =
                    getNotaRapida(
                            item,
                            nome
                    );
            uiHandler.post(() -> {
                if (h.getTxtStars().getTag() == item) h.getTxtStars().setText(nota);
            });
        });

        carregarPoster(
                h,
                nome,
                urlPoster
        );

        // Rows take focus in touch mode as well as by D-pad. New focus and click listeners are set
        // on each bind, replacing those of the row's previous item.
        h.itemView.setFocusable(true);
        h.itemView.setFocusableInTouchMode(true);

        h.itemView.setOnFocusChangeListener(
                new FocusChangeDispatcher(2, h)
        );

        h.itemView.setOnClickListener(
                new MultiClickListener(this, 13, item)
        );
    }

    @Override
    public Top10SeriesAdapter.VH onCreateViewHolder(
            ViewGroup parent,
            int viewType
    ) {
        View v =
                LayoutInflater
                        .from(act)
                        .inflate(
                                R.layout.item_top10,
                                parent,
                                false
                        );

        return new VH(v);
    }

    /**
     * Focus sets the name's selected state and scales the row to 102.5% over 90 ms; losing focus
     * undoes both. Any exception is caught and ignored.
     */
    private static final void applyFocusState(VH $h, View view, boolean z) {
        try {
            $h.getTxtNome().setSelected(z);
            view.animate().scaleX(z ? 1.025f : 1.0f).scaleY(z ? 1.025f : 1.0f).setDuration(90).start();
        } catch (Exception unused) {
        }
    }

    /**
     * Puts the name under both "serie" and "title", the logo under both "poster" and "logo", and
     * the category, then starts SeriesDetailsActivity. The view is not read, and an exception from
     * starting the activity leaves the click with no effect.
     */
    private static final void openSeriesDetails(Top10SeriesAdapter this$0, SeriesItem $item, View view) {
        try {
            Intent intent = new Intent(this$0.act, SeriesDetailsActivity.class);
            intent.putExtra("serie", $item.getNome());
            intent.putExtra("title", $item.getNome());
            intent.putExtra("poster", $item.getLogo());
            intent.putExtra("logo", $item.getLogo());
            intent.putExtra("category", $item.getCategory());
            this$0.act.startActivity(intent);
        } catch (Exception unused) {
        }
    }

    private final void carregarPoster(
            Top10SeriesAdapter.VH holder,
            String nome,
            String urlPoster
    ) {
        // DiskCacheStrategy.ALL keeps both the fetched data and the rounded result in Glide's
        // cache; dontAnimate shows the image without a crossfade.
        BaseRequestOptions<?> requestOptionsRounded = ((RequestOptions) ((RequestOptions) new RequestOptions().transform(new RoundedCorners(this.roundPx))).dontAnimate()).diskCacheStrategy(DiskCacheStrategy.ALL);

        final RequestOptions requestOptions =
                (RequestOptions) requestOptionsRounded;

        // The key depends only on the trimmed name, so rows whose names match share one poster
        // file; the listener saves under this same key.
        String cacheKey = "series|" + nome;

        File cacheFile = null;

        // An exception here is treated the same as having no cached file.
        try {
            cacheFile =
                    PosterDiskCache.INSTANCE
                            .getCacheFile(
                                    act,
                                    cacheKey
                            );
        } catch (Exception ignored) {
        }

        // A file of 1024 bytes or less is not used. The URL is loaded instead and, on success,
        // saved again under the same key.
        Object source = null;

        // Prefer a poster already cached on disk, otherwise the remote URL
        if (
            cacheFile != null &&
                    cacheFile.exists() &&
                    cacheFile.length() > 1024L
        ) {
            source = cacheFile;

        } else if (!StringsKt.isBlank(urlPoster)) {
            source = urlPoster;
        }

        // Without a usable file or URL, the image is cleared and no request or listener is
        // created, so nothing is saved.
        if (source == null) {
            holder.getImg().setImageDrawable(null);
            return;
        }

        Glide
                .with(act)
                .as(Drawable.class)
                .load(source)
                .apply(requestOptions)
                .listener(new Top10SeriesAdapter$carregarPoster$1(source, urlPoster, this, requestOptions, holder, cacheKey))
                .into(holder.getImg());
    }

    /**
     * Runs only inside the executor task. The key uses the cleaned name plus a year taken from the
     * raw name before cleaning strips it, so "Dark (2017) [HD]" gives "series_rating|Dark|2017". A
     * non-blank cache hit returns at once. Otherwise a TMDB vote above 0 is formatted, so 7.86
     * becomes "★ 7.9", while a zero vote or an exception uses the stable hash value. Fallbacks are
     * cached too, so that key is not searched again.
     */
    private final String getNotaRapida(SeriesItem item, String nome) {
        String limpo = limparNomeTmdb(nome);
        Integer ano = extrairAno(nome);
        String cacheKey = "series_rating|" + limpo + "|" + (ano == null ? "" : ano);
        String it;
        synchronized (ratingCache) {
            it = ratingCache.get(cacheKey);
        }
        if (it != null && !StringsKt.isBlank(it)) {
            return it;
        }
        String nota;
        try {
            double buscarNotaSeriePorNome = buscarNotaSeriePorNome(limpo, ano);
            if (buscarNotaSeriePorNome > 0.0d) {
                nota = "★ ".concat(String.format(Locale.US, "%.1f", Arrays.copyOf(new Object[]{Double.valueOf(buscarNotaSeriePorNome)}, 1)));
            } else {
                nota = "★ " + gerarNotaAleatoriaEstavel(nome, ano);
            }
        } catch (Exception e) {
            nota = "★ " + gerarNotaAleatoriaEstavel(nome, ano);
        }
        synchronized (ratingCache) {
            ratingCache.put(cacheKey, nota);
        }
        return nota;
    }

    /**
     * Blocking HTTP GET through readBytes on the calling thread. The name is URL-encoded as UTF-8,
     * results are requested in pt-BR, and a known year adds first_air_date_year to narrow them. A
     * blank name, a response without a results array, or any exception returns 0, which
     * getNotaRapida treats as no rating.
     */
    private final double buscarNotaSeriePorNome(String nome, Integer ano) {
        try {
            if (StringsKt.isBlank(nome)) {
                return 0;
            }
            String query = URLEncoder.encode(nome, "UTF-8");
            StringBuilder sb = new StringBuilder("https://api.themoviedb.org/3/search/tv?api_key=" + API_KEY + "&language=pt-BR&query=");
            sb.append(query);
            if (ano != null) {
                sb.append("&first_air_date_year=").append(ano.intValue());
            }
            String urlText = sb.toString();
            URL url = new URL(urlText);
            Charset charset = Charsets.UTF_8;
            byte[] body = TextStreamsKt.readBytes(url);
            JSONArray results = new JSONObject(new String(body, charset)).optJSONArray("results");
            if (results == null) {
                return 0;
            }
            return escolherMelhorResultado(results, nome, ano);
        } catch (Exception e) {
        }
        return 0.0d;
    }

    // Scores each search result by title and year match and returns the vote of the best one
    private final double escolherMelhorResultado(JSONArray results, String nome, Integer ano) {
        try {
            String nomeBase = normalizarTexto(nome);
            // Starting at -999999 normally makes the first non-null result the initial pick. With
            // no usable results, the method returns 0.
            int melhorScore = -999999;
            double melhorNota = 0.0d;
            int length = results.length();
            for (int i = 0; i < length; i++) {
                JSONObject result = results.optJSONObject(i);
                if (result != null) {
                    String nomeTmdb = StringsKt.trim(result.optString("name", "")).toString();
                    String originalTmdb = StringsKt.trim(result.optString("original_name", "")).toString();
                    String dataPrimeiroEp = StringsKt.trim(result.optString("first_air_date", "")).toString();
                    double voteAverage = result.optDouble("vote_average", 0.0);
                    String normNome = normalizarTexto(nomeTmdb);
                    String normOriginal = normalizarTexto(originalTmdb);
                    // Worked example: search "dark" with year 2017, and a result named "Dark",
                    // originally "Dark", first aired 2017-12-01, vote 8.4. It scores 100 + 90 for
                    // exact matches, 35 + 25 for containment, 40 for the year, plus (int) 16.8 =
                    // 16, for a total of 306.
                    int score = 0 + (Objects.equals(normNome, nomeBase) ? 100 : 0) + (Objects.equals(normOriginal, nomeBase) ? 90 : 0);
                    if (StringsKt.contains(normNome, nomeBase, false) || StringsKt.contains(nomeBase, normNome, false)) {
                        score += 35;
                    }
                    if (StringsKt.contains(normOriginal, nomeBase, false) || StringsKt.contains(nomeBase, normOriginal, false)) {
                        score += 25;
                    }
                    Integer anoTmdb = extrairAnoDeData(dataPrimeiroEp);
                    if (ano != null && Objects.equals(anoTmdb, ano)) {
                        score += 40;
                    }
                    int score2 = score + ((int) (2 * voteAverage));
                    // Strict comparison keeps the earlier result on a tie, so TMDB's result order
                    // decides ties.
                    if (score2 > melhorScore) {
                        melhorScore = score2;
                        melhorNota = voteAverage;
                    }
                }
            }
            return melhorNota;
        } catch (Exception e) {
            return 0.0d;
        }
    }

    /**
     * Returns the first standalone number from 1900 to 2099 in the name, such as 2017 from "Dark
     * (2017)". With none it returns null, and the search then runs without a year filter.
     */
    private final Integer extrairAno(String texto) {
        try {
            Pattern pattern = Pattern.compile("\\b(19\\d{2}|20\\d{2})\\b");
            Matcher matcher = pattern.matcher(texto);
            Matcher match = matcher.find(0) ? matcher : null;
            if (match != null) {
                String group = match.group();
                return StringsKt.toIntOrNull(group);
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Takes the leading four characters of a date such as "2017-12-01". A shorter or non-numeric
     * start gives null, which never earns the year bonus.
     */
    private final Integer extrairAnoDeData(String data) {
        try {
            if (data.length() >= 4) {
                String substring = data.substring(0, 4);
                return StringsKt.toIntOrNull(substring);
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    private final String gerarNotaAleatoriaEstavel(String serie, Integer ano) {
        try {
            StringBuilder sb = new StringBuilder();
            // The key is the normalized cleaned name plus the year, or 0, so "Dark (2017)" and
            // "dark 2017" give the same value.
            sb.append(normalizarTexto(limparNomeTmdb(serie))).append("|").append(ano != null ? ano.intValue() : 0);
            String key = sb.toString();
            // Same title and year always give the same value between 7.1 and 9.0
            double base = (((double) (Math.abs(key.hashCode()) % 20)) / 10.0d) + 7.1d;
            // Math.abs of Integer.MIN_VALUE stays negative, giving remainder -8 and a base of 6.3,
            // which coerceIn raises to 7.1. In other cases a remainder of 13, for instance, gives
            // 8.4.
            return String.format(Locale.US, "%.1f", Arrays.copyOf(new Object[]{Double.valueOf(RangesKt.coerceIn(base, 7.1d, 9.0d))}, 1));
        } catch (Exception e) {
            return "7.9";
        }
    }

    /**
     * Strips accents, bracketed tags, parenthesized notes, years, and quality, resolution, audio,
     * language, codec and release tokens, so the name can match a TMDB title; "Dark (2017) [HD]"
     * becomes "Dark". Any exception returns the name only trimmed.
     */
    static String limparNomeTmdb(String nome) {
        try {
            String normalize = Normalizer.normalize(StringsKt.trim(nome).toString(), Normalizer.Form.NFD);
            String withoutAccents = Pattern.compile("[\\p{InCombiningDiacriticalMarks}]").matcher(normalize).replaceAll("");
            String withoutBrackets = Pattern.compile("\\[[^\\]]*]").matcher(withoutAccents).replaceAll(" ");
            // Parentheses that start with a year are kept here; the next step removes the year
            // inside them, with the parentheses when the year stands alone in them.
            String withoutParens = Pattern.compile("\\((?!19\\d{2}|20\\d{2})[^)]*\\)").matcher(withoutBrackets).replaceAll(" ");
            String withoutYears = Pattern.compile("\\((19\\d{2}|20\\d{2})\\)|\\b(19\\d{2}|20\\d{2})\\b").matcher(withoutParens).replaceAll(" ");
            String withoutQuality = Pattern.compile("(?i)\\b(4k|8k|uhd|fhd|full\\s*hd|fullhd|hd|sd)\\b").matcher(withoutYears).replaceAll(" ");
            String withoutResolution = Pattern.compile("(?i)\\b(1080p|1080|720p|720|480p|480|2160p)\\b").matcher(withoutQuality).replaceAll(" ");
            String withoutAudio = Pattern.compile("(?i)\\b(dublado|legendado|dual\\s*audio|dual|dub|leg)\\b").matcher(withoutResolution).replaceAll(" ");
            String withoutLanguage = Pattern.compile("(?i)\\b(pt-br|ptbr|br|latino)\\b").matcher(withoutAudio).replaceAll(" ");
            String withoutCodecs = Pattern.compile("(?i)\\b(x264|x265|h264|h265|hevc|aac|ac3|eac3)\\b").matcher(withoutLanguage).replaceAll(" ");
            String withoutRelease = Pattern.compile("(?i)\\b(repack|bluray|web-dl|webrip|brrip|dvdrip|hdrip)\\b").matcher(withoutCodecs).replaceAll(" ");
            // Separators become spaces only after the token patterns run, so hyphenated tokens
            // such as web-dl and pt-br are still whole when matched.
            String withSpaces = Pattern.compile("[._\\-]+").matcher(withoutRelease).replaceAll(" ");
            String collapsed = Pattern.compile("\\s+").matcher(withSpaces).replaceAll(" ");
            return StringsKt.trim(collapsed).toString();
        } catch (Exception e) {
            return StringsKt.trim(nome).toString();
        }
    }

    /**
     * Gives the form used to compare titles and build the fallback key. It lowercases in the
     * default locale, removes accents, turns anything outside a-z, 0-9 and space into a space, and
     * collapses spaces, so "Café: O Filme" becomes "cafe o filme". On exception, only lowercase
     * and trim apply.
     */
    private final String normalizarTexto(String texto) {
        try {
            Locale locale = Locale.getDefault();
            String lowerCase = texto.toLowerCase(locale);
            String decomposed = Normalizer.normalize(lowerCase, Normalizer.Form.NFD);
            String withoutAccents = Pattern.compile("[\\p{InCombiningDiacriticalMarks}]").matcher(decomposed).replaceAll("");
            String alphanumeric = Pattern.compile("[^a-z0-9 ]").matcher(withoutAccents).replaceAll(" ");
            String collapsed = Pattern.compile("\\s+").matcher(alphanumeric).replaceAll(" ");
            return StringsKt.trim(collapsed).toString();
        } catch (Exception e) {
            Locale locale = Locale.getDefault();
            String lowerCase = texto.toLowerCase(locale);
            return StringsKt.trim(lowerCase).toString();
        }
    }

    public static final class Companion {

        private Companion() {
        }
    }

    public static void forwardFocusChange(VH vh, View view, boolean z) {
        applyFocusState(vh, view, z);
    }

    /**
     * Static entry to the private openSeriesDetails; the view is passed through but not read.
     */
    public static void forwardItemClick(Top10SeriesAdapter adapter, SeriesItem item, View view) {
        openSeriesDetails(adapter, item, view);
    }
}
