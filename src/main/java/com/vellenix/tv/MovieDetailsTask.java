/*
 * Runnable holding four untyped arguments plus an index, with eight branches that each cast them
 * to different types and call a handler. Three constructors set the index themselves (2 for
 * MovieDetailsActivity with an ObjectRef, 4 for PlayerActivityTv with a List and IntRef, 5 for a
 * String-led PlayerActivityTv call); the Object constructor takes it from the caller for the rest.
 * Each constructor lists its parameters in the order its branch passes them on, so arguments reach
 * the handler in constructor order, whatever the field names say.
 */
package com.vellenix.tv;

import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import kotlin.jvm.internal.Ref.IntRef;
import kotlin.jvm.internal.Ref.ObjectRef;

public final class MovieDetailsTask implements Runnable {
    public final int caseIndex;
    public final Object firstArg;
    public final Object secondArg;
    public final Object thirdArg;
    public final Object fourthArg;

    public MovieDetailsTask(MovieDetailsActivity firstArg, ObjectRef secondArg, String thirdArg, String fourthArg) {
        this.caseIndex = 2;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
        this.thirdArg = thirdArg;
        this.fourthArg = fourthArg;
    }

    @Override
    public final void run() {
        // The Object constructor stores its parameters as first, third, fourth, second, and
        // branches 0, 1, 3, 6 and 7 read them back in that order: new MovieDetailsTask(a, b, c, d,
        // 0) calls applySavedProfile(a, b, c, d).
        switch (this.caseIndex) {
            case 0: {
                ConfigActivity$salvarPerfilNoServidor$1.applySavedProfile((ConfigActivity) this.firstArg, (String) this.thirdArg, (String) this.fourthArg, (String) this.secondArg);
                return;
            }
            case 1: {
                ContinueWatchingAdapter$openMovieFromNode$1.openMovie((ContinueWatchingAdapter) this.firstArg, (String) this.thirdArg, (String) this.fourthArg, (String) this.secondArg);
                return;
            }
            case 2: {
                MovieDetailsActivity$abrirFilmeNoPlayerLocal$1.openPlayer((MovieDetailsActivity) this.firstArg, (ObjectRef) this.secondArg, (String) this.thirdArg, (String) this.fourthArg);
                return;
            }
            case 3: {
                MeusAgendamentosLoader.Companion.showItems((TextView) this.firstArg, (ObjectRef) this.thirdArg, (MeusAgendamentosAdapter) this.fourthArg, (ListView) this.secondArg);
                return;
            }
            case 4: {
                // The IntRef's element is read when the task runs, not when it is built, so a
                // change to that ref made in between is what the handler receives.
                PlayerActivityTvPlaylistLoader.Companion.applyPlaylist((PlayerActivityTv) this.firstArg, (List) this.fourthArg, ((IntRef) this.secondArg).element, (String) this.thirdArg);
                return;
            }
            case 5: {
                SetQualityTask.Companion.applyResolvedChannel((String) this.thirdArg, (PlayerActivityTv) this.firstArg, (String) this.fourthArg, (String) this.secondArg);
                return;
            }
            case 6: {
                PlayerActivityTv.updateInfoTexts((PlayerActivityTv) this.firstArg, (TextView) this.thirdArg, (TextView) this.fourthArg, (TextView) this.secondArg);
                return;
            }
            default: {
                Top10Adapter.startPlayer((Top10Adapter) this.firstArg, (String) this.thirdArg, (MovieItem) this.fourthArg, (MovieItem) this.secondArg);
                return;
            }
        }
    }

    public MovieDetailsTask(PlayerActivityTv firstArg, List fourthArg, IntRef secondArg, String thirdArg) {
        this.caseIndex = 4;
        this.firstArg = firstArg;
        this.fourthArg = fourthArg;
        this.secondArg = secondArg;
        this.thirdArg = thirdArg;
    }

    public MovieDetailsTask(Object firstArg, Object thirdArg, Object fourthArg, Object secondArg, int caseIndex) {
        this.caseIndex = caseIndex;
        this.firstArg = firstArg;
        this.thirdArg = thirdArg;
        this.fourthArg = fourthArg;
        this.secondArg = secondArg;
    }

    public MovieDetailsTask(String thirdArg, PlayerActivityTv firstArg, String fourthArg, String secondArg) {
        this.caseIndex = 5;
        this.thirdArg = thirdArg;
        this.firstArg = firstArg;
        this.fourthArg = fourthArg;
        this.secondArg = secondArg;
    }
}
