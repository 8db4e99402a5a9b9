/*
 * Rebuilds the related-movies row on the main thread from the list gathered in the background. The
 * old cards are cleared, then one poster card per RelatedItem is inflated, filled and appended in
 * list order. Nothing is drawn once the activity is finishing, and an empty list leaves the row
 * blank.
 */
package com.vellenix.tv;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

/**
 * UI step of MovieDetailsActivity's related-movies load.
 */
public final class MovieDetailsActivity$carregarRelacionadosInteligente$1 {

    private MovieDetailsActivity$carregarRelacionadosInteligente$1() {
    }

    public static void renderOnMain(MovieDetailsActivity activity, ArrayList items) {
        if (activity.isFinishing()) return;
        activity.layoutRelacionados.removeAllViews();
        float density = activity.getResources().getDisplayMetrics().density;
        for (Object o : items) {
            MovieDetailsActivity.RelatedItem item = (MovieDetailsActivity.RelatedItem) o;
            View card = activity.getLayoutInflater().inflate(R.layout.item_movie_poster, activity.layoutRelacionados, false);
            // The width is a fixed 150 dp converted to pixels, so a density of 2.0 gives 300 px.
            card.setLayoutParams(new LinearLayout.LayoutParams((int) (150 * density), ViewGroup.LayoutParams.WRAP_CONTENT));
            ((TextView) card.findViewById(R.id.txtTitle)).setText(item.movie.getNome());
            card.findViewById(R.id.ratingPill).setVisibility(View.GONE);
            ImageView img = card.findViewById(R.id.imgPoster);
            try {
                // An empty logo loads null, and because placeholder and error are the same
                // drawable, the card shows tmdb_placeholder either way. A Glide exception is
                // swallowed so one bad card does not stop the rest.
                Glide.with(activity).load(item.movie.getLogo().isEmpty() ? null : item.movie.getLogo())
                        .placeholder(R.drawable.tmdb_placeholder).error(R.drawable.tmdb_placeholder).into(img);
            } catch (Exception ignored) {
            }
            card.setFocusable(true);
            card.setClickable(true);
            card.setOnClickListener(new MultiClickListener(activity, 0, item));
            card.setOnFocusChangeListener(new FocusChangeListener(4));
            activity.layoutRelacionados.addView(card);
        }
    }
}
