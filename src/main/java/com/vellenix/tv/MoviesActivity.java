package com.vellenix.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.jvm.functions.Function0;

/**
 * Movie catalogue screen, the sibling of SeriesActivity: categories with counts, poster grid with
 * paging, search, PIN for blocked categories, continue watching and the header buttons. Its
 * listeners and posted tasks are the Movies* dispatchers, which call the static members below.
 */
public final class MoviesActivity extends Activity {

    private SharedPreferences prefs;
    private IPTVRepo repo;
    private String BASE_URL;

    private EditText inputBuscar;
    private TextView txtBuscarHint;
    private ListView listCategorias;
    GridView gridFilmes;

    private ImageButton btnUpdateHome;
    private ImageButton btnConfigHome;
    private ImageButton btnAgendarDescanso;
    private ImageButton btnSerie;
    private ImageButton btnFilme;
    private ImageButton btnTV;

    private final ArrayList<String> categoriasDisplay = new ArrayList<>();

    private boolean emBusca = false;
    public final Handler buscaHandler = new Handler(Looper.getMainLooper());
    public String ultimaQuery = "";

    public final ArrayList<MovieItem> filmesListaPage = new ArrayList<>();

    private ExecutorService ioExecutor;

    private CategoriasAdapter categoriasAdapter;
    private MoviePosterAdapter moviesAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BASE_URL = ApiSessionHelper.INSTANCE.getServerBase(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_movies);

        prefs = getSharedPreferences("player", MODE_PRIVATE);
        repo = new IPTVRepo(this);
        ioExecutor = Executors.newSingleThreadExecutor(new BackgroundThreadFactory(5));

        try {
            Glide.with(this)
                    .load(BASE_URL + "/api/img/fundo.png")
                    .apply(GlideOptionsBgKt.getGlideOptsBg())
                    .into((ImageView) findViewById(R.id.bgFundo));
        } catch (Exception ignored) {
        }

        try {
            Glide.with(this)
                    .load("file:///android_asset/logo.png")
                    .apply(new RequestOptions())
                    .into((ImageView) findViewById(R.id.imgLogo));
        } catch (Exception ignored) {
        }

        inputBuscar = findViewById(R.id.inputBuscar);
        txtBuscarHint = findViewById(R.id.txtBuscarHint2);
        listCategorias = findViewById(R.id.listCategorias);
        gridFilmes = findViewById(R.id.gridFilmes);

        btnUpdateHome = findViewById(R.id.btnUpdateHome);
        btnConfigHome = findViewById(R.id.btnConfigHome);
        btnAgendarDescanso = findViewById(R.id.btnAgendarDescanso);
        btnSerie = findViewById(R.id.btnSerie);
        btnFilme = findViewById(R.id.btnFilme);
        btnTV = findViewById(R.id.btnTV);

        findViewById(R.id.btnHome).setOnClickListener(new MoviesClickListener(this, 0));
        btnUpdateHome.setOnClickListener(new MoviesClickListener(this, 1));
        btnConfigHome.setOnClickListener(new MoviesClickListener(this, 2));
        btnAgendarDescanso.setOnClickListener(new MoviesClickListener(this, 3));
        btnSerie.setOnClickListener(new MoviesClickListener(this, 4));
        btnFilme.setOnClickListener(new MoviesClickListener(this, 5));
        btnTV.setOnClickListener(new MoviesClickListener(this, 6));

        categoriasAdapter = new CategoriasAdapter(this);
        listCategorias.setAdapter(categoriasAdapter);

        // The adapter gets its own list: setItems clears and refills the list it was given.
        moviesAdapter = new MoviePosterAdapter(this, new ArrayList<MovieItem>());
        gridFilmes.setAdapter(moviesAdapter);

        inputBuscar.addTextChangedListener(new BuscaTextWatcher(this));
        inputBuscar.setOnKeyListener(new MoviesKeyListener(this, 2));
        listCategorias.setOnItemClickListener(new MoviesItemClickListener(this, 0));
        listCategorias.setOnKeyListener(new MoviesKeyListener(this, 0));
        gridFilmes.setOnItemClickListener(new MoviesItemClickListener(this, 1));
        gridFilmes.setOnKeyListener(new MoviesKeyListener(this, 1));
    }

    private void setHint(String msg) {
        try {
            txtBuscarHint.setText(msg);
        } catch (Exception ignored) {
        }
    }

    private void limparBuscaSeNecessario() {
        if (inputBuscar.getText().length() > 0) {
            buscaHandler.removeCallbacksAndMessages(null);
            inputBuscar.setText("");
            ultimaQuery = "";
            emBusca = false;
            setHint("");
        }
    }

    // ===================== CATEGORIES =====================

    public static void runLoadCategoriesFromDb(MoviesActivity activity, int token) {
        throw new UnsupportedOperationException("TODO");
    }

    public static void applyLoadedCategories(int token, MoviesActivity activity, ArrayList categories) {
        throw new UnsupportedOperationException("TODO");
    }

    public static void runPreloadCategoryCounts(List categories, MoviesActivity activity) {
        throw new UnsupportedOperationException("TODO");
    }

    public static void runPreloadNextCategory(MoviesActivity activity, String category) {
        throw new UnsupportedOperationException("TODO");
    }

    public void carregarFilmesCategoriaDoDb(String category, boolean focusGrid) {
        throw new UnsupportedOperationException("TODO");
    }

    // ===================== GRID PAGING =====================

    public static void runLoadCategoryFirstPage(MoviesActivity activity, String category, int token) {
        throw new UnsupportedOperationException("TODO");
    }

    public static void applyCategoryFirstPage(int token, MoviesActivity activity, String category, int total, List items) {
        throw new UnsupportedOperationException("TODO");
    }

    public static void applyNextCategoryPage(int token, MoviesActivity activity, String category, List items) {
        throw new UnsupportedOperationException("TODO");
    }

    // ===================== SEARCH =====================

    public void aplicarBusca(String query) {
        throw new UnsupportedOperationException("TODO");
    }

    public static void runLoadSearchFirstPage(MoviesActivity activity, String query, int token) {
        throw new UnsupportedOperationException("TODO");
    }

    public static void applySearchFirstPage(int token, MoviesActivity activity, String query, int total, List items) {
        throw new UnsupportedOperationException("TODO");
    }

    public static void applyNextSearchPage(int token, MoviesActivity activity, String query, List items) {
        throw new UnsupportedOperationException("TODO");
    }

    // ===================== PARENTAL PIN =====================

    public static void onPinEntered(EditText input, String pin, MoviesActivity activity, String category, AlertDialog dialog, Function0 onOk, View view) {
        throw new UnsupportedOperationException("TODO");
    }

    public static void focusPinInput(EditText input) {
        try {
            input.requestFocus();
        } catch (Exception ignored) {
        }
    }

    public static void restoreCategoryAfterPin(MoviesActivity activity, String category) {
        throw new UnsupportedOperationException("TODO");
    }

    // ===================== OPEN / CONTINUE WATCHING =====================

    public void abrirPlayerInterno(int pos, String catAtual) {
        throw new UnsupportedOperationException("TODO");
    }

    public static void saveContinueWatchingMovie(MoviesActivity activity, MovieItem item) {
        try {
            activity.repo.saveContinueWatching("movie", item.getNome(), item.getLogo(), item.getUrl(), item.getCategory(), 0L);
        } catch (Exception ignored) {
        }
    }

    public static void runRemoveContinueWatching(MoviesActivity activity, MovieItem item) {
        throw new UnsupportedOperationException("TODO");
    }

    public static void removeLongPressItem(MoviesActivity activity, int pos) {
        throw new UnsupportedOperationException("TODO");
    }

    // ===================== LISTS AND KEYS =====================

    public static void onListItemClick0(MoviesActivity activity, AdapterView parent, View view, int position, long id) {
        throw new UnsupportedOperationException("TODO");
    }

    public static void onListItemClick1(MoviesActivity activity, AdapterView parent, View view, int position, long id) {
        throw new UnsupportedOperationException("TODO");
    }

    public static boolean onCategoryKey(MoviesActivity activity, View view, int keyCode, KeyEvent event) {
        throw new UnsupportedOperationException("TODO");
    }

    public static boolean onGridKey(MoviesActivity activity, View view, int keyCode, KeyEvent event) {
        throw new UnsupportedOperationException("TODO");
    }

    public static boolean onSearchKey(MoviesActivity activity, View view, int keyCode, KeyEvent event) {
        throw new UnsupportedOperationException("TODO");
    }

    // ===================== HEADER =====================

    public static void openHome(MoviesActivity activity, View view) {
        activity.startActivity(new Intent(activity, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        activity.finish();
    }

    public static void refreshMovieList(MoviesActivity activity, View view) {
        throw new UnsupportedOperationException("TODO");
    }

    public static void openHomeActivity(MoviesActivity activity, View view) {
        try {
            activity.startActivity(new Intent(activity, HomeActivity.class));
        } catch (Exception ignored) {
        }
    }

    public static void openConfig(MoviesActivity activity, View view) {
        try {
            activity.startActivity(new Intent(activity, ConfigActivity.class));
        } catch (Exception ignored) {
        }
    }

    public static void openSeries(MoviesActivity activity, View view) {
        try {
            activity.startActivity(new Intent(activity, SeriesActivity.class));
        } catch (Exception ignored) {
        }
    }

    public static void openMovies(MoviesActivity activity, View view) {
        try {
            activity.startActivity(new Intent(activity, MoviesActivity.class));
        } catch (Exception ignored) {
        }
    }

    public static void openLiveActivity(MoviesActivity activity, View view) {
        try {
            activity.startActivity(new Intent(activity, LiveActivity.class));
        } catch (Exception ignored) {
        }
    }

    // ===================== POSTED TASKS =====================

    public static void runPostedTask0(MoviesActivity activity) {
        throw new UnsupportedOperationException("TODO");
    }

    public static void runPostedTask1(MoviesActivity activity) {
        throw new UnsupportedOperationException("TODO");
    }

    public static void runPostedTask2(MoviesActivity activity) {
        throw new UnsupportedOperationException("TODO");
    }

    public static void runPostedTask3(MoviesActivity activity) {
        throw new UnsupportedOperationException("TODO");
    }

    public static void runPostedTask4(MoviesActivity activity) {
        throw new UnsupportedOperationException("TODO");
    }

    public static void runPostedTask5(MoviesActivity activity) {
        throw new UnsupportedOperationException("TODO");
    }

    public static void runPostedTask6(MoviesActivity activity) {
        throw new UnsupportedOperationException("TODO");
    }

    public static void runPostedTask7(MoviesActivity activity) {
        throw new UnsupportedOperationException("TODO");
    }

    public static void runPostedTask8(MoviesActivity activity) {
        throw new UnsupportedOperationException("TODO");
    }

    public static void runPostedTask9(MoviesActivity activity) {
        throw new UnsupportedOperationException("TODO");
    }

    public static void runPostedTextTask0(MoviesActivity activity, String text, int first, int second) {
        throw new UnsupportedOperationException("TODO");
    }

    public static void runPostedTextTask1(MoviesActivity activity, String url, int first, int second) {
        throw new UnsupportedOperationException("TODO");
    }

    // ===================== ADAPTERS =====================

    static final class CategoriasAdapter extends BaseAdapter {
        private final MoviesActivity activity;

        CategoriasAdapter(MoviesActivity activity) {
            this.activity = activity;
        }

        @Override
        public int getCount() {
            return activity.categoriasDisplay.size();
        }

        @Override
        public String getItem(int pos) {
            return activity.categoriasDisplay.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView != null
                    ? convertView
                    : activity.getLayoutInflater().inflate(R.layout.item_list_tv, parent, false);
            TextView text = view.findViewById(R.id.textItem);

            String display = position < activity.categoriasDisplay.size() ? activity.categoriasDisplay.get(position) : "";
            text.setText(display);

            text.setSingleLine(false);
            text.setMaxLines(2);
            text.setEllipsize(TextUtils.TruncateAt.END);
            text.setSelected(true);

            view.setFocusable(true);
            view.setFocusableInTouchMode(true);
            view.setClickable(true);

            // The row is clickable, so the list no longer turns the click into an item click by
            // itself; handleCategoryRowClick forwards it.
            view.setOnClickListener(new ButtonClickListener(activity, view, position, 4));
            return view;
        }

        static void handleCategoryRowClick(MoviesActivity activity, View row, int position, View clicked) {
            activity.limparBuscaSeNecessario();
            activity.listCategorias.performItemClick(row, position, position);
        }
    }

    @Override
    protected void onDestroy() {
        try { buscaHandler.removeCallbacksAndMessages(null); } catch (Exception ignored) {}
        try { if (ioExecutor != null) ioExecutor.shutdownNow(); } catch (Exception ignored) {}
        try { if (moviesAdapter != null) moviesAdapter.clearAll(); } catch (Exception ignored) {}
        super.onDestroy();
    }
}
