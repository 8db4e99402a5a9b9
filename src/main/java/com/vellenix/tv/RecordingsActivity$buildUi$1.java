/*
 * Adapter that shows each recording in the activity's `items` as a D-pad-focusable row: an icon,
 * the file name, and a line with the date and size. Each row view is built once and then reused.
 * On every bind only its tag, texts, background and key listener are refreshed, so the listeners
 * made at build time read the current position from the tag. Row highlight follows focus and
 * `activity.selectedIndex`. OK or Enter opens the file through `abrirArquivo`, and other keys and
 * touches go to the activity's list key handler and hold listener.
 */
package com.vellenix.tv;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class RecordingsActivity$buildUi$1 extends BaseAdapter {
    /**
     * Supplies the data (`items`, `selectedIndex`) and the helpers `dp` and `humanSize`; the
     * adapter keeps no list of its own.
     */
    final RecordingsActivity activity;

    public RecordingsActivity$buildUi$1(RecordingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getCount() {
        // Reads the live list, so after `items` is replaced the adapter must be told through
        // `notifyDataSetChanged`.
        return activity.items.size();
    }

    @Override
    public Object getItem(int i) {
        return activity.items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Ids are plain positions, so the same id can point to a different file after a reload.
        return i;
    }

    @Override
    public View getView(final int i, View view, ViewGroup parent) {
        // Only a LinearLayout is reused; any other recycled view is discarded and a new row is
        // built.
        LinearLayout row = view instanceof LinearLayout ? (LinearLayout) view : null;
        if (row == null) {
            final LinearLayout newRow = new LinearLayout(activity);
            newRow.setOrientation(LinearLayout.HORIZONTAL);
            newRow.setGravity(Gravity.CENTER_VERTICAL);
            newRow.setPadding(activity.dp(14), activity.dp(12), activity.dp(14), activity.dp(12));
            newRow.setFocusable(true);
            newRow.setFocusableInTouchMode(true);
            newRow.setClickable(true);
            // The children cannot take focus, so the row is the single D-pad target and receives
            // the key events that `onRowKey` handles.
            newRow.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            ImageView iconV = new ImageView(activity);
            // The fixed ids let a reused row find its title and meta views again at bind time.
            iconV.setId(1001);
            iconV.setLayoutParams(new LinearLayout.LayoutParams(activity.dp(42), activity.dp(42)));
            iconV.setImageResource(android.R.drawable.ic_media_play);
            LinearLayout textLay = new LinearLayout(activity);
            textLay.setOrientation(LinearLayout.VERTICAL);
            textLay.setPadding(activity.dp(12), 0, 0, 0);
            TextView title = new TextView(activity);
            title.setId(1002);
            title.setTextColor(Color.WHITE);
            title.setTextSize(15.0f);
            title.setMaxLines(1);
            title.setEllipsize(TextUtils.TruncateAt.END);
            TextView meta = new TextView(activity);
            meta.setId(1003);
            meta.setTextColor(Color.parseColor("#BFFFFFFF"));
            meta.setTextSize(12.0f);
            meta.setMaxLines(1);
            meta.setEllipsize(TextUtils.TruncateAt.END);
            meta.setPadding(0, activity.dp(4), 0, 0);
            textLay.addView(title);
            textLay.addView(meta);
            newRow.addView(iconV);
            // Zero width with weight 1 gives the text column all the width left after the 42 dp
            // icon, so long names end in an ellipsis.
            newRow.addView(textLay, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
            // Focused row, or the selected one, is highlighted.
            newRow.setOnFocusChangeListener((v, hasFocus) -> onRowFocusChange(newRow, activity, v, hasFocus));
            newRow.setOnClickListener(v -> onRowClick(newRow, activity, v));
            // The row takes the touch, so it hands it to the list's hold in the list's coordinates.
            newRow.setOnTouchListener((v, e) -> {
                // The event is copied so the row's own event keeps row-local coordinates; the copy
                // is recycled after the hold listener sees it.
                MotionEvent inList = MotionEvent.obtain(e);
                inList.offsetLocation(v.getLeft(), v.getTop());
                boolean handled = activity.holdListener.onTouch(activity.listView, inList);
                inList.recycle();
                return handled;
            });
            row = newRow;
        }
        // The listeners set at build time read this tag, so it must be updated on every bind of a
        // reused row.
        row.setTag(i);
        TextView title = row.findViewById(1002);
        TextView meta = row.findViewById(1003);
        File f = activity.items.get(i);
        title.setText(f.getName());
        // Pattern is day/month/year with a 24-hour time, followed by a bullet and the size from
        // `humanSize`, for example "… • 1.50 MB".
        meta.setText(new SimpleDateFormat("dd/MM/yyyy HH:mm", new Locale("pt", "BR")).format(new Date(f.lastModified())) + " • " + activity.humanSize(f.length()));
        // A focused row keeps the highlight its focus listener set; only unfocused rows are
        // repainted by selection state.
        if (!row.hasFocus()) {
            if (i == activity.selectedIndex) {
                row.setBackgroundColor(Color.parseColor("#22FFFFFF"));
            } else {
                row.setBackgroundColor(Color.TRANSPARENT);
            }
        }
        // Replaced on every bind so the captured `i` and `f` match the item the row now shows.
        row.setOnKeyListener((v, keyCode, event) -> onRowKey(activity, i, f, v, keyCode, event));
        return row;
    }

    /**
     * On gaining focus the row is highlighted. On losing it, the highlight stays only if the row's
     * tag equals `selectedIndex`, and a missing tag clears it.
     */
    static void onRowFocusChange(LinearLayout newRow, RecordingsActivity activity, View v, boolean hasFocus) {
        try {
            if (hasFocus) {
                v.setBackgroundColor(Color.parseColor("#22FFFFFF"));
            } else {
                Object tag = newRow.getTag();
                Integer tagPos = tag instanceof Integer ? (Integer) tag : null;
                if (tagPos == null || tagPos.intValue() != activity.selectedIndex) {
                    v.setBackgroundColor(Color.TRANSPARENT);
                } else {
                    v.setBackgroundColor(Color.parseColor("#22FFFFFF"));
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Uses the tag, not a captured position, so a reused row opens the file it currently shows. A
     * row with no tag yet does nothing.
     */
    static void onRowClick(LinearLayout newRow, RecordingsActivity activity, View v) {
        Object tag = newRow.getTag();
        Integer tagPos = tag instanceof Integer ? (Integer) tag : null;
        if (tagPos != null) {
            int pos = tagPos;
            activity.selectedIndex = pos;
            activity.abrirArquivo(activity.items.get(pos));
        }
    }

    static boolean onRowKey(RecordingsActivity activity, int i, File f, View v, int keyCode, KeyEvent event) {
        // Only the press is acted on. The release returns false, so one key press opens the file
        // once.
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            activity.selectedIndex = i;
            activity.abrirArquivo(f);
            return true;
        }
        // The row holds the focus, so the list's own key listener never hears MENU, DEL and BACK.
        return RecordingsActivity.onListKey(activity, v, keyCode, event);
    }
}
