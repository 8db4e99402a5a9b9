/*
 * Starts the player activity on a movie's URL, title and logo, taking the activity from the
 * adapter; any exception while building or starting the intent is swallowed, so a failed launch
 * leaves the screen unchanged.
 */
package com.vellenix.tv;

import android.content.Intent;

/**
 * Main-thread step of ContinueWatchingAdapter.openMovieFromNode: opens the player on the resolved
 * movie.
 */
final class ContinueWatchingAdapter$openMovieFromNode$1 {

    private ContinueWatchingAdapter$openMovieFromNode$1() {}

    static void openMovie(ContinueWatchingAdapter adapter, String url, String title, String logo) {
        try {
            Intent intent = new Intent(adapter.getActivity(), PlayerActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("title", title);
            intent.putExtra("logo", logo);
            adapter.getActivity().startActivity(intent);
        } catch (Exception ignored) {
        }
    }
}
