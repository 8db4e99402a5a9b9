package com.vellenix.tv;

/**
 * Runs one PixActivity step chosen by an action code from 0 to 8.
 */
public final class PixActionRunnable implements Runnable {

    public final int action;
    public final PixActivity activity;

    public PixActionRunnable(PixActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0: PixActivity.runAprovarMercadoPago(activity); break;
            case 1: PixActivity.runReprovarMercadoPago(activity); break;
            case 2: PixActivity.runAprovarNaTela(activity); break;
            case 3: PixActivity.runReprovarNaTela(activity); break;
            case 4: PixActivity.runExibirPaypal(activity); break;
            case 5: PixActivity.runConfigurarTextosETimer(activity); break;
            case 6: PixActivity.runMostrarModalSucesso(activity); break;
            case 7: PixActivity.runAprovarPaypal(activity); break;
            case 8: PixActivity.runReprovarPaypal(activity); break;
            // Any code outside 0 to 8 runs the status check, so a new step needs a number not yet
            // listed above.
            default: PixActivity.runVerificarStatus(activity); break;
        }
    }
}
