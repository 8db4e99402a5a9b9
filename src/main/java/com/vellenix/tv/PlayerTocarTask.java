package com.vellenix.tv;

/**
 * Runnable that carries the playback inputs for PlayerActivityTv. Both branches receive the same
 * arguments in the same order.
 */
public final class PlayerTocarTask implements Runnable {
    public final int caseIndex;
    public final int intArg;
    public final PlayerActivityTv tvActivity;
    public final X.r_2 firstSource;
    public final X.r_2 secondSource;
    public final String text;

    public PlayerTocarTask(int intArg, PlayerActivityTv tvActivity, X.r_2 firstSource, X.r_2 secondSource, String text, int caseIndex) {
        this.caseIndex = caseIndex;
        this.intArg = intArg;
        this.tvActivity = tvActivity;
        this.firstSource = firstSource;
        this.secondSource = secondSource;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (this.caseIndex) {
            case 0: {
                X.r_2 secondSource = this.secondSource;
                String text = this.text;
                PlayerActivityTv$tocar$2.startPlayback(this.intArg, this.tvActivity, this.firstSource, secondSource, text);
                return;
            }
            // Any index other than 0 goes to onSourcesReady instead of startPlayback.
            default: {
                X.r_2 secondSource = this.secondSource;
                String text = this.text;
                PlayerActivityTv.onSourcesReady(this.intArg, this.tvActivity, this.firstSource, secondSource, text);
                return;
            }
        }
    }
}
