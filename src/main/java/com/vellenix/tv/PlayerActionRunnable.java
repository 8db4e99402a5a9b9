/*
 * Posts one of fifteen deferred PlayerActivityTv actions, where the integer mode selects which
 * static method receives the stored activity when the runnable runs.
 */
package com.vellenix.tv;

// Runnable que repassa a PlayerActivityTv ao metodo estatico escolhido pelo modo.
public final class PlayerActionRunnable implements Runnable {
    public final int mode;
    public final PlayerActivityTv tv;
    /**
     * There is no range check, so any mode beyond 13, including a negative one, takes the default
     * branch.
     */
    public PlayerActionRunnable(int mode, PlayerActivityTv tv) { this.mode = mode; this.tv = tv; }

    @Override
    public final void run() {
        switch (mode) {
            case 0: PlayerActivityTv.resumeLiveDeferred(tv); break;
            case 1: PlayerActivityTv.resumeLiveRetry(tv); break;
            case 2: PlayerActivityTv.onDelayedRefresh(tv); break;
            case 3: PlayerActivityTv.onDelayedHide(tv); break;
            case 4: PlayerActivityTv.runEpgLoopTick(tv); break;
            case 5: PlayerActivityTv.refreshListVisibility(tv); break;
            case 6: PlayerActivityTv.onDelayedFocus(tv); break;
            case 7: PlayerActivityTv.onCreateDeferred(tv); break;
            case 8: PlayerActivityTv.showTempEpgDeferred(tv); break;
            case 9: PlayerActivityTv.filterChannelListDeferred(tv); break;
            case 10: PlayerActivityTv.onDelayedCheck(tv); break;
            case 11: PlayerActivityTv.ajustarLarguraListasTv(tv); break;
            // Modes 12 and 13 go through the PlayerActivityTvPlayerListener companion rather than
            // PlayerActivityTv itself.
            case 12: PlayerActivityTvPlayerListener.Companion.replayAfterPlayerError(tv); break;
            case 13: PlayerActivityTvPlayerListener.Companion.replayAfterStateChange(tv); break;
            // The default branch is the only instance call, and its argument is fixed to true.
            default: tv.garantirFocoNaListaAberta(true); break;
        }
    }
}
