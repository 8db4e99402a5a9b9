/*
 * Backs a list of EPG entries. Each row shows the channel, time, title and description of an
 * EpgItemUI and has a copy button tied to that row's item. copyItem hands the item to the
 * OnCopyListener given at construction, and the static onCopyClicked forwards to it. The adapter
 * keeps the caller's list reference and reads it on every call rather than copying it.
 */
package com.vellenix.tv;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class EpgAdapter extends BaseAdapter {

    /**
     * Receives the item whose copy button was pressed.
     */
    public interface OnCopyListener {
        void onCopy(EpgItemUI item);
    }

    private final Activity act;
    private final List<EpgItemUI> list;
    private final OnCopyListener listener;

    public EpgAdapter(Activity act, List<EpgItemUI> list, OnCopyListener listener) {
        Intrinsics.checkNotNullParameter(act, "act");
        Intrinsics.checkNotNullParameter(list, "list");
        Intrinsics.checkNotNullParameter(listener, "listener");
        this.act = act;
        this.list = list;
        this.listener = listener;
    }

    /**
     * Static entry point that forwards a copy click for the given adapter and item to copyItem.
     */
    public static void onCopyClicked(EpgAdapter adapter, EpgItemUI item, View v) {
        copyItem(adapter, item, v);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public EpgItemUI getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so an id follows the position rather than the item
        // if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when the list supplies one, and inflates item_epg2 only otherwise.
        View v = convertView;
        if (v == null) {
            LayoutInflater inf = LayoutInflater.from(act);
            v = inf.inflate(R.layout.item_epg2, parent, false);
        }

        final EpgItemUI item = list.get(position);

        ((TextView) v.findViewById(R.id.txtChannel)).setText(item.getChannel());
        ((TextView) v.findViewById(R.id.txtTime)).setText(item.getTime());
        ((TextView) v.findViewById(R.id.txtTitle)).setText(item.getTitle());
        ((TextView) v.findViewById(R.id.txtDesc)).setText(item.getDesc());

        // A new listener is set on every bind, so a recycled row's button refers to the item now
        // shown, not the one the row was first built for.
        View.OnClickListener cb = new MultiClickListener(this, 2, item);
        ((Button) v.findViewById(R.id.btnCopy)).setOnClickListener(cb);

        return v;
    }

    /**
     * The Kotlin null checks throw if the adapter or item is null; otherwise the item goes to the
     * adapter's listener.
     */
    private static final void copyItem(EpgAdapter adapter, EpgItemUI item, View v) {
        Intrinsics.checkNotNullParameter(adapter, "this$0");
        Intrinsics.checkNotNullParameter(item, "$item");
        adapter.listener.onCopy(item);
    }
}
