/*
 * Runs one step of the splash start-up flow, chosen by kind. Kinds 0, 1, 2 and 4 call the
 * openLoginUiOn… handlers of InitialSplashActivity$iniciarFluxo$1, 3 calls its openHomeUi, and 5
 * calls InitialSplashActivity$irLoginUI$1.openLoginActivity. Kinds 6 to 8 call the three
 * flow-start helpers of InitialSplashActivity$preloadAssetsComVerificacao$1, and any other value
 * calls warmStartHomeCacheFor. Every case passes only the stored activity, so the runnable carries
 * no data besides kind and that activity.
 */
package com.vellenix.tv;

public final class SplashFlowRunnable implements Runnable {
    public final int kind;
    public final InitialSplashActivity activity;

    public SplashFlowRunnable(InitialSplashActivity initialSplashActivity, int i) {
        this.kind = i;
        this.activity = initialSplashActivity;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                InitialSplashActivity$iniciarFluxo$1.openLoginUiOnCachedDns(this.activity);
                return;
            case 1:
                InitialSplashActivity$iniciarFluxo$1.openLoginUiOnFailure(this.activity);
                return;
            case 2:
                InitialSplashActivity$iniciarFluxo$1.openLoginUiOnEmptyResponse(this.activity);
                return;
            case 3:
                InitialSplashActivity$iniciarFluxo$1.openHomeUi(this.activity);
                return;
            case 4:
                InitialSplashActivity$iniciarFluxo$1.openLoginUiOnConnectError(this.activity);
                return;
            case 5:
                InitialSplashActivity$irLoginUI$1.openLoginActivity(this.activity);
                return;
            case 6:
                InitialSplashActivity$preloadAssetsComVerificacao$1.startFlowAfterPreload(this.activity);
                return;
            case 7:
                InitialSplashActivity$preloadAssetsComVerificacao$1.startFlowNow(this.activity);
                return;
            case 8:
                InitialSplashActivity$preloadAssetsComVerificacao$1.scheduleFlowStart(this.activity);
                return;
            // Any kind above 8 or below 0 runs warmStartHomeCacheFor.
            default:
                InitialSplashActivity.warmStartHomeCacheFor(this.activity);
                return;
        }
    }
}
