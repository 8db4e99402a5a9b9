/*
 * Shows a web checkout page in a WebView built in code, and ends the screen when the page reaches
 * a return or cancel address. onCreate reads the checkout address from the intent, configures the
 * WebView and loads the page. The WebViewClient passes each started and overridden URL to
 * interceptarRetorno, which sets the result and finishes on a match. Back presses step through the
 * WebView history before they cancel.
 */
package com.vellenix.tv;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import kotlin.text.StringsKt;

// Activity com WebView para checkout PayPal.
// Detecta as URLs de retorno do fluxo e fecha a tela com resultado adequado.
public final class PayPalWebCheckoutActivity extends Activity {
   private String checkoutUrl = "";
   private WebView webView;

   // Detecta o retorno do PayPal e devolve o resultado para a tela chamadora.
   private final boolean interceptarRetorno(String url) {
      if (StringsKt.isBlank(url)) {
         return false;
      } else if (StringsKt.contains(url, "thefulltv_paypal_return.php", true)) {
         this.setResult(RESULT_OK);
         this.finish();
         return true;
      } else if (StringsKt.contains(url, "thefulltv_paypal_cancel.php", true)) {
         this.setResult(RESULT_CANCELED);
         this.finish();
         return true;
      } else {
         return false;
      }
   }

   @Override
   public void onBackPressed() {
      // Leaving before a return URL is reached reports RESULT_CANCELED to the caller.
      if (webView.canGoBack()) {
         webView.goBack();
      } else {
         this.setResult(RESULT_CANCELED);
         super.onBackPressed();
      }
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      webView = new WebView(this);
      this.setContentView(webView);

      // A missing extra becomes an empty string, so the blank check below cancels the screen
      // instead of loading nothing.
      String extraUrl = this.getIntent().getStringExtra("checkout_url");
      if (extraUrl == null) {
         extraUrl = "";
      }

      checkoutUrl = extraUrl;

      // JavaScript e DOM storage ativos; acesso a arquivos e a content providers bloqueado.
      WebSettings settings = webView.getSettings();
      settings.setJavaScriptEnabled(true);
      settings.setDomStorageEnabled(true);
      settings.setLoadsImagesAutomatically(true);
      settings.setAllowFileAccess(false);
      settings.setAllowContentAccess(false);

      webView.setWebViewClient(new WebViewClient() {
         @Override
         public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Also checked here because loadUrl itself does not pass through
            // shouldOverrideUrlLoading. The return value is ignored because the page is already
            // loading.
            PayPalWebCheckoutActivity.this.interceptarRetorno(url == null ? "" : url);
         }

         @Override
         public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri;
            String url;
            if (request != null && (uri = request.getUrl()) != null) {
               url = uri.toString();
            } else {
               url = null;
            }

            String safeUrl = url;
            if (url == null) {
               safeUrl = "";
            }

            return PayPalWebCheckoutActivity.this.interceptarRetorno(safeUrl);
         }
      });
      if (!StringsKt.isBlank(checkoutUrl)) {
         webView.loadUrl(checkoutUrl);
      } else {
         this.setResult(RESULT_CANCELED);
         this.finish();
      }
   }

   @Override
   public void onDestroy() {
      // Releases the WebView before the activity is torn down.
      webView.destroy();
      super.onDestroy();
   }
}
