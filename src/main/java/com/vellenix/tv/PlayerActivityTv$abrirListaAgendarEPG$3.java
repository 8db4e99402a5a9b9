package com.vellenix.tv;

import android.view.View;
import android.widget.TextView;

/**
 * Status line of the "agendar EPG" list while the channel's programmes load.
 */
public final class PlayerActivityTv$abrirListaAgendarEPG$3 {

    public static void showLoadingText(TextView textView) {
        textView.setText("Carregando...");
        textView.setVisibility(View.VISIBLE);
    }

    public static void showEmptyText(TextView textView) {
        textView.setText("Sem programação");
        textView.setVisibility(View.VISIBLE);
    }
}
