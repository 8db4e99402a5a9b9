/*
 * Runnable that, when run, calls one static PlayerActivity method on the activity given at
 * construction, picked by an action code. It holds no other state, so the same instance can be
 * posted again and repeats the same call each time.
 */
package com.vellenix.tv;

public final class PlayerActionTask implements Runnable {

    public final int action;

    public final PlayerActivity activity;

    public PlayerActionTask(PlayerActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Codes 0 to 7 each have their own method. Any other value, negatives included, falls to
        // the default and runs focusPlayPauseFromKeyAlt, so a wrong code still calls a method
        // rather than doing nothing.
        switch (this.action) {
            case 0:
                PlayerActivity.invokeHideBarCheck(this.activity);
                return;
            case 1:
                PlayerActivity.focusPlayPauseFromKey(this.activity);
                return;
            case 2:
                PlayerActivity.focusPlayPauseFromKeyB(this.activity);
                return;
            case 3:
                PlayerActivity.focusPlayPauseFromKeyC(this.activity);
                return;
            case 4:
                PlayerActivity.invokeStartHeartbeat(this.activity);
                return;
            case 5:
                PlayerActivity.invokeFocusSubtitleButton(this.activity);
                return;
            case 6:
                PlayerActivity.invokeMostrarBarraSemAgendarOcultar(this.activity);
                return;
            case 7:
                PlayerActivity.invokeFocusPlayPauseAfterShow(this.activity);
                return;
            default:
                PlayerActivity.focusPlayPauseFromKeyAlt(this.activity);
                return;
        }
    }
}
