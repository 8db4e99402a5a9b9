/*
 * Runnable that carries two ints and a target and passes them to one of two handlers. Each
 * constructor fixes caseIndex, 0 for LiveActivity and 1 for MoviePosterAdapter, so the target's
 * type always matches its branch cast.
 */
package com.vellenix.tv;

public final class LiveActivityIntTask implements Runnable {
    public final int caseIndex;
    public final int firstInt;
    public final int secondInt;
    public final Object target;

    public LiveActivityIntTask(LiveActivity target, int firstInt, int secondInt) {
        this.caseIndex = 0;
        this.target = target;
        this.firstInt = firstInt;
        this.secondInt = secondInt;
    }

    public LiveActivityIntTask(int firstInt, int secondInt, MoviePosterAdapter target) {
        this.caseIndex = 1;
        this.firstInt = firstInt;
        this.secondInt = secondInt;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.caseIndex) {
            case 0: {
                // Argument order here is firstInt, target, secondInt, whereas the other branch
                // passes firstInt, secondInt, target.
                LiveActivity$configurarListaCategoriasProfissional$4.selectCategory(this.firstInt, (LiveActivity) this.target, this.secondInt);
                return;
            }
            default: {
                MoviePosterAdapter.updateItems(this.firstInt, this.secondInt, (MoviePosterAdapter) this.target);
                return;
            }
        }
    }
}
