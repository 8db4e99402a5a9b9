/*
 * Wraps one step of the plan-loading flow in a Runnable: 0 renders the loaded plans, 1 shows the
 * loading text, and any other value runs the blocking fetch. Steps 0 and 1 are posted to the main
 * thread, and the fetch runs on its own thread.
 */
package com.vellenix.tv;

public final class PlanoTaskRunnable implements Runnable {
   public final int step;
   public final PaymentActivity activity;

   public PlanoTaskRunnable(PaymentActivity activity, int step) {
      this.step = step;
      this.activity = activity;
   }

   // Despacha para a etapa do carregamento de planos indicada pelo id.
   @Override
   public final void run() {
      switch (step) {
         case 0:
            PaymentActivity.onPlanosLoaded$lambda$0(activity);
            break;
         case 1:
            PaymentActivity.showPlanosLoading$lambda$3(activity);
            break;
         default:
            PaymentActivity.fetchPlanosInBackground$lambda$2(activity);
            break;
      }
   }
}
