/*
 * Renders the episode list of a series and marks each row by its saved playback state. getView
 * reads series_done_<url> and series_pos_<url> for the episode's URL from the "series_cache"
 * preferences, and shows the row as watched, resumable or plain. Rows are made focusable and
 * clickable, with a focus selector background. onRowFocusChanged sets a row's selected state to
 * match its focus.
 */
package com.vellenix.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class EpisodeAdapter extends BaseAdapter {

    private final List<EpisodeItem> items;
    private final LayoutInflater inflater;
    private final SharedPreferences prefs;
    private final Context ctx;

    public EpisodeAdapter(Context context, List<EpisodeItem> items) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(items, "items");
        this.items = items;
        this.inflater = LayoutInflater.from(context);
        this.prefs = context.getSharedPreferences("series_cache", Context.MODE_PRIVATE);
        this.ctx = context;
    }

    public static void onRowFocusChanged(View v, boolean focused) {
        applySelected(v, focused);
    }

    /**
     * Replaces the contents of the constructor's list in place, so that list must be mutable and
     * is shared with the caller.
     */
    public final void setItems(List<EpisodeItem> newItems) {
        Intrinsics.checkNotNullParameter(newItems, "newItems");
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
            view = inflater.inflate(R.layout.item_episode_row, parent, false);
        }

        TextView txtTitle = view.findViewById(R.id.txtTitle);
        TextView txtVisto = view.findViewById(R.id.txtVisto);

        EpisodeItem item = getItem(position);
        String url = item.getUrl();

        // Read on every bind rather than cached, so a redraw picks up progress saved since the
        // last one.
        boolean done = prefs.getBoolean("series_done_" + url, false);
        long pos = prefs.getLong("series_pos_" + url, 0L);

        // Season and episode are zero-padded to two digits: season 1, episode 5 gives "T01 · E05",
        // and a value of 123 keeps all three digits.
        String titulo = "T" + StringsKt.padStart(String.valueOf(item.getSeason()), 2, '0')
                + " \u00b7 E" + StringsKt.padStart(String.valueOf(item.getEpisode()), 2, '0');
        txtTitle.setText(titulo);

        // Watched wins over a saved position, so a row with both shows only the watched label and
        // the other title color.
        if (done) {
            txtVisto.setVisibility(View.VISIBLE);
            txtVisto.setText("\u2714 ASSISTIDO");
            txtTitle.setTextColor(0xFF9E9E9E);
        } else if (pos > 0L) {
            txtVisto.setVisibility(View.VISIBLE);
            txtVisto.setText("\u23F8 CONTINUAR");
            txtTitle.setTextColor(0xFFFFFFFF);
        } else {
            // GONE, plus setting the color in every branch, clears what a recycled row showed for
            // a previous episode.
            txtVisto.setVisibility(View.GONE);
            txtTitle.setTextColor(0xFFFFFFFF);
        }

        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.setClickable(true);
        view.setBackground(ctx.getDrawable(
                R.drawable.episode_focus_selector));

        view.setOnFocusChangeListener(new FocusChangeListener(1));

        return view;
    }

    private static final void applySelected(View v, boolean focused) {
        v.setSelected(focused);
    }
}
