package com.vellenix.tv;

import androidx.media3.exoplayer.ExoPlayer;

/**
 * Runnable that carries the playback inputs for PlayerActivityTv. Both branches receive the same
 * arguments in the same order.
 */
public final class PlayerTocarTask implements Runnable {
    public final int caseIndex;
    public final int intArg;
    public final PlayerActivityTv tvActivity;
    public final ExoPlayer firstSource;
    public final ExoPlayer secondSource;
    public final String text;

    public PlayerTocarTask(int intArg, PlayerActivityTv tvActivity, ExoPlayer firstSource, ExoPlayer secondSource, String text, int caseIndex) {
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
                ExoPlayer secondSource = this.secondSource;
                String text = this.text;
                TocarLambda.Companion.switchPlayers(this.intArg, this.tvActivity, this.firstSource, secondSource, text);
                return;
            }
            // Any index other than 0 goes to onSourcesReady instead of switchPlayers.
            default: {
                ExoPlayer secondSource = this.secondSource;
                String text = this.text;
                PlayerActivityTv.onSourcesReady(this.intArg, this.tvActivity, this.firstSource, secondSource, text);
                return;
            }
        }
    }
}
