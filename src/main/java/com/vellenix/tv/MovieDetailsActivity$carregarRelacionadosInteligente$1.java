package com.vellenix.tv;

import java.util.ArrayList;

/**
 * UI step of MovieDetailsActivity's related-movies load.
 */
public final class MovieDetailsActivity$carregarRelacionadosInteligente$1 {

    private MovieDetailsActivity$carregarRelacionadosInteligente$1() {
    }

    public static void renderOnMain(MovieDetailsActivity activity, ArrayList items) {
        throw new UnsupportedOperationException("TODO");
    }
}
