/*
 * Runnable that carries a LoginActivity and a mode and, when run, invokes one static UI step for
 * that activity. Modes 0 to 3 reach handlers in LoginActivity$executarLogin$2, modes 4 to 9 reach
 * handlers in LoginActivity$gerarTesteGratis$1, and higher modes call LoginActivity methods
 * directly. run does no thread switching, so the step executes on whatever thread the caller hands
 * this runnable to.
 */
package com.vellenix.tv;

public final class LoginTaskRunnable implements Runnable {
    public final int mode;    public final LoginActivity activity;
    public LoginTaskRunnable(LoginActivity loginActivity, int i) {
        this.mode = i;
        this.activity = loginActivity;
    }

    @Override
    public final void run() {
        // The mode is final and set once in the constructor, so each instance always performs the
        // same single step however often it is run.
        switch (this.mode) {
            case 0:
                LoginActivity$executarLogin$2.showServerUnavailableStatus(this.activity);
                return;
            case 1:
                LoginActivity$executarLogin$2.showInvalidCredentialsStatus(this.activity);
                return;
            case 2:
                LoginActivity$executarLogin$2.showInvalidCredentialsRetry(this.activity);
                return;
            case 3:
                LoginActivity$executarLogin$2.showConnectionErrorStatus(this.activity);
                return;
            case 4:
                LoginActivity$gerarTesteGratis$1.showTrialGenerationError(this.activity);
                return;
            case 5:
                LoginActivity$gerarTesteGratis$1.showMacAlreadyRegistered(this.activity);
                return;
            case 6:
                LoginActivity$gerarTesteGratis$1.showTrialUnavailable(this.activity);
                return;
            case 7:
                LoginActivity$gerarTesteGratis$1.showTrialErrorFallback(this.activity);
                return;
            case 8:
                LoginActivity$gerarTesteGratis$1.showTrialErrorRetry(this.activity);
                return;
            case 9:
                LoginActivity$gerarTesteGratis$1.showTrialConnectionError(this.activity);
                return;
            // Modes 10, 11, 12, 14 and 15 are refocus steps tied to different moments; mode 13
            // alone hides the loading overlay instead.
            case 10:
                LoginActivity.refocusLoginOnResume(this.activity);
                return;
            case 11:
                LoginActivity.refocusLoginAfterLogin(this.activity);
                return;
            case 12:
                LoginActivity.refocusLoginAfterRelease(this.activity);
                return;
            case 13:
                LoginActivity.hideLoadingOverlay(this.activity);
                return;
            case 14:
                LoginActivity.refocusLoginOnCreate(this.activity);
                return;
            case 15:
                LoginActivity.refocusLoginFromTrialDialog(this.activity);
                return;
            // Mode 16 and any value outside 0 to 15, including negatives, land here and refocus
            // after the exit dialog.
            default:
                LoginActivity.refocusLoginAfterExitDialog(this.activity);
                return;
        }
    }
}
