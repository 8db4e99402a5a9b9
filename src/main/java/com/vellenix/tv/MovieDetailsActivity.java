/*
 * Shows one movie from the launching Intent's extras and fills the screen in stages. Title,
 * catalogue poster and favourite state appear at once. Two background threads then run, one for
 * TMDB meta and one for related catalogue movies, and both post their results to the main-thread
 * Handler. Meta passes through applyFetchedMeta and showDetails, both gated by metaToken.
 * openLocalPlayerClick finds a playable URL off the main thread, toggleFavoriteClick updates the
 * star through IPTVRepo, and openRelatedItemClick starts a fresh copy of this screen for another
 * movie.
 */
package com.vellenix.tv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import kotlin.jvm.internal.Ref;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Movie details screen: meta (cached, then fetched), related movies, "Assistir" and favourite.
 * Extras: title, logo, url, category, movie_id.
 */
public final class MovieDetailsActivity extends Activity {

    IPTVRepo repo;

    /**
     * Each of these is set through extra in onCreate, so each holds "" rather than null, and later
     * trim and isEmpty calls cannot hit null.
     */
    String movieTitle = "";
    String movieLogo = "";
    String movieUrl = "";
    String movieCategory = "";
    String movieId = "";

    ImageView imgPoster;
    TextView txtTitle;
    TextView txtOverview;
    Button btnAssistir;
    ImageButton btnFavorito;
    LinearLayout layoutRelacionados;

    /**
     * Bound to the main looper, because the worker threads hand their results here and views may
     * only be touched on the main thread.
     */
    final Handler ui = new Handler(Looper.getMainLooper());
    /** Each meta load takes a new token; a result for an older one is dropped. */
    int metaToken = 0;
    private static final String TMDB_KEY = "YOUR_TMDB_API_KEY";

    /**
     * One entry of the related-movies row.
     */
    public static final class RelatedItem {
        public final MovieItem movie;

        public RelatedItem(MovieItem movie) {
            this.movie = movie;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movie_details);

        repo = new IPTVRepo(this);

        movieTitle = extra("title");
        movieLogo = extra("logo");
        movieUrl = extra("url");
        movieCategory = extra("category");
        movieId = extra("movie_id");

        imgPoster = findViewById(R.id.imgMoviePoster);
        txtTitle = findViewById(R.id.txtMovieTitle);
        txtOverview = findViewById(R.id.txtMovieOverview);
        btnAssistir = findViewById(R.id.btnAssistir);
        btnFavorito = findViewById(R.id.btnFavoritoFilme);
        layoutRelacionados = findViewById(R.id.layoutRelacionados);

        txtTitle.setText(movieTitle);
        if (movieLogo.length() > 0) {
            try {
                Glide.with(this).load(movieLogo).into(imgPoster);
            } catch (Exception ignored) {
            }
        }

        boolean fav = false;
        try {
            // The favourite is looked up by movie URL, and a failing lookup leaves the star off.
            fav = repo.isFavorite("movie", movieUrl);
        } catch (Exception ignored) {
        }
        btnFavorito.setImageResource(fav ? android.R.drawable.btn_star_big_on : android.R.drawable.btn_star_big_off);

        btnAssistir.setOnClickListener(new MovieDetailsClickListener(this, 0));
        btnFavorito.setOnClickListener(new MovieDetailsClickListener(this, 1));
        btnAssistir.setOnFocusChangeListener(new FocusChangeListener(4));
        btnFavorito.setOnFocusChangeListener(new FocusChangeListener(4));
        // Focus starts on "Assistir", so the remote lands there first.
        btnAssistir.requestFocus();

        iniciarMetaRapido();
        carregarRelacionadosInteligente();
    }

    /**
     * The meta saved at an earlier visit shows at once; the TMDB lookup by title then refreshes it.
     */
    private void iniciarMetaRapido() {
        // The pre-increment gives this load a token of at least 1. Results posted with it apply
        // only while no newer load has begun.
        final int token = ++metaToken;
        final String title = movieTitle;
        new Thread(() -> {
            try {
                String cached = getSharedPreferences("movie_meta_cache", MODE_PRIVATE).getString(title, "");
                // A missing or unparsable cache entry is skipped silently, and the TMDB lookup
                // below runs in either case.
                if (cached != null && !cached.isEmpty()) ui.post(new MovieDetailsRunnable(token, this, new JSONObject(cached), 0));
            } catch (Exception ignored) {
            }
            JSONObject fetched = buscarMetaTmdb(title);
            if (fetched != null) ui.post(new MovieDetailsRunnable(token, this, fetched, 1));
        }).start();
    }

    /** The first TMDB search result for the title, or null. */
    private static JSONObject buscarMetaTmdb(String title) {
        try {
            // A blank title makes no request. A non-200 reply, a timeout (5 s each for connect and
            // read) or a parse error all yield null, and then no fetched meta is posted.
            if (title.trim().isEmpty()) return null;
            URL url = new URL("https://api.themoviedb.org/3/search/movie?api_key=" + TMDB_KEY
                    + "&language=pt-BR&query=" + URLEncoder.encode(title.trim(), "UTF-8"));
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            if (conn.getResponseCode() != 200) return null;
            String body = new String(conn.getInputStream().readAllBytes(), "UTF-8");
            JSONArray results = new JSONObject(body).optJSONArray("results");
            // Only the first hit is used, so a title shared by several films takes whichever one
            // TMDB lists first.
            return results != null && results.length() > 0 ? results.getJSONObject(0) : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /** Movies of the catalogue that share a word of the title (IPTVRepo.getRelatedMovies), this one left out. */
    private void carregarRelacionadosInteligente() {
        final String title = movieTitle;
        final String url = movieUrl;
        new Thread(() -> {
            ArrayList<RelatedItem> out = new ArrayList<>();
            try {
                // Candidates from getRelatedMovies(title, 12) that match this movie's URL or exact
                // name are dropped, so the row can hold fewer than that call returned.
                for (MovieItem m : repo.getRelatedMovies(title, 12)) {
                    if (m.getUrl().equals(url) || m.getNome().equals(title)) continue;
                    out.add(new RelatedItem(m));
                }
            } catch (Exception ignored) {
            }
            // The list is posted even when it is empty or when an exception stopped the loop
            // partway.
            ui.post(new MultiTaskRunnable(this, 1, out));
        }).start();
    }

    private String extra(String name) {
        String v = getIntent().getStringExtra(name);
        return v == null ? "" : v;
    }

    public static void applyFetchedMeta(int token, MovieDetailsActivity activity, JSONObject meta) {
        // A stale token or a finishing activity stops the call here, before any JSON is read.
        if (token != activity.metaToken || activity.isFinishing()) return;
        // A TMDB movie: the year and grade, then the overview; the poster by its path.
        String year = meta.optString("release_date", "");
        if (year.length() >= 4) year = year.substring(0, 4);
        double vote = meta.optDouble("vote_average", 0.0);
        // For example, release_date "2019-05-03" and vote_average 7.46 give "2019  •  ⭐ 7.5", then
        // a blank line and the overview. With no date and a zero vote, the text is the overview
        // alone.
        StringBuilder text = new StringBuilder(year);
        // Locale.US keeps a dot as the decimal separator whatever the device locale is.
        if (vote > 0) text.append(text.length() > 0 ? "  •  " : "").append(String.format(java.util.Locale.US, "⭐ %.1f", vote));
        String overview = meta.optString("overview", "").trim();
        if (!overview.isEmpty()) text.append(text.length() > 0 ? "\n\n" : "").append(overview);
        String posterPath = meta.optString("poster_path", "");
        // poster_path is relative, and the w500 base turns "/abc.jpg" into a full image URL. An
        // empty path passes "" on.
        showDetails(token, activity, text.toString(), posterPath.isEmpty() ? "" : "https://image.tmdb.org/t/p/w500" + posterPath);
    }

    public static void showDetails(int token, MovieDetailsActivity activity, String text, String posterUrl) {
        if (token != activity.metaToken || activity.isFinishing()) return;
        // Empty text leaves the overview already shown, so a sparse fetched result does not wipe
        // text from the cached one.
        if (!text.isEmpty()) activity.txtOverview.setText(text);
        // The catalogue's poster stays; TMDB's fills in only for a movie without one.
        if (activity.movieLogo.isEmpty() && !posterUrl.isEmpty()) {
            try {
                Glide.with(activity).load(posterUrl).into(activity.imgPoster);
            } catch (Exception ignored) {
            }
        }
    }

    public static void openRelatedItemClick(MovieDetailsActivity activity, RelatedItem item, View view) {
        MovieItem m = item.movie;
        // Carries all five extras that onCreate reads back through extra.
        Intent intent = new Intent(activity, MovieDetailsActivity.class);
        intent.putExtra("title", m.getNome());
        intent.putExtra("logo", m.getLogo());
        intent.putExtra("url", m.getUrl());
        intent.putExtra("category", m.getCategory());
        intent.putExtra("movie_id", m.getMovieId());
        activity.startActivity(intent);
    }

    public static void openLocalPlayerClick(MovieDetailsActivity activity, View view) {
        // The URL comes with the movie; without one the catalogue is searched by title, off the main thread.
        final Ref.ObjectRef<String> url = new Ref.ObjectRef<>();
        // Ref.ObjectRef lets the worker lambda replace the URL, which a captured local could not.
        // activity.movieUrl itself stays unchanged.
        url.element = activity.movieUrl;
        final String title = activity.movieTitle;
        final String logo = activity.movieLogo;
        new Thread(() -> {
            try {
                // Only a blank URL triggers the name search. If nothing matches, or the search
                // throws, the blank URL is still posted.
                if (url.element.trim().isEmpty()) {
                    MovieItem m = activity.repo.getMovieByNameLike(title);
                    if (m != null) url.element = m.getUrl();
                }
            } catch (Exception ignored) {
            }
            activity.ui.post(new MovieDetailsTask(activity, url, title, logo));
        }).start();
    }

    /**
     * The icon follows the value returned by the toggle, as in PlayerActivity.
     */
    public static void toggleFavoriteClick(MovieDetailsActivity activity, View view) {
        try {
            // Unlike the isFavorite check in onCreate, the toggle also stores title, logo and
            // category with the URL. A throwing toggle leaves the icon unchanged.
            boolean isFav = activity.repo.toggleFavorite("movie", activity.movieTitle, activity.movieLogo, activity.movieUrl, activity.movieCategory);
            activity.btnFavorito.setImageResource(isFav ? android.R.drawable.btn_star_big_on : android.R.drawable.btn_star_big_off);
        } catch (Exception ignored) {
        }
    }

    public static void onButtonFocusChange(View view, boolean hasFocus) {
        // Focus enlarges the view by 8% on both axes, and losing focus restores 1.0.
        view.setScaleX(hasFocus ? 1.08f : 1.0f);
        view.setScaleY(hasFocus ? 1.08f : 1.0f);
    }
}
