package com.vellenix.tv;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of the "agendar EPG" list: "HH:mm - HH:mm", then the programme title. Reads items live, so
 * the list is changed on the UI thread before notifyDataSetChanged.
 */
public final class PlayerActivityTv$abrirListaAgendarEPG$adapter$1 extends BaseAdapter {
    final PlayerActivityTv tv;
    final ArrayList<PlayerActivityTv.EPGItem> items;

    public PlayerActivityTv$abrirListaAgendarEPG$adapter$1(PlayerActivityTv tv, ArrayList<PlayerActivityTv.EPGItem> items) {
        this.tv = tv;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup parent) {
        LinearLayout row = view instanceof LinearLayout ? (LinearLayout) view : null;
        if (row == null) {
            row = new LinearLayout(tv);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(tv.dp(18), tv.dp(12), tv.dp(18), tv.dp(12));
            row.setFocusable(true);
            row.setFocusableInTouchMode(true);
            row.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            TextView hora = new TextView(tv);
            hora.setId(9301);
            hora.setTextColor(Color.parseColor("#BFFFFFFF"));
            hora.setTextSize(15.0f);
            hora.setMaxLines(1);
            TextView titulo = new TextView(tv);
            titulo.setId(9302);
            titulo.setTextColor(Color.WHITE);
            titulo.setTextSize(18.0f);
            titulo.setMaxLines(2);
            titulo.setEllipsize(TextUtils.TruncateAt.END);
            row.addView(hora);
            row.addView(titulo);
            row.setOnFocusChangeListener(new FocusChangeListener(6));
        }
        PlayerActivityTv.EPGItem item = items.get(i);
        ((TextView) row.findViewById(9301)).setText(tv.formatarHora(item.getStartTime()) + " - " + tv.formatarHora(item.getEndTime()));
        String title = item.getTitle().trim();
        ((TextView) row.findViewById(9302)).setText(title.isEmpty() ? "-" : title);
        return row;
    }

    public static void onItemFocusChange(View view, boolean hasFocus) {
        try {
            if (hasFocus) {
                view.setBackgroundResource(R.drawable.bg_focus_red);
            } else {
                view.setBackgroundColor(Color.TRANSPARENT);
            }
        } catch (Exception ignored) {
        }
    }
}
