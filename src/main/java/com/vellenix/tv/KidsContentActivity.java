package com.vellenix.tv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Kids section: a list of kids categories, a grid of their movies and channels, a search field
 * and buttons to the live, movies and series screens. KidsActivity opens it.
 */
public final class KidsContentActivity extends Activity {

    /** Last trimmed search text, kept by KidsSearchTextWatcher. */
    public String ultimaQuery = "";
    public final Handler buscaHandler = new Handler(Looper.getMainLooper());
    public final Handler categoriaHandler = new Handler(Looper.getMainLooper());

    View btnKidsHome;
    EditText inputBuscarKids;
    ListView listCategoriasKids;
    GridView gridKids;
    View btnKidsLive;
    View btnKidsMovies;
    View btnKidsSeries;

    final ArrayList<String> categorias = new ArrayList<>();
    KidsCategoriasAdapter categoriasAdapter;
    KidsContentAdapter contentAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kids_content);

        btnKidsHome = findViewById(R.id.btnKidsHome);
        inputBuscarKids = findViewById(R.id.inputBuscarKids);
        listCategoriasKids = findViewById(R.id.listCategoriasKids);
        gridKids = findViewById(R.id.gridKids);
        btnKidsLive = findViewById(R.id.btnKidsLive);
        btnKidsMovies = findViewById(R.id.btnKidsMovies);
        btnKidsSeries = findViewById(R.id.btnKidsSeries);

        categoriasAdapter = new KidsCategoriasAdapter(this, categorias);
        listCategoriasKids.setAdapter(categoriasAdapter);
        contentAdapter = new KidsContentAdapter(this, new ArrayList<>());
        gridKids.setAdapter(contentAdapter);

        btnKidsHome.setOnClickListener(new KidsContentClickListener(this, 0));
        btnKidsLive.setOnClickListener(new KidsContentClickListener(this, 1));
        btnKidsMovies.setOnClickListener(new KidsContentClickListener(this, 2));
        btnKidsSeries.setOnClickListener(new KidsContentClickListener(this, 3));
    }

    public void selecionarCategoria(int position, boolean focarGrid) {
        throw new UnsupportedOperationException("TODO");
    }

    public void aplicarBusca(String query) {
        throw new UnsupportedOperationException("TODO");
    }

    /** Lowercased, trimmed and without accents: "Ação" gives "acao". */
    public String normalizar(String s) {
        String n = Normalizer.normalize(s.trim().toLowerCase(Locale.getDefault()), Normalizer.Form.NFD);
        return Pattern.compile("\\p{InCombiningDiacriticalMarks}+").matcher(n).replaceAll("");
    }

    static void onCategoryItemClick(KidsContentActivity a, AdapterView<?> parent, View view, int position, long id) {
        a.selecionarCategoria(position, true);
    }

    static void onContentItemClick(KidsContentActivity a, AdapterView<?> parent, View view, int position, long id) {
        throw new UnsupportedOperationException("TODO");
    }

    static void searchTodosInBackground(KidsContentActivity a, String query, int token) {
        throw new UnsupportedOperationException("TODO");
    }

    static void loadSearchPageInBackground(KidsContentActivity a, String query) {
        throw new UnsupportedOperationException("TODO");
    }

    static void applySearchResults(int token, KidsContentActivity a, String query, List items, int total) {
        throw new UnsupportedOperationException("TODO");
    }

    static void appendSearchPage(List items, KidsContentActivity a) {
        throw new UnsupportedOperationException("TODO");
    }

    static void loadTodosFirstPageInBackground(KidsContentActivity a, int token) {
        throw new UnsupportedOperationException("TODO");
    }

    static void onFirstPageLoaded(int token, KidsContentActivity a, int position, List items) {
        throw new UnsupportedOperationException("TODO");
    }

    static void loadTodosNextPageInBackground(KidsContentActivity a) {
        throw new UnsupportedOperationException("TODO");
    }

    static void appendPageItems(List items, KidsContentActivity a) {
        throw new UnsupportedOperationException("TODO");
    }

    static void appendMemoryPage(KidsContentActivity a) {
        throw new UnsupportedOperationException("TODO");
    }

    static void preloadGridWindow(KidsContentActivity a) {
        throw new UnsupportedOperationException("TODO");
    }

    static void preloadGridWindowPaged(KidsContentActivity a) {
        throw new UnsupportedOperationException("TODO");
    }

    static void requestGridFocus(KidsContentActivity a) {
        a.gridKids.requestFocus();
    }

    static void requestGridFocusDelayed(KidsContentActivity a) {
        throw new UnsupportedOperationException("TODO");
    }

    static boolean onHomeKey(KidsContentActivity a, View v, int keyCode, KeyEvent event) {
        throw new UnsupportedOperationException("TODO");
    }

    static boolean onSearchKey(KidsContentActivity a, View v, int keyCode, KeyEvent event) {
        throw new UnsupportedOperationException("TODO");
    }

    static boolean onCategoryListKey(KidsContentActivity a, View v, int keyCode, KeyEvent event) {
        throw new UnsupportedOperationException("TODO");
    }

    static boolean onGridKey(KidsContentActivity a, View v, int keyCode, KeyEvent event) {
        throw new UnsupportedOperationException("TODO");
    }

    static void onBackClick(KidsContentActivity a, View v) {
        a.finish();
    }

    static void openLive(KidsContentActivity a, View v) {
        a.startActivity(new Intent(a, LiveActivity.class));
    }

    static void openMovies(KidsContentActivity a, View v) {
        a.startActivity(new Intent(a, MoviesActivity.class));
    }

    static void openSeries(KidsContentActivity a, View v) {
        a.startActivity(new Intent(a, SeriesActivity.class));
    }

    /** One movie, series or channel of the kids lists, sorted by its title. */
    public static final class KidsEntry {
        private final String title;

        public KidsEntry(String title) {
            this.title = title;
        }

        public String title() {
            return title;
        }
    }

    /** Rows of the category list; a row click is forwarded as the list's item click. */
    public static final class KidsCategoriasAdapter extends BaseAdapter {
        private final KidsContentActivity activity;
        private final List<String> items;

        public KidsCategoriasAdapter(KidsContentActivity activity, List<String> items) {
            this.activity = activity;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public String getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView != null
                    ? convertView
                    : LayoutInflater.from(activity).inflate(R.layout.item_list_tv, parent, false);
            TextView text = row.findViewById(R.id.textItem);
            text.setText(items.get(position));
            row.setFocusable(true);
            row.setClickable(true);
            row.setOnClickListener(new ButtonClickListener(activity, row, position, 2));
            return row;
        }

        static void onCategoryItemClick(KidsContentActivity a, View row, int position, View clicked) {
            a.listCategoriasKids.performItemClick(row, position, position);
        }
    }
}
