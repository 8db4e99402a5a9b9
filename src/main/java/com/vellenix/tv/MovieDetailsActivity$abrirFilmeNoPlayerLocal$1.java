package com.vellenix.tv;

import android.content.Intent;

import kotlin.jvm.internal.Ref;

/**
 * UI step of MovieDetailsActivity's "Assistir": starts PlayerActivity with the URL found in the
 * background. A blank URL opens nothing.
 */
public final class MovieDetailsActivity$abrirFilmeNoPlayerLocal$1 {

    private MovieDetailsActivity$abrirFilmeNoPlayerLocal$1() {
    }

    public static void openPlayer(MovieDetailsActivity activity, Ref.ObjectRef urlRef, String title, String logo) {
        String url = urlRef.element == null ? "" : urlRef.element.toString().trim();
        if (url.isEmpty()) return;
        try {
            Intent intent = new Intent(activity, PlayerActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("title", title);
            intent.putExtra("logo", logo);
            activity.startActivity(intent);
        } catch (Exception ignored) {
        }
    }
}
