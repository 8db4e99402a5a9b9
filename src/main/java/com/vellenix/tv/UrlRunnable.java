/*
 * Runnable pairing a PlayerActivityTv with a string and passing both, by caseIndex, to one of six
 * handlers: two TocarLambda retries (0 and 1), showMessage (2), showError (3), openUrl (4), and
 * openChannel of PlayerActivityTv$setupLiveSideBrowser$6 for every other index.
 */
package com.vellenix.tv;

public final class UrlRunnable implements Runnable {
    public final int caseIndex;
    public final PlayerActivityTv tvActivity;
    /**
     * One field serves every branch, so the same string is read as whatever the chosen handler
     * expects, whether a URL or message text.
     */
    public final String text;

    public UrlRunnable(PlayerActivityTv tvActivity, String text, int caseIndex) {
        this.caseIndex = caseIndex;
        this.tvActivity = tvActivity;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (this.caseIndex) {
            case 0:
                TocarLambda.Companion.retryTocarAfterLambda(this.tvActivity, this.text);
                return;
            case 1:
                TocarLambda.Companion.retryTocarAfterSwitch(this.tvActivity, this.text);
                return;
            case 2:
                PlayerActivityTv.showMessage(this.tvActivity, this.text);
                return;
            case 3:
                PlayerActivityTv.showError(this.tvActivity, this.text);
                return;
            case 4: {
                PlayerActivityTv.openUrl(this.tvActivity, this.text);
                return;
            }
            default: {
                PlayerActivityTv$setupLiveSideBrowser$6.openChannel(this.tvActivity, this.text);
                return;
            }
        }
    }
}
