package com.vellenix.tv;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import org.json.JSONObject;

/**
 * Movie details screen: meta (cached, then fetched), related movies, "Assistir" and favourite.
 * Extras: title, logo, url, category, movie_id.
 */
public final class MovieDetailsActivity extends Activity {

    IPTVRepo repo;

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
            fav = repo.isFavorite("movie", movieUrl);
        } catch (Exception ignored) {
        }
        btnFavorito.setImageResource(fav ? android.R.drawable.btn_star_big_on : android.R.drawable.btn_star_big_off);

        btnAssistir.setOnClickListener(new MovieDetailsClickListener(this, 0));
        btnFavorito.setOnClickListener(new MovieDetailsClickListener(this, 1));
    }

    private String extra(String name) {
        String v = getIntent().getStringExtra(name);
        return v == null ? "" : v;
    }

    public static void applyFetchedMeta(int token, MovieDetailsActivity activity, JSONObject meta) {
        throw new UnsupportedOperationException("TODO");
    }

    public static void showDetails(int token, MovieDetailsActivity activity, String first, String second) {
        throw new UnsupportedOperationException("TODO");
    }

    public static void openRelatedItemClick(MovieDetailsActivity activity, RelatedItem item, View view) {
        throw new UnsupportedOperationException("TODO");
    }

    public static void openLocalPlayerClick(MovieDetailsActivity activity, View view) {
        throw new UnsupportedOperationException("TODO");
    }

    /**
     * The icon follows the value returned by the toggle, as in PlayerActivity.
     */
    public static void toggleFavoriteClick(MovieDetailsActivity activity, View view) {
        try {
            boolean isFav = activity.repo.toggleFavorite("movie", activity.movieTitle, activity.movieLogo, activity.movieUrl, activity.movieCategory);
            activity.btnFavorito.setImageResource(isFav ? android.R.drawable.btn_star_big_on : android.R.drawable.btn_star_big_off);
        } catch (Exception ignored) {
        }
    }

    public static void onButtonFocusChange(View view, boolean hasFocus) {
        throw new UnsupportedOperationException("TODO");
    }
}
