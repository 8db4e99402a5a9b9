/*
 * Fetches subscription plans from the server as a JSON array, shows them as rows and lets the user
 * pick one to hand to PixActivity as JSON text. onCreate resolves the server base, binds the
 * views, loads the background image and calls carregarPlanos. That method posts a loading message
 * to the main thread and runs the blocking fetch on a new thread. The fetch stores the parsed list
 * in planos and posts back to the main thread, where renderPlanos builds the rows through
 * PlanoAdapter. selecionarPlano then keeps selectedIndex, planoSelecionado, the summary labels and
 * the row highlight in step.
 */
package com.vellenix.tv;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PaymentActivity extends Activity {
   private ImageView bgPayment;
   private LinearLayout containerPlanos;
   private TextView txtSelecionadoTitulo;
   private TextView txtSelecionadoInfo;
   private TextView txtSelecionadoValor;
   private Button btnGerar;
   private ImageButton btnJsonViewer;
   /**
    * Set in onCreate, and every request and image URL appends a path to it, so it must be set
    * before carregarPlanos runs.
    */
   private String BASE_URL;
   private final OkHttpClient http;
   private final Handler handler;
   private JSONObject planoSelecionado;
   /**
    * The worker thread replaces the whole list rather than changing it in place. It starts empty,
    * so selecionarPlano rejects every index until loading finishes.
    */
   private List<? extends JSONObject> planos;
   /**
    * -1 means nothing is chosen, so on the first render no row starts selected.
    */
   private int selectedIndex;

   public PaymentActivity() {
      http = new OkHttpClient();
      handler = new Handler(Looper.getMainLooper());
      planos = CollectionsKt.emptyList();
      selectedIndex = -1;
   }

   /**
    * Runs on the main thread after a successful fetch. With plans, it selects the first one and
    * moves focus to its row; that focus fires the adapter's focus listener, which calls
    * selecionarPlano(0) again with the same outcome. With no plans, it shows a no-plans message
    * and keeps the button disabled.
    */
   static void onPlanosLoaded$lambda$0(PaymentActivity activity) {
      activity.renderPlanos();
      if (!activity.planos.isEmpty()) {
         activity.selecionarPlano(0);
         View firstChild = activity.containerPlanos.getChildAt(0);
         if (firstChild != null) {
            firstChild.requestFocus();
         }
      } else {
         activity.txtSelecionadoTitulo.setText("Nenhum plano dispon\u00edvel");
         activity.txtSelecionadoInfo.setText("Tente novamente mais tarde");
         activity.txtSelecionadoValor.setText("");
         activity.btnGerar.setEnabled(false);
         activity.btnGerar.setAlpha(0.55F);
      }
   }

   /**
    * Runs on a background thread because execute() blocks on the network. A null body is read as
    * "[]", which gives an empty list and the no-plans message. A network error, a body that is not
    * an array or an element that is not an object throws, and the exception is posted to the main
    * thread through MultiTaskRunnable.
    */
   static void fetchPlanosInBackground$lambda$2(PaymentActivity activity) {
      try {
         Request.Builder requestBuilder = new Request.Builder();
         requestBuilder.url(activity.BASE_URL + "/api/planos.php");
         Request request = requestBuilder.build();
         ResponseBody body = activity.http.newCall(request).execute().body();
         String responseText = body != null ? body.string() : "[]";
         JSONArray jsonArray = new JSONArray(responseText);
         List<JSONObject> parsed = new ArrayList<>();
         int length = jsonArray.length();

         for(int i = 0; i < length; ++i) {
            parsed.add(jsonArray.getJSONObject(i));
         }

         // Written here and read on the main thread only after the post below runs.
         activity.planos = parsed;
         activity.handler.post(new PlanoTaskRunnable(activity, 0));
      } catch (Exception e) {
         activity.handler.post(new MultiTaskRunnable(activity, 19, e));
      }
   }

   static void showPlanosLoading$lambda$3(PaymentActivity activity) {
      activity.txtSelecionadoTitulo.setText("Carregando planos...");
      activity.txtSelecionadoInfo.setText("");
      activity.txtSelecionadoValor.setText("");
      activity.txtSelecionadoValor.setTextColor(Color.parseColor("#00FF99"));
   }

   /**
    * Falls back to a generic word when the exception has no message, and disables the button
    * because no plan can be chosen.
    */
   static void showPlanosError$lambda$4(PaymentActivity activity, Exception e) {
      activity.txtSelecionadoTitulo.setText("Erro ao carregar planos");
      String message = e.getMessage();
      if (message == null) {
         message = "Falha";
      }

      activity.txtSelecionadoInfo.setText(message);
      activity.txtSelecionadoValor.setText("");
      activity.btnGerar.setEnabled(false);
      activity.btnGerar.setAlpha(0.55F);
   }

   /**
    * Does nothing until a plan is selected; once one is, it sends that plan to PixActivity as
    * serialized JSON under "plano_json".
    */
   static void onCreate$lambda$6(final PaymentActivity activity, View v) {
      JSONObject object = activity.planoSelecionado;
      if (object != null) {
         Intent intent = new Intent(activity, PixActivity.class);
         intent.putExtra("plano_json", object.toString());
         activity.startActivity(intent);
      }
   }

   static void onCreate$lambda$7(final PaymentActivity activity, View v) {
      activity.startActivity(new Intent(activity, EpisodesJsonViewerActivity.class));
   }

   private final void carregarPlanos() {
      // Posted to the main queue before the worker starts, so the loading text is always queued
      // ahead of the result or error post.
      handler.post(new PlanoTaskRunnable(this, 1));
      (new Thread(new PlanoTaskRunnable(this, 2))).start();
   }

   private void renderPlanos() {
      containerPlanos.removeAllViews();

      // Gives the adapter the value of selectedIndex at the moment it asks, not a copy taken now.
      class SelectedIndexLambda extends Lambda<Integer> implements Function0<Integer> {
         @Override
         public final Integer invoke() {
            return selectedIndex;
         }

         SelectedIndexLambda() {
            super(0);
         }
      }

      // Sends row clicks and focus through selecionarPlano, so the summary and the highlight are
      // updated in one place.
      class SelectIndexLambda extends Lambda<Unit> implements Function1<Integer, Unit> {
         @Override
         public Unit invoke(Integer argument) {
            invoke(argument.intValue());
            return Unit.INSTANCE;
         }

         public final void invoke(int index) {
            selecionarPlano(index);
         }

         SelectIndexLambda() {
            super(1);
         }
      }

      PlanoAdapter adapter = new PlanoAdapter(this, planos, new SelectedIndexLambda(), new SelectIndexLambda());
      adapter.createViews(containerPlanos);
      // Every render resets the summary and disables the button; the caller selects a plan again
      // afterwards when one exists.
      txtSelecionadoTitulo.setText("Escolha seu plano");
      txtSelecionadoInfo.setText("Selecione um plano para continuar");
      txtSelecionadoValor.setText("");
      btnGerar.setEnabled(false);
      btnGerar.setAlpha(0.55F);
   }

   private final void selecionarPlano(int index) {
      // Ignores out-of-range indexes, including -1 and any index while planos is empty, and leaves
      // the current choice untouched.
      if (index >= 0 && index < planos.size()) {
         selectedIndex = index;
         JSONObject plano = planos.get(index);
         planoSelecionado = plano;
         // A null element still becomes the selection, but the labels and button keep their
         // previous state.
         if (plano == null) {
            return;
         }

         // Missing fields fall back to defaults. For {"nome":"Mensal","dias":30} the info line
         // reads "Mensal • 30 dias"; with no fields it reads "Plano • 0 dias".
         String nome = plano.optString("nome", "Plano");
         int dias = plano.optInt("dias", 0);
         double valor = plano.optDouble("valor", 0.0);
         txtSelecionadoTitulo.setText("Plano selecionado");
         StringBuilder info = new StringBuilder();
         txtSelecionadoInfo.setText(info.append(nome).append(" \u2022 ").append(dias).append(" dias").toString());
         // Uses the default locale: 29.9 gives "R$ 29.90" where the locale uses a dot and "R$
         // 29,90" where it uses a comma.
         String valorFormatado = String.format("R$ %.2f", valor);
         txtSelecionadoValor.setText(valorFormatado);
         btnGerar.setEnabled(true);
         btnGerar.setAlpha(1.0F);
         int childCount = containerPlanos.getChildCount();

         // Relies on the rows being added in planos order, so child i matches plan i. Only the row
         // at selectedIndex ends up selected, and its drawable state is refreshed so the highlight
         // redraws.
         for(int i = 0; i < childCount; ++i) {
            View child = containerPlanos.getChildAt(i);
            child.setSelected(i == selectedIndex);
            child.refreshDrawableState();
         }

      }
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      BASE_URL = ApiSessionHelper.INSTANCE.getServerBase(this);
      this.setContentView(R.layout.activity_payment);
      bgPayment = (ImageView)this.findViewById(R.id.bgPayment);
      containerPlanos = (LinearLayout)this.findViewById(R.id.containerPlanos);
      txtSelecionadoTitulo = (TextView)this.findViewById(R.id.txtSelecionadoTitulo);
      txtSelecionadoInfo = (TextView)this.findViewById(R.id.txtSelecionadoInfo);
      txtSelecionadoValor = (TextView)this.findViewById(R.id.txtSelecionadoValor);
      btnGerar = (Button)this.findViewById(R.id.btnGerar);
      btnJsonViewer = (ImageButton)this.findViewById(R.id.btnJsonViewer);
      RequestBuilder background = Glide.with(this).load(BASE_URL + "/api/img/fundo.png");
      background.into(bgPayment);
      // Stays disabled until selecionarPlano enables it.
      btnGerar.setEnabled(false);
      btnGerar.setAlpha(0.55F);
      btnGerar.setOnClickListener(new PaymentClickListener(this, 0));
      btnJsonViewer.setOnClickListener(new PaymentClickListener(this, 1));
      // Called only after all views are bound, because the posted callbacks write to them.
      this.carregarPlanos();
   }
}
