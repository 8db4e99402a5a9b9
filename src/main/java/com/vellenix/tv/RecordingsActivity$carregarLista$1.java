/*
 * Scans the recordings folder for playable files and hands the result to the UI thread.
 * `loadRecordings` runs on the worker thread that `carregarLista` starts, filters and sorts the
 * files there, then posts `applyList` through the activity's main-looper handler. Only `applyList`
 * touches `items`, the adapter and the views, so all list changes happen on the UI thread.
 */
package com.vellenix.tv;

import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

final class RecordingsActivity$carregarLista$1 extends Lambda<Unit> implements Function0<Unit> {
    final RecordingsActivity activity;

    @Override
    public Unit invoke() {
        loadRecordings();
        return Unit.INSTANCE;
    }

    public final void loadRecordings() {
        List list;
        File dir = activity.recordingsDir();
        try {
            File[] files = dir.listFiles();
            // `listFiles` returns null when the folder is missing or unreadable; that case becomes
            // an empty list.
            if (files == null) {
                files = new File[0];
            }
            ArrayList<File> matching = new ArrayList<>();
            for (File f : files) {
                // Files of 64 bytes or fewer are skipped. For example, a 64-byte file is left out
                // and a 65-byte file is kept.
                if (f.isFile() && f.length() > 64) {
                    String name = f.getName();
                    // The third argument is `ignoreCase = false`, so the match is case-sensitive.
                    // "a.mp4" is kept, while "a.MP4" is not.
                    if (StringsKt.endsWith(name, ".ts", false)
                            || StringsKt.endsWith(name, ".mp4", false)
                            || StringsKt.endsWith(name, ".mkv", false)) {
                        matching.add(f);
                    }
                }
            }
            list = CollectionsKt.sortedWith(matching, new RecordingsActivity$carregarLista$1$invoke$$inlined$sortedByDescending$1<>());
        } catch (Exception ignored) {
            // Any failure during the scan shows as an empty folder rather than stopping the
            // thread.
            list = CollectionsKt.emptyList();
        }
        final List recordings = list;
        activity.handler.post(() -> applyList(activity, recordings));
    }

    public RecordingsActivity$carregarLista$1(RecordingsActivity activity) {
        super(0);
        this.activity = activity;
    }

    /**
     * Runs on the main thread. It replaces `items` with a copy and resets the selection to the
     * first row before the adapter redraws.
     */
    static final void applyList(RecordingsActivity activity, List list) {

        activity.items = new ArrayList<>(list);
        activity.selectedIndex = 0;
        try {
            activity.adapter.notifyDataSetChanged();
        } catch (Exception e) {
        }
        if (activity.items.isEmpty()) {
            // An empty result shows the message in place of the list.
            activity.emptyTxt.setVisibility(View.VISIBLE);
            activity.listView.setVisibility(View.GONE);
            return;
        }
        activity.emptyTxt.setVisibility(View.GONE);
        activity.listView.setVisibility(View.VISIBLE);
        try {
            // Selecting and focusing row 0 puts the D-pad on the newest recording after each load.
            activity.listView.setSelection(0);
            activity.listView.requestFocus();
        } catch (Exception e) {
        }
    }
}
