package com.vellenix.tv;

public final class TMDBTrending {
    public static final TMDBTrending INSTANCE;
    static final String BASE_URL;
    static final W1.t_2 client;

    static {
        com.vellenix.tv.TMDBTrending settings = new TMDBTrending();
        INSTANCE = settings;
        // BASE_URL is read once at class load, so later changes to BaseUrl do not reach this
        // class.
        BASE_URL = BaseUrl.INSTANCE.getBASE();
        client = new W1.t_2();
    }

    private TMDBTrending() {
    }

    public final void loadTrendingMovies(P1.b_2 callback) {
        Q1.b_2.e(callback, "cb");
        // The request and parsing happen in TrendingMoviesLoader, which answers through callback.
        e2.l_2.r(false, false, 0, new TrendingMoviesLoader(callback), 31);
    }
}
