package com.vellenix.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public final class EpisodeAdapter extends BaseAdapter {

    private final List<EpisodeItem> items;
    private final LayoutInflater inflater;
    private final SharedPreferences prefs;
    private final Context ctx;

    public EpisodeAdapter(Context context, List<EpisodeItem> items) {
        Q1.b_2.e(context, "context");
        Q1.b_2.e(items, "items");
        this.items = items;
        this.inflater = LayoutInflater.from(context);
        this.prefs = context.getSharedPreferences("series_cache", 0);
        this.ctx = context;
    }

    public static void onRowFocusChanged(View v, boolean focused) {
        applySelected(v, focused);
    }

    public final void setItems(List<EpisodeItem> newItems) {
        Q1.b_2.e(newItems, "newItems");
        items.clear();
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public EpisodeItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(AppResources.layout.item_episode_row, parent, false);
        }

        TextView txtTitle = (TextView) view.findViewById(AppResources.id.txtTitle);
        TextView txtVisto = (TextView) view.findViewById(AppResources.id.txtVisto);

        EpisodeItem item = getItem(position);
        String url = item.getUrl();

        boolean done = prefs.getBoolean("series_done_" + url, false);
        long pos = prefs.getLong("series_pos_" + url, 0L);

        String titulo = "T" + V1.g_2.U(String.valueOf(item.getSeason()))
                + " \u00b7 E" + V1.g_2.U(String.valueOf(item.getEpisode()));
        txtTitle.setText(titulo);

        if (done) {
            txtVisto.setVisibility(View.VISIBLE);
            txtVisto.setText("\u2714 ASSISTIDO");
            txtTitle.setTextColor(0xFF9E9E9E);
        } else if (pos > 0L) {
            txtVisto.setVisibility(View.VISIBLE);
            txtVisto.setText("\u23F8 CONTINUAR");
            txtTitle.setTextColor(0xFFFFFFFF);
        } else {
            txtVisto.setVisibility(View.GONE);
            txtTitle.setTextColor(0xFFFFFFFF);
        }

        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.setClickable(true);
        view.setBackground(ctx.getDrawable(
                AppResources.drawable.episode_focus_selector));

        view.setOnFocusChangeListener(new FocusChangeListener(1));

        return view;
    }

    private static final void applySelected(View v, boolean focused) {
        v.setSelected(focused);
    }
}
