/*
 * Collects the windows shown over an activity from the window manager's root list, then walks
 * their view trees to write a text dump, find views by id name or text, and paint a PNG. roots
 * underlies the rest: keyWindow picks the top-most focusable root, dump and find walk each root's
 * tree, and shot draws each root where its gravity places it. A view counts only when visible is
 * true, and the walkers stop at any view that fails it, so hidden or off-screen subtrees never
 * reach a dump or a search. text, oneLine, appId and idName build the labels that describe, rows
 * and find share, so an id name printed in a dump is the same string that find compares against.
 */
package com.vellenix.tv.host;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewRootImpl;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.util.ReflectionHelpers;

/** What a viewer sees: the windows of the top activity (its own, then its dialogs and popups), their views, a PNG of them. */
final class Screen {
    /** The root views of the windows showing over the given activity, bottom first. */
    static List<View> roots(Activity top) {
        List<View> out = new ArrayList<>();
        // A null activity yields an empty list, so keyWindow returns null and dump writes nothing
        // instead of failing.
        if (top == null) return out;
        View decor = top.getWindow().getDecorView();
        // Dialogs attached to the activity and sub-windows such as popups carry one of these two
        // tokens in their layout params, which is how roots tells them from unrelated windows.
        Object appToken = top.getWindow().getAttributes().token, windowToken = decor.getWindowToken();
        // mRoots is read by reflection and copied before the loop, so a window added or removed
        // while walking does not disturb the iteration.
        List<ViewRootImpl> impls = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mRoots");
        for (ViewRootImpl impl : new ArrayList<>(impls)) {
            View v = impl.getView();
            // Skips roots that are detached, hidden, or not yet laid out (width 0).
            if (v == null || v.getVisibility() != View.VISIBLE || v.getWidth() == 0) continue;
            Object token = v.getLayoutParams() instanceof WindowManager.LayoutParams w ? w.token : null;
            if (v == decor || token != null && (token == appToken || token == windowToken)) out.add(v);
        }
        return out;
    }

    /** The window that takes the remote's keys: the top-most focusable one. */
    static View keyWindow(Activity top) {
        List<View> roots = roots(top);
        // Walks from the last root down; a root without WindowManager.LayoutParams counts as
        // focusable, and null comes back when none qualifies.
        for (int i = roots.size() - 1; i >= 0; i--) {
            ViewGroup.LayoutParams lp = roots.get(i).getLayoutParams();
            if (!(lp instanceof WindowManager.LayoutParams w) || (w.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) return roots.get(i);
        }
        return null;
    }

    /**
     * Labels a root for dump and flush: null for the activity's own decor, "popup" for sub-window
     * types, and "dialog" for any other root, including one without WindowManager.LayoutParams,
     * whose type is taken as 0.
     */
    static String kind(View root, Activity top) {
        if (root == top.getWindow().getDecorView()) return null;
        ViewGroup.LayoutParams lp = root.getLayoutParams();
        int type = lp instanceof WindowManager.LayoutParams w ? w.type : 0;
        return type >= WindowManager.LayoutParams.FIRST_SUB_WINDOW && type <= WindowManager.LayoutParams.LAST_SUB_WINDOW ? "popup" : "dialog";
    }

    /**
     * Each non-decor root is headed by its kind at column 0, and its views start at depth 1, two
     * spaces per level.
     */
    static void dump(Activity top, StringBuilder b) {
        for (View root : roots(top)) {
            String kind = kind(root, top);
            if (kind != null) b.append(kind).append('\n');
            dump(root, 1, b);
        }
    }

    static boolean visible(View v) {
        // Requires VISIBLE, a nonzero laid-out size, and some part on screen according to
        // getGlobalVisibleRect.
        return v.getVisibility() == View.VISIBLE && v.getWidth() > 0 && v.getHeight() > 0 && v.getGlobalVisibleRect(new Rect());
    }

    private static void dump(View v, int depth, StringBuilder b) {
        // A WebView that is shown but fails visible is still walked, so its page content can still
        // reach the output.
        if (!visible(v) && !(v instanceof WebView && v.isShown())) return;
        boolean list = v instanceof AbsListView || v instanceof RecyclerView;
        // Only views worth reading get a line: lists, players, WebViews, the focused view, views
        // with an app id, and views with text. Other containers pass through without a line and
        // without deeper indent; for example, an id-less FrameLayout holding a TextView "OK" at
        // depth 1 prints only the TextView, at depth 1.
        boolean show = list || v instanceof PlayerView || v instanceof WebView || v.isFocused() || appId(v) || !text(v).isEmpty();
        int d = depth;
        if (show) {
            b.append("  ".repeat(depth)).append(describe(v)).append('\n');
            d++;
        }
        // WebView content goes to Web.dump and lists go row by row through rows; a PlayerView's
        // children are not walked because describe already reports its player.
        if (v instanceof WebView w) {
            Web.dump(w, d, b);
        } else if (list) {
            rows((ViewGroup) v, d, b);
        } else if (v instanceof ViewGroup g && !(v instanceof PlayerView)) {
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), d, b);
        }
    }

    private static void rows(ViewGroup list, int depth, StringBuilder b) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (!visible(row)) continue;
            // RecyclerView rows use their adapter position; AbsListView rows add the child index
            // to the first visible position, so with first visible 10, child 2 prints as [12].
            int pos = list instanceof RecyclerView rv ? rv.getChildAdapterPosition(row) : ((AbsListView) list).getFirstVisiblePosition() + i;
            List<String> texts = new ArrayList<>();
            List<View> nested = new ArrayList<>();
            // The texts of the whole row go on one line; lists nested inside the row are dumped
            // after it, one level deeper.
            collect(row, texts, nested);
            StringBuilder line = new StringBuilder("[" + pos + "]");
            for (String t : texts) line.append(" \"").append(t).append('"');
            if (row.isFocused() || row.hasFocus()) line.append(" focused");
            View f = row.findFocus();
            // When focus sits on a descendant of the row, that view is named by its id if it has
            // an app id, else by its quoted text.
            if (f != null && f != row) line.append(" focus=").append(appId(f) ? idName(f) : '"' + text(f) + '"');
            if (row.isSelected()) line.append(" selected");
            if (row.isActivated()) line.append(" activated");
            b.append("  ".repeat(depth)).append(line).append('\n');
            for (View n : nested) dump(n, depth + 1, b);
        }
    }

    private static void collect(View v, List<String> texts, List<View> nested) {
        if (!visible(v)) return;
        // A nested list is handed back for its own dump instead of being flattened into the row's
        // text.
        if (v instanceof AbsListView || v instanceof RecyclerView) { nested.add(v); return; }
        String t = text(v);
        if (!t.isEmpty()) texts.add(t);
        if (v instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), texts, nested);
    }

    static String describe(View v) {
        // Starts with the id name, or "-" when the view has no id, followed by the class's simple
        // name.
        StringBuilder s = new StringBuilder(v.getId() != View.NO_ID ? idName(v) : "-").append(' ').append(v.getClass().getSimpleName());
        if (v instanceof TextView t) {
            String text = text(v);
            // text() returns the hint when the real text is empty, so the raw text length decides
            // whether the label is quoted as text or marked as a hint.
            if (!text.isEmpty() && t.getText().length() > 0) s.append(" \"").append(text).append('"');
            else if (!text.isEmpty()) s.append(" hint \"").append(text).append('"');
        } else if (v.getContentDescription() != null) {
            s.append(" desc \"").append(oneLine(v.getContentDescription())).append('"');
        }
        if (v.isFocused()) s.append(" focused");
        if (v.isSelected()) s.append(" selected");
        if (v instanceof Checkable c && c.isChecked()) s.append(" checked");
        if (!v.isEnabled()) s.append(" disabled");
        // Only a determinate bar reports progress, as value/max.
        if (v instanceof ProgressBar p && !p.isIndeterminate()) s.append(" progress ").append(p.getProgress()).append('/').append(p.getMax());
        // RecyclerView and AdapterView both report their adapter's row count, which can be larger
        // than the number of rows currently on screen.
        if (v instanceof RecyclerView rv && rv.getAdapter() != null) s.append(" rows of ").append(rv.getAdapter().getItemCount());
        if (v instanceof AdapterView<?> av && av.getAdapter() != null) s.append(" rows of ").append(av.getAdapter().getCount());
        if (v instanceof PlayerView pv) s.append(' ').append(player(pv.getPlayer()));
        if (v instanceof WebView w) s.append(' ').append(Web.describe(w));
        return s.toString();
    }

    static String player(Player p) {
        if (p == null) return "no player";
        MediaItem item = p.getCurrentMediaItem();
        // Prefers the playback URI from the local configuration and falls back to the media id;
        // with no current item it prints "none".
        String url = item == null ? "none" : item.localConfiguration != null ? item.localConfiguration.uri.toString() : item.mediaId;
        // Slot 0 holds "?" so that the Player state constants 1 to 4 index straight into their
        // names.
        String[] states = {"?", "IDLE", "BUFFERING", "READY", "ENDED"};
        String s = "url=" + url + " state=" + states[p.getPlaybackState()] + (p.isPlaying() ? " playing" : p.getPlayWhenReady() ? " play-when-ready" : " paused")
            + " position=" + p.getCurrentPosition() + "ms";
        return p.getPlayerError() != null ? s + " error=\"" + p.getPlayerError().getErrorCodeName() + "\"" : s;
    }

    /** The text a viewer reads on a view: its text (dots for a password), else its hint. */
    static String text(View v) {
        if (!(v instanceof TextView t)) return "";
        CharSequence c = t.getText();
        // A password field shows one dot per character, so its length shows but its content does
        // not.
        if (c.length() > 0 && t.getTransformationMethod() instanceof PasswordTransformationMethod) return "•".repeat(c.length());
        // The hint is used only when the text is empty.
        if (c.length() == 0 && t.getHint() != null) c = t.getHint();
        return oneLine(c);
    }

    static String oneLine(CharSequence c) {
        String s = c.toString().replace('\n', ' ').trim();
        // Newlines become spaces, and anything over 120 chars is cut to 117 plus "...", giving
        // exactly 120.
        return s.length() > 120 ? s.substring(0, 117) + "..." : s;
    }

    static boolean appId(View v) {
        // The unsigned shift compares the id's top 8 bits with 0x7f without sign extension.
        return v.getId() != View.NO_ID && v.getId() >>> 24 == 0x7f;
    }

    static String idName(View v) {
        try {
            String name = v.getResources().getResourceEntryName(v.getId());
            // App ids print as the bare entry name and other ids as "package:name"; an id the
            // resources cannot resolve falls back to "#" plus its hex value.
            return appId(v) ? name : v.getResources().getResourcePackageName(v.getId()) + ":" + name;
        } catch (Exception e) {
            return "#" + Integer.toHexString(v.getId());
        }
    }

    /** Visible views, top window first, that have the id name ("name" or "package:name") or show the text. */
    static List<View> find(Activity top, String id, String text) {
        List<View> out = new ArrayList<>();
        List<View> roots = roots(top);
        // Exact matches are gathered first, from the top window down; only when a text search
        // finds none exactly does it fall back to a case-insensitive substring match.
        for (int i = roots.size() - 1; i >= 0; i--) find(roots.get(i), id, text, out);
        if (text != null && out.isEmpty()) {
            for (int i = roots.size() - 1; i >= 0; i--) findContaining(roots.get(i), text, out);
        }
        // The stable sort moves views that have or hold focus to the front and otherwise keeps the
        // top-window-first order, so one() picks a focused match first.
        out.sort((a, c) -> Boolean.compare(c.hasFocus(), a.hasFocus()));
        return out;
    }

    private static void find(View v, String id, String text, List<View> out) {
        if (!visible(v)) return;
        if (id != null && v.getId() != View.NO_ID && (idName(v).equals(id))) out.add(v);
        if (text != null && text(v).equals(text)) out.add(v);
        if (v instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) find(g.getChildAt(i), id, text, out);
    }

    private static void findContaining(View v, String text, List<View> out) {
        if (!visible(v)) return;
        if (!text(v).isEmpty() && text(v).toLowerCase().contains(text.toLowerCase())) out.add(v);
        if (v instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) findContaining(g.getChildAt(i), text, out);
    }

    /** A PNG of the display: the windows over the top activity, each drawn by Robolectric's NATIVE graphics, dimmed behind a dialog that asks for it. */
    static void shot(Activity top, String file) throws IOException {
        // The canvas takes the size of the system display metrics and starts black.
        DisplayMetrics m = Resources.getSystem().getDisplayMetrics();
        Bitmap screen = Bitmap.createBitmap(m.widthPixels, m.heightPixels, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        canvas.drawColor(Color.BLACK);
        for (View root : roots(top)) {
            Rect at = new Rect(0, 0, root.getWidth(), root.getHeight());
            if (root.getLayoutParams() instanceof WindowManager.LayoutParams w) {
                // The dim is painted over everything drawn so far, before the dialog itself, with
                // alpha dimAmount × 255; for example, 0.6 gives 153.
                if ((w.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) canvas.drawColor(Color.argb(Math.round(w.dimAmount * 255), 0, 0, 0));
                // A gravity of 0 is treated as top-start; Gravity.apply places the window inside
                // the display rect with its x and y offsets, and roots without WindowManager
                // params stay at 0,0.
                Gravity.apply(w.gravity == 0 ? Gravity.TOP | Gravity.START : w.gravity, root.getWidth(), root.getHeight(),
                    new Rect(0, 0, m.widthPixels, m.heightPixels), w.x, w.y, at);
            }
            Bitmap window = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            // Each window is drawn into its own bitmap and then copied onto the screen at its
            // place.
            root.draw(new Canvas(window));
            canvas.drawBitmap(window, at.left, at.top, null);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
