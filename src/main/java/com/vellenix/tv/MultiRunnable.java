/*
 * Runs one of several static tasks on a single stored target, cast to the class that the chosen
 * kind's handler expects. For kinds 1 to 4 the target is a view or a function, not an activity or
 * adapter.
 */
package com.vellenix.tv;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import kotlin.jvm.functions.Function1;

/**
 * One class for many Runnables, the task chosen by kind.
 * kind: 0=RecordingsActivity$confirmarApagar$1$1 1=ConfigActivity 2=ContinueWatchingAdapter 3=HeaderNav$setup$8 4=LoginActivity 5=SeriesPosterAdapter 6=TelaDescansoActivity
 */
public final class MultiRunnable implements Runnable {

    public final int kind;
    public final Object target;

    /**
     * Kind comes first and the target second, which is the reverse order from
     * SeriesActionRunnable.
     */
    public MultiRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                RecordingsActivity$confirmarApagar$1$1.refreshAfterDeleteImpl((RecordingsActivity) this.target);
                return;
            case 1:
                ConfigActivity.abrirBloqueioCategoriasSomenteDoTipo$lambda$39((ListView) this.target);
                return;
            case 2:
                // The target is cast to a raw Function1, so its parameter types are not checked
                // here.
                ContinueWatchingAdapter.deliverNoPoster((Function1) this.target);
                return;
            case 3:
                HeaderNav$setup$8.hideSyncIcon((ImageView) this.target);
                return;
            case 4:
                LoginActivity.focusButton((Button) this.target);
                return;
            case 5:
                SeriesPosterAdapter.runPreloadInitial((SeriesPosterAdapter) this.target);
                return;
            // Kind 6 and any unlisted kind run this branch; a target that is not a
            // TelaDescansoActivity fails with a ClassCastException.
            default:
                TelaDescansoActivity.turnOffScreen((TelaDescansoActivity) this.target);
                return;
        }
    }
}
