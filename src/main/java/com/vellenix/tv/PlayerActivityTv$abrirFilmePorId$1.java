package com.vellenix.tv;

import android.content.Intent;

/**
 * Results of looking up a movie by id from the player.
 */
public final class PlayerActivityTv$abrirFilmePorId$1 {

    /**
     * Opens the movie's details screen with the extras it reads, then leaves the player, as
     * SeriesByIdLoader does for a series.
     */
    public static void openMovieDetails(PlayerActivityTv tv, MovieItem item, String id) {
        Intent i = new Intent(tv, MovieDetailsActivity.class);
        i.putExtra("title", item.getNome());
        i.putExtra("logo", item.getLogo());
        i.putExtra("url", item.getUrl());
        i.putExtra("category", item.getCategory());
        i.putExtra("movie_id", item.getMovieId().isEmpty() ? id : item.getMovieId());
        tv.startActivity(i);
        tv.finish();
    }

    public static void onMovieNotFound(PlayerActivityTv tv) {
        tv.toast("Filme não encontrado");
    }
}
