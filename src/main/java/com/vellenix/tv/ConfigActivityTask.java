/*
 * Runnable holding a ConfigActivity and an index; run calls one of four static handlers with that
 * activity. Indexes 0 to 2 go to the three handlers of ConfigActivity$salvarPerfilNoServidor$1,
 * one each for an empty response, a status and a failure.
 */
package com.vellenix.tv;

public final class ConfigActivityTask implements Runnable {
    public final int caseIndex;
    /**
     * Handed unchanged to every branch; the task itself does not check it for null.
     */
    public final ConfigActivity configActivity;

    public ConfigActivityTask(ConfigActivity configActivity, int caseIndex) {
        this.caseIndex = caseIndex;
        this.configActivity = configActivity;
    }

    @Override
    public final void run() {
        switch (this.caseIndex) {
            case 0:
                ConfigActivity$salvarPerfilNoServidor$1.showSaveErrorOnEmptyResponse(this.configActivity);
                return;
            case 1:
                ConfigActivity$salvarPerfilNoServidor$1.showSaveErrorOnStatus(this.configActivity);
                return;
            case 2:
                ConfigActivity$salvarPerfilNoServidor$1.showSaveErrorOnFailure(this.configActivity);
                return;
            // Any other index, negatives included, restarts the app. An unknown value still does
            // something rather than failing.
            default:
                ConfigActivity.aplicarTema$lambda$18(this.configActivity);
                return;
        }
    }
}
