/*
 * Keeps three Home screen rows in process-wide memory: top-10 movies, top-10 series and a list of
 * sport games. Each row keeps a list, the time it was stored and whether a non-empty list has ever
 * been stored. The put methods copy and cap the list and stamp the time, and the hasFresh checks
 * accept a row only when it is non-empty and at most 10 minutes old. Raw setters write single
 * fields with no copying, capping or timestamping. The static volatile fields are shared by every
 * use of INSTANCE, but a row's three fields are updated by separate writes.
 */
package com.vellenix.tv;

import java.util.ArrayList;
import java.util.List;

public final class HomeMemoryCache {

    // -------------------- CONSTANTES --------------------
    private static final long MEM_TTL_TOP10_MOVIES_MS = 10L * 60L * 1000L;
    private static final long MEM_TTL_TOP10_SERIES_MS = 10L * 60L * 1000L;
    private static final long MEM_TTL_JOGOS_PREMIUM2_MS = 10L * 60L * 1000L;

    // -------------------- ESTADOS --------------------
    private static volatile List<MovieItem> top10Movies;
    private static volatile List<SeriesItem> top10Series;
    private static volatile List<SportGameItem> jogosPremium2;

    private static volatile long top10MoviesAt;
    private static volatile long top10SeriesAt;
    private static volatile long jogosPremium2At;

    /**
     * Set only by put or the raw setters and reset only by clear; clearExpired leaves these flags
     * alone, so one can stay true after its list has expired.
     */
    private static volatile boolean top10MoviesLoadedOnce;
    private static volatile boolean top10SeriesLoadedOnce;
    private static volatile boolean jogosPremium2LoadedOnce;

    public static final HomeMemoryCache INSTANCE = new HomeMemoryCache();

    private HomeMemoryCache() {}

    // -------------------- TEMPO --------------------
    private final long now() {
        return System.currentTimeMillis();
    }

    private final boolean isFresh(long atMs, long ttl) {
        // A zero or negative time means nothing is stored. Example with ttl 600,000: stored
        // 300,000 ms ago is fresh, 600,001 ms ago is not, and a time in the future gives a
        // negative age and counts as stale.
        if (atMs <= 0L) return false;
        long age = now() - atMs;
        return age >= 0L && age <= ttl;
    }

    // -------------------- LIMPAR --------------------
    public final void clear() {
        top10Movies = null;
        top10Series = null;
        jogosPremium2 = null;

        top10MoviesAt = 0L;
        top10SeriesAt = 0L;
        jogosPremium2At = 0L;

        top10MoviesLoadedOnce = false;
        top10SeriesLoadedOnce = false;
        jogosPremium2LoadedOnce = false;
    }

    /**
     * Drops expired rows and their times but keeps the loaded-once flags; an empty list stored by
     * put is dropped too, because it never counts as fresh.
     */
    public final void clearExpired() {
        if (!hasFreshTop10Movies()) { top10Movies = null; top10MoviesAt = 0L; }
        if (!hasFreshTop10Series()) { top10Series = null; top10SeriesAt = 0L; }
        if (!hasFreshJogosPremium2()) { jogosPremium2 = null; jogosPremium2At = 0L; }
    }

    public final List<SportGameItem> getJogosPremium2() { return jogosPremium2; }
    public final long getJogosPremium2At() { return jogosPremium2At; }
    public final boolean getJogosPremium2LoadedOnce() { return jogosPremium2LoadedOnce; }

    public final List<MovieItem> getTop10Movies() { return top10Movies; }
    public final long getTop10MoviesAt() { return top10MoviesAt; }
    public final boolean getTop10MoviesLoadedOnce() { return top10MoviesLoadedOnce; }

    public final List<SeriesItem> getTop10Series() { return top10Series; }
    public final long getTop10SeriesAt() { return top10SeriesAt; }
    public final boolean getTop10SeriesLoadedOnce() { return top10SeriesLoadedOnce; }

    // -------------------- CHECAGENS --------------------
    public final boolean hasAnyWarmData() {
        // True as soon as any single row is fresh.
        return hasFreshTop10Movies() || hasFreshTop10Series() || hasFreshJogosPremium2();
    }

    public final boolean hasFreshJogosPremium2() {
        // Reads the volatile field once into a local so the null check and isEmpty see the same
        // list.
        List<SportGameItem> current = jogosPremium2;
        return current != null && !current.isEmpty() && isFresh(jogosPremium2At, MEM_TTL_JOGOS_PREMIUM2_MS);
    }

    public final boolean hasFreshTop10Movies() {
        List<MovieItem> current = top10Movies;
        return current != null && !current.isEmpty() && isFresh(top10MoviesAt, MEM_TTL_TOP10_MOVIES_MS);
    }

    public final boolean hasFreshTop10Series() {
        List<SeriesItem> current = top10Series;
        return current != null && !current.isEmpty() && isFresh(top10SeriesAt, MEM_TTL_TOP10_SERIES_MS);
    }

    // -------------------- SETTERS --------------------
    public final void putJogosPremium2(List<SportGameItem> values) {
        // Stores a copy of at most 18 items; null clears the row. An empty list is kept as an
        // empty copy with time 0 and loaded-once false. Example: 25 games stored become the first
        // 18, stamped with the current time.
        jogosPremium2 = values != null ? take(values, 18) : null;
        jogosPremium2At = (values != null && !values.isEmpty()) ? now() : 0L;
        jogosPremium2LoadedOnce = values != null && !values.isEmpty();
    }

    public final void putTop10Movies(List<MovieItem> values) {
        // Same rules as putJogosPremium2, with a cap of 10.
        top10Movies = values != null ? take(values, 10) : null;
        top10MoviesAt = (values != null && !values.isEmpty()) ? now() : 0L;
        top10MoviesLoadedOnce = values != null && !values.isEmpty();
    }

    public final void putTop10Series(List<SeriesItem> values) {
        top10Series = values != null ? take(values, 10) : null;
        top10SeriesAt = (values != null && !values.isEmpty()) ? now() : 0L;
        top10SeriesLoadedOnce = values != null && !values.isEmpty();
    }

    /**
     * Raw setters store the list as given, without copying or capping; the time and loaded flag
     * change only through their own setters.
     */
    public final void setJogosPremium2(List<SportGameItem> value) { jogosPremium2 = value; }
    public final void setJogosPremium2At(long value) { jogosPremium2At = value; }
    public final void setJogosPremium2LoadedOnce(boolean value) { jogosPremium2LoadedOnce = value; }

    public final void setTop10Movies(List<MovieItem> value) { top10Movies = value; }
    public final void setTop10MoviesAt(long value) { top10MoviesAt = value; }
    public final void setTop10MoviesLoadedOnce(boolean value) { top10MoviesLoadedOnce = value; }

    public final void setTop10Series(List<SeriesItem> value) { top10Series = value; }
    public final void setTop10SeriesAt(long value) { top10SeriesAt = value; }
    public final void setTop10SeriesLoadedOnce(boolean value) { top10SeriesLoadedOnce = value; }

    /**
     * Shrinks the rows to 6, 6 and 8 items by copying and keeps each row's time and loaded flag,
     * so a trimmed row still counts as fresh. Example: 10 cached movies become the first 6.
     */
    public final void trimForLowRam() {
        List<MovieItem> movies = top10Movies;
        top10Movies = movies != null ? take(movies, 6) : null;
        List<SeriesItem> series = top10Series;
        top10Series = series != null ? take(series, 6) : null;
        List<SportGameItem> jogos = jogosPremium2;
        jogosPremium2 = jogos != null ? take(jogos, 8) : null;
    }

    // -------------------- UTILITÁRIO --------------------
    // Copia no máximo os primeiros 'count' itens da lista
    private static <T> List<T> take(List<T> list, int count) {
        // Wrapping subList in a new ArrayList gives an independent copy, so later changes to the
        // caller's list do not reach the cache; a count above the size keeps the whole list.
        return new ArrayList<>(list.subList(0, Math.min(count, list.size())));
    }
}
