package com.vellenix.tv;

/**
 * Results of looking up a movie by id from the player.
 */
public final class PlayerActivityTv$abrirFilmePorId$1 {

    public static void openMovieDetails(PlayerActivityTv tv, MovieItem item, String id) {
        throw new UnsupportedOperationException("TODO");
    }

    public static void onMovieNotFound(PlayerActivityTv tv) {
        throw new UnsupportedOperationException("TODO");
    }
}
