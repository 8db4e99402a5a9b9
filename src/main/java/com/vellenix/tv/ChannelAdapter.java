/*
 * Shows a list of channel names in a list view, inflating item_epg_channel rows and putting each
 * name in txtChannelName. A row click goes through MultiClickListener with kind 1 to
 * dispatchChannelClick, then to handleChannelClick, which passes the row's name to the listener.
 * The constructor stores the list reference, so later changes to that list appear only after
 * notifyDataSetChanged.
 */
package com.vellenix.tv;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class ChannelAdapter extends BaseAdapter {

    private final Activity act;
    private final List<String> list;
    private final OnChannelClickListener listener;

    public ChannelAdapter(Activity act, List<String> list, OnChannelClickListener listener) {
        Intrinsics.checkNotNullParameter(act, "act");
        Intrinsics.checkNotNullParameter(list, "list");
        Intrinsics.checkNotNullParameter(listener, "listener");
        this.act = act;
        this.list = list;
        this.listener = listener;
    }

    /**
     * This public static entry lets MultiClickListener reach the private handler.
     */
    public static void dispatchChannelClick(ChannelAdapter adapter, String ch, View v) {
        handleChannelClick(adapter, ch, v);
    }

    private static final void handleChannelClick(ChannelAdapter adapter, String ch, View v) {
        Intrinsics.checkNotNullParameter(adapter, "this$0");
        Intrinsics.checkNotNullParameter(ch, "$channel");
        adapter.listener.onChannelClick(ch);
    }

    public interface OnChannelClickListener {
        void onChannelClick(String str);
    }

    @Override // android.widget.Adapter
    public int getCount() {
        return this.list.size();
    }

    @Override // android.widget.Adapter
    public String getItem(int pos) {
        return this.list.get(pos);
    }

    @Override // android.widget.Adapter
    public long getItemId(int pos) {
        // The position doubles as the item id, so an id belongs to whichever name is at that index
        // when the list changes.
        return pos;
    }

    @Override // android.widget.Adapter
    public View getView(int pos, View convertView, ViewGroup parent) {
        View view;
        // A recycled row is reused without inflating a new one. The text and click listener below
        // are reset on every call, so no stale channel remains on a reused row.
        if (convertView == null) {
            view = LayoutInflater.from(this.act).inflate(R.layout.item_epg_channel, parent, false);
        } else {
            view = convertView;
        }
        String ch = this.list.get(pos);
        ((TextView) view.findViewById(R.id.txtChannelName)).setText(ch);
        // The new listener replaces the row's previous one, so a recycled row reports its current
        // channel, not the one it showed before.
        view.setOnClickListener(new MultiClickListener(this, 1, ch));
        return view;
    }
}
