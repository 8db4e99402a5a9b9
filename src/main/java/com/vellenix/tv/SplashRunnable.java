/*
 * Defers one of three SplashActivity steps, such as going to login, preparing home or going home,
 * chosen by the selector.
 */
package com.vellenix.tv;

public final class SplashRunnable implements Runnable {
    public final int selector;
    public final SplashActivity activity;

    public    SplashRunnable(SplashActivity splashActivity, int selector) {
      this.selector = selector;
        this.activity = splashActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.selector) {
            case 0:
                SplashActivity.runIrLogin(this.activity);
                return;
            case 1:
                SplashActivity.runPreAquecerHome(this.activity);
                return;
            // Selectors 2 and above, and negatives, call runIrHome.
            default:
                SplashActivity.runIrHome(this.activity);
                return;
        }
    }
}
