/*
 * Wraps a PixActivity and an action code so one Runnable class can run any of ten PixActivity
 * static methods later. Codes 0 to 8 each select one method, and any other value, including a
 * negative one, falls through to verificarStatusBody.
 */
package com.vellenix.tv;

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
            case 0: PixActivity.aprovarPorMercadoPago(activity); break;
            case 1: PixActivity.reprovarPorMercadoPago(activity); break;
            case 2: PixActivity.aprovarPorJson(activity); break;
            case 3: PixActivity.reprovarPorJson(activity); break;
            case 4: PixActivity.tratarPagamentoPaypalUi(activity); break;
            case 5: PixActivity.gerarPagamentoConfigurar(activity); break;
            case 6: PixActivity.aprovarNaTelaDelayed(activity); break;
            case 7: PixActivity.aprovarPorPaypal(activity); break;
            case 8: PixActivity.reprovarPorPaypal(activity); break;
            default: PixActivity.verificarStatusBody(activity); break;
        }
    }
}
