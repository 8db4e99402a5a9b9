/*
 * Inflates one row per plan JSON object into a LinearLayout and wires each row to report its index
 * to onSelectIndex when it gains focus. Each row reads its selected flag from
 * selectedIndexProvider once, during createViews, so later highlight changes are left to the
 * caller.
 */
package com.vellenix.tv;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

public final class PlanoAdapter {
   private final Context ctx;
   private final List<JSONObject> planos;
   private final Function0<Integer> selectedIndexProvider;
   private final Function1<Integer, Unit> onSelectIndex;

   public PlanoAdapter(Context ctx, List<? extends JSONObject> planos, Function0<Integer> selectedIndexProvider, Function1<Integer, Unit> onSelectIndex) {
      super();

      // The list is only read here, never written, through this cast type.
      @SuppressWarnings("unchecked")
      List<JSONObject> p = (List<JSONObject>)planos;

      this.ctx = ctx;
      this.planos = p;
      this.selectedIndexProvider = selectedIndexProvider;
      this.onSelectIndex = onSelectIndex;
   }

   /**
    * Forwards the row's index to the selection callback.
    */
   static void onPlanoClick$lambda$1(PlanoAdapter adapter, int index, View it) {
      adapter.onSelectIndex.invoke(index);
   }

   public final void createViews(LinearLayout container) {
      // Clears the container first, so calling this again does not duplicate rows.
      container.removeAllViews();
      LayoutInflater inflater = LayoutInflater.from(this.ctx);
      int i = 0;

      for(int size = this.planos.size(); i < size; ++i) {
         JSONObject plano = planos.get(i);
         View view = inflater.inflate(R.layout.item_plano, container, false);
         String nome = plano.optString("nome", "Plano");
         int dias = plano.optInt("dias", 0);
         ((TextView)view.findViewById(R.id.txtNome)).setText(nome);
         ((TextView)view.findViewById(R.id.txtDias)).setText(dias + " dias");
         // The price is hidden in rows; PaymentActivity shows it only in the selected summary.
         view.findViewById(R.id.txtValor).setVisibility(View.GONE);
         // Only the first plan in the list gets the star marker.
         view.findViewById(R.id.imgStarPopular).setVisibility(0 == i ? View.VISIBLE : View.GONE);
         boolean selected = true;
         // Compares the row index with the provider's current value; with the initial -1, no row
         // is selected.
         if (i != selectedIndexProvider.invoke()) {
            selected = false;
         }

         view.setSelected(selected);
         view.setOnClickListener(new SeriesClickListener2(i, 1, this));
         final int index = i;
         // Gaining focus selects the plan, so moving focus between rows changes the choice without
         // a click.
         view.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
               onSelectIndex.invoke(index);
            }
         });
         container.addView(view);
      }
   }
}
