package com.vellenix.tv;

// Runnable que chama ConfigActivity.restartAppHard$lambda$21(), que encerra o processo.
public final class ConfigInitRunnable implements Runnable {
    /**
     * Holds no state, so every run makes the same static call.
     */
    @Override public final void run() { ConfigActivity.restartAppHard$lambda$21(); }
}
