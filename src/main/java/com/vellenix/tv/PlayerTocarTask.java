/*
 * Runnable that carries a zap token, a PlayerActivityTv, two ExoPlayer instances and a URL, and
 * passes all five, in the same order, to one of two handlers chosen by caseIndex.
 */
package com.vellenix.tv;

import androidx.media3.exoplayer.ExoPlayer;

public final class PlayerTocarTask implements Runnable {
    public final int caseIndex;
    /**
     * Handed unchanged to both handlers; nothing here compares it with any other value.
     */
    public final int zapToken;
    public final PlayerActivityTv tvActivity;
    /**
     * nextPlayer precedes currentPlayer in both calls, as in the constructor, so swapping them at
     * construction swaps them at the handler.
     */
    public final ExoPlayer nextPlayer;
    public final ExoPlayer currentPlayer;
    public final String url;

    public PlayerTocarTask(int zapToken, PlayerActivityTv tvActivity, ExoPlayer nextPlayer, ExoPlayer currentPlayer, String url, int caseIndex) {
        this.caseIndex = caseIndex;
        this.zapToken = zapToken;
        this.tvActivity = tvActivity;
        this.nextPlayer = nextPlayer;
        this.currentPlayer = currentPlayer;
        this.url = url;
    }

    @Override
    public final void run() {
        switch (this.caseIndex) {
            case 0: {
                TocarLambda.Companion.switchPlayers(this.zapToken, this.tvActivity, this.nextPlayer, this.currentPlayer, this.url);
                return;
            }
            // Any index other than 0 goes to onSourcesReady instead of switchPlayers.
            default: {
                PlayerActivityTv.onSourcesReady(this.zapToken, this.tvActivity, this.nextPlayer, this.currentPlayer, this.url);
                return;
            }
        }
    }
}
