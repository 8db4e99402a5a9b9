/*
 * Shows the movie catalogue as a category list with counts beside a poster grid that loads 40
 * items at a time, with search, a PIN for locked categories and a long-press removal in "Continuar
 * assistindo". Each load follows the same path: a UI event sets state on the main thread, a task
 * on the single worker thread queries IPTVRepo, and the result is posted back to an apply method.
 * The apply method checks loadToken and currentSelectedCategory before it touches filmesListaPage,
 * the paging fields or the adapter. Category counts are written by the worker into
 * categoryCountMap and shown when refreshCategoryDisplayList rebuilds the labels. The categories
 * must be loaded before any selection, paging or key handling has data to work on.
 */
package com.vellenix.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.jvm.functions.Function0;

/**
 * Movie catalogue screen, the sibling of SeriesActivity: categories with counts, poster grid with
 * paging, search, PIN for blocked categories, continue watching and the header buttons. Its
 * listeners and posted tasks are the Movies* dispatchers, which call the static members below.
 */
public final class MoviesActivity extends Activity {

    /**
     * The "player" preferences, which hold the adult-block switch, the PIN, the set of blocked
     * movie categories and the session unlock flag.
     */
    private SharedPreferences prefs;
    private IPTVRepo repo;
    /**
     * Server base read in onCreate before Glide uses it for the background image URL.
     */
    private String BASE_URL;

    private EditText inputBuscar;
    private TextView txtBuscarHint;
    private ListView listCategorias;
    /**
     * The key handling's row and column checks assume this grid really has numCols columns.
     */
    GridView gridFilmes;

    private ImageButton btnUpdateHome;
    private ImageButton btnConfigHome;
    private ImageButton btnAgendarDescanso;
    private ImageButton btnSerie;
    private ImageButton btnFilme;
    private ImageButton btnTV;

    /**
     * Parallel to categoriasLista, index for index. It is rebuilt whole by
     * refreshCategoryDisplayList and read by CategoriasAdapter.
     */
    private final ArrayList<String> categoriasDisplay = new ArrayList<>();

    /**
     * True while a search of two or more characters is on screen. While it is set,
     * cancelarLongPress leaves the hint alone and onGridKey skips the long-press handling.
     */
    private boolean emBusca = false;
    /**
     * Cleared whenever the search field is emptied and in onDestroy, so nothing queued on it runs
     * after that.
     */
    public final Handler buscaHandler = new Handler(Looper.getMainLooper());
    public String ultimaQuery = "";

    /**
     * All items loaded so far for the current category or search, in order. Grid positions index
     * it when an item is opened or removed. The adapter keeps its own copy, so appends go to both.
     */
    public final ArrayList<MovieItem> filmesListaPage = new ArrayList<>();

    /**
     * A single thread, so counts, pages, saves and removals run one at a time in submission order.
     * A page load queued behind a batch of count tasks waits for them to finish.
     */
    private ExecutorService ioExecutor;

    private CategoriasAdapter categoriasAdapter;
    private MoviePosterAdapter moviesAdapter;

    /**
     * The two fixed entries are matched by equals against raw category names. That routes them to
     * the favourite and continue-watching lists instead of the paged category query.
     */
    private static final String FAVORITOS = "⭐ Favoritos";
    private static final String CONTINUAR = "Continuar assistindo";
    private static final String BLOQUEADO = "🔒 Conteúdo bloqueado (aperte OK para liberar)";
    // The key ConfigActivity writes and resets for the session-wide adult unlock.
    private static final String UNLOCKED_SESSION_KEY = "adult_session_unlocked";
    /**
     * Page size for both the database queries and slice.
     */
    private static final int PAGE_SIZE = 40;
    private static final int LOAD_MORE_THRESHOLD = 12;

    /**
     * Main-thread handler that worker results are posted to. It also carries the one-second
     * polling after a refresh.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds only the delayed hover load, so it can be cleared without touching other posts.
     */
    private final Handler categoriaHoverHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds only the 3-second removal timer.
     */
    private final Handler longPressHandler = new Handler(Looper.getMainLooper());

    // Raw category names; categoriasDisplay holds their labels ("🔒 Name (n)").
    private final ArrayList<String> categoriasLista = new ArrayList<>();
    // Counts by raw name, written by the worker; a category not counted yet shows (0).
    private final ConcurrentHashMap<String, Integer> categoryCountMap = new ConcurrentHashMap<>();
    /**
     * Categories whose next-category count is queued or running, so the same one is not queued
     * twice. An entry is removed in the worker's finally block.
     */
    private final Set<String> categoryPreloading = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Categories unlocked by PIN on this screen. The set lives only as long as this activity.
     */
    private final HashSet<String> unlockedCats = new HashSet<>();

    /**
     * Every first-page load of a category or search increments the token; a background result is
     * dropped on the main thread unless the token still matches. Appends read it without
     * incrementing, so a new first load discards a pending append.
     */
    private final AtomicInteger loadToken = new AtomicInteger(0);
    /**
     * Position in categoriasLista of the last category moved to or chosen; -1 before any. During a
     * search it still names the category underneath.
     */
    private int ultimaCategoria = -1;
    /**
     * Either a raw category name or "__BUSCA__" followed by the query. Every apply method compares
     * against it, so a result for anything else is dropped.
     */
    private String currentSelectedCategory = "";
    /**
     * Category that appends page through. It is set only by loadCategoryFirstPage.
     */
    private String currentDbCategory = "";
    private String currentSearchQuery = "";
    /**
     * The hovered category and its position, checked again when the delayed hover task runs.
     */
    private String pendingCategoria = "";
    private int pendingCategoriaPos = -1;
    /**
     * Set by OK on a category or by carregarFilmesCategoriaDoDb. applyCategoryFirstPage consumes
     * and clears it after moving focus to the grid.
     */
    private boolean focarGridAoCarregar = false;

    /**
     * Paging state. currentLoadedOffset is the number of items fetched, used as the next query
     * offset. totalItemsCurrentCategory is the count from the first load, and reachedEndOfPages
     * stops further appends.
     */
    private int currentLoadedOffset = 0;
    private int totalItemsCurrentCategory = 0;
    private boolean isAppendingPage = false;
    private boolean reachedEndOfPages = false;
    private boolean isInitialLoading = false;
    private boolean isDbSearchMode = false;
    /**
     * Column count used by onGridKey. It is replaced in onCreate by the grid's own value when that
     * value is positive.
     */
    private int numCols = 5;

    /**
     * Long-press state for removal from "Continuar assistindo": start time, whether the timer has
     * fired, the position it belongs to, and the time until which grid clicks are ignored.
     */
    private long longPressStartedAt = 0L;
    private long suppressNextClickUntil = 0L;
    private boolean longPressTriggered = false;
    private int longPressActivePos = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BASE_URL = ApiSessionHelper.INSTANCE.getServerBase(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_movies);

        prefs = getSharedPreferences("player", MODE_PRIVATE);
        repo = new IPTVRepo(this);
        // Every background task of this screen runs on this one executor. onDestroy shuts it down.
        ioExecutor = Executors.newSingleThreadExecutor(new BackgroundThreadFactory(5));

        // Both image loads sit inside try blocks, so a failed load cannot stop the rest of the
        // setup.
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

        // The header buttons go through MoviesClickListener with an index each; the settings
        // button calls openConfig directly.
        findViewById(R.id.btnHome).setOnClickListener(new MoviesClickListener(this, 0));
        btnUpdateHome.setOnClickListener(new MoviesClickListener(this, 1));
        btnConfigHome.setOnClickListener(view -> openConfig(this, view));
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

        // D-pad focus moving over the list fires this callback, so any search text is cleared
        // before the new category is handled.
        listCategorias.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                limparBuscaSeNecessario();
                ultimaCategoria = position;
                // ultimaCategoria is written before the bounds check, so an out-of-range position
                // is still remembered.
                if (position < 0 || position >= categoriasLista.size()) return;
                String rawCat = categoriasLista.get(position);
                currentSelectedCategory = rawCat;
                // A locked category cancels any hover load still waiting, so an earlier category
                // cannot appear under the lock message.
                if (isCategoryBlocked(rawCat)) {
                    categoriaHoverHandler.removeCallbacksAndMessages(null);
                    mostrarBloqueado();
                    return;
                }
                // Moving quickly through the list only loads the category where it stops, 25 ms later.
                categoriaHoverHandler.removeCallbacksAndMessages(null);
                pendingCategoria = rawCat;
                pendingCategoriaPos = position;
                categoriaHoverHandler.postDelayed(new MoviesActionRunnable(MoviesActivity.this, 0), 25);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Every scroll callback warms poster loading for the visible cells and checks whether
        // another page is due.
        gridFilmes.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (visibleItemCount <= 0 || totalItemCount <= 0) return;
                // Example: first 30, 12 visible, 40 total gives min(41, 39) = 39.
                int lastVisible = Math.min(firstVisibleItem + visibleItemCount - 1, totalItemCount - 1);
                moviesAdapter.preloadVisibleWindow(firstVisibleItem, lastVisible);
                maybeLoadMoreByScroll(lastVisible);
            }
        });

        // A column count that is not above 0 falls back to 5. The grid is set to the chosen value
        // so the grid and the key checks agree.
        numCols = gridFilmes.getNumColumns() > 0 ? gridFilmes.getNumColumns() : 5;
        gridFilmes.setNumColumns(numCols);

        // Starts the whole load chain: categories, then selection of the first category, then the
        // counts.
        carregarCategoriasDoDb();
    }

    /**
     * Back from the details or the player: favourites and continue watching may have changed, so
     * their counts are taken again and the one on screen is reloaded.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        handler.post(new MoviesActionRunnable(this, 8));
    }

    @Override
    public void onBackPressed() {
        // Cancelled first, so a running removal timer cannot fire once focus has left the grid or
        // the screen has closed.
        cancelarLongPress();
        // Back from the grid returns to the categories; back from anywhere else closes the screen.
        if (gridFilmes.hasFocus()) listCategorias.requestFocus();
        else finish();
    }

    private void carregarCategoriasDoDb() {
        // The increment drops any first page still in flight. A category or search load started
        // before the categories arrive increments the token too, which makes the category result
        // itself be dropped.
        int token = loadToken.incrementAndGet();
        setHint("Carregando catálogo...");
        ioExecutor.execute(new MoviesIndexRunnable(this, token, 1));
    }

    /**
     * Out-of-range positions are ignored. The search flag and hint are reset, then a locked
     * category shows the lock message and an open one loads its first page.
     */
    private void selecionarCategoria(int pos) {
        if (pos < 0 || pos >= categoriasLista.size()) return;
        ultimaCategoria = pos;
        emBusca = false;
        setHint("");
        String rawCat = categoriasLista.get(pos);
        currentSelectedCategory = rawCat;
        if (isCategoryBlocked(rawCat)) {
            mostrarBloqueado();
            return;
        }
        loadCategoryFirstPage(rawCat);
    }

    /**
     * Empties the grid and the paging without changing the token. A load in flight for another
     * category is dropped instead by the category check in the apply step.
     */
    private void mostrarBloqueado() {
        resetPaging();
        moviesAdapter.setItems(new ArrayList<MovieItem>());
        setHint(BLOQUEADO);
    }

    private void loadCategoryFirstPage(String categoryName) {
        currentSelectedCategory = categoryName;
        currentDbCategory = categoryName;
        currentSearchQuery = "";
        isDbSearchMode = false;
        // The token is incremented before the paging reset, so an append still in flight carries
        // the old token and is discarded.
        int token = loadToken.incrementAndGet();
        resetPaging();
        // Set after resetPaging, which clears it, so updateGridStatus shows the loading text until
        // the first page arrives.
        isInitialLoading = true;
        moviesAdapter.setItems(new ArrayList<MovieItem>());
        updateGridStatus("");
        ioExecutor.execute(new MoviesQueryRunnable(this, categoryName, token, 1));
    }

    private void loadSearchFirstPage(String q) {
        int token = loadToken.incrementAndGet();
        // The prefix keeps search keys apart from category names in currentSelectedCategory.
        currentSelectedCategory = "__BUSCA__" + q;
        currentSearchQuery = q;
        isDbSearchMode = true;
        resetPaging();
        isInitialLoading = true;
        moviesAdapter.setItems(new ArrayList<MovieItem>());
        setHint("Buscando...");
        ioExecutor.execute(new MoviesQueryRunnable(this, q, token, 0));
    }

    /**
     * The next page is fetched once the last visible cell comes within 12 items of the end of
     * what is loaded.
     */
    private void maybeLoadMoreByScroll(int lastVisibleIndex) {
        // Only one append at a time, none after the last page, and none while nothing is loaded.
        if (isAppendingPage || reachedEndOfPages || filmesListaPage.isEmpty()) return;
        // Example: with 40 loaded, the next page is requested once the last visible index reaches
        // 28.
        if (lastVisibleIndex < Math.max(0, filmesListaPage.size() - LOAD_MORE_THRESHOLD)) return;
        int token = loadToken.get();
        int offset = currentLoadedOffset;
        if (isDbSearchMode) {
            if (currentSearchQuery.trim().isEmpty()) return;
            // Set before the task is queued. The finally block of the matching apply method clears
            // it, even when that result is dropped.
            isAppendingPage = true;
            ioExecutor.execute(new MoviesItemRunnable(currentSearchQuery, this, token, offset));
        } else {
            if (currentDbCategory.trim().isEmpty()) return;
            isAppendingPage = true;
            ioExecutor.execute(new MoviesItemRunnable(this, currentDbCategory, token, offset));
        }
    }

    /**
     * Empties filmesListaPage but not the adapter, so callers pass the adapter its new items
     * themselves.
     */
    private void resetPaging() {
        currentLoadedOffset = 0;
        totalItemsCurrentCategory = 0;
        isAppendingPage = false;
        reachedEndOfPages = false;
        isInitialLoading = false;
        filmesListaPage.clear();
    }

    /**
     * Example: 40 loaded of 130 gives "Mostrando 40 de 130"; once every item is loaded the hint
     * is empty.
     */
    private void updateGridStatus(String extra) {
        int shown = filmesListaPage.size();
        int total = totalItemsCurrentCategory;
        String msg;
        // Branch order matters. Loading wins; with no count, extra or "Sem itens" is shown; at the
        // end only extra is shown; otherwise extra is followed by "shown/total".
        if (isInitialLoading) msg = "Carregando...";
        else if (total <= 0 && !extra.isEmpty()) msg = extra;
        else if (total <= 0) msg = "Sem itens";
        else if (reachedEndOfPages) msg = extra;
        else if (extra.isEmpty()) msg = "Mostrando " + shown + " de " + total;
        else msg = extra + " • " + shown + "/" + total;
        setHint(msg);
    }

    /**
     * Rebuilt from scratch each time, so a count or a lock that changes shows up on the next call.
     * A category not counted yet gets (0).
     */
    private void refreshCategoryDisplayList() {
        categoriasDisplay.clear();
        for (String cat : categoriasLista) {
            Integer count = categoryCountMap.get(cat);
            String base = isCategoryBlocked(cat) ? "🔒 " + cat : cat;
            categoriasDisplay.add(base + " (" + (count == null ? 0 : count) + ")");
        }
        categoriasAdapter.notifyDataSetChanged();
    }

    /**
     * Called from worker tasks. The fixed categories are counted by fetching their whole list.
     */
    private int countCategory(String cat) {
        if (FAVORITOS.equals(cat)) return repo.listFavoriteMovies().size();
        if (CONTINUAR.equals(cat)) return repo.listContinueWatchingMovies().size();
        return repo.countMoviesByCategory(cat);
    }

    /**
     * The fixed categories are fetched whole and cut in memory; the others page through the
     * database with offset and limit.
     */
    private List<MovieItem> pageOf(String cat, int offset) {
        if (FAVORITOS.equals(cat)) return slice(repo.listFavoriteMovies(), offset);
        if (CONTINUAR.equals(cat)) return slice(repo.listContinueWatchingMovies(), offset);
        return repo.listMoviesByCategoryPaged(cat, offset, PAGE_SIZE);
    }

    /**
     * Example: 95 items at offset 80 gives items 80 to 94, that is 15; offset 95 gives an empty
     * page, which the append step treats as the end.
     */
    private static List<MovieItem> slice(List<MovieItem> all, int offset) {
        if (offset >= all.size()) return new ArrayList<>();
        return new ArrayList<>(all.subList(offset, Math.min(all.size(), offset + PAGE_SIZE)));
    }

    private void setCategoryCount(String cat, int count) {
        categoryCountMap.put(cat, count);
    }

    private boolean isAdultBlockEnabled() {
        // Defaults to false, so no category is locked unless the switch is stored as true.
        return prefs.getBoolean("adult_block_enabled", false);
    }

    private String getAdultPin() {
        // The null check guarantees the later length and equals calls get a string.
        String pin = prefs.getString("adult_pin", "0000");
        return pin == null ? "0000" : pin;
    }

    /**
     * Favourites and continue watching are never locked. A session unlock opens every category;
     * otherwise the "blocked_movie_cats" set decides, less the categories unlocked on this screen.
     */
    private boolean isCategoryBlocked(String category) {
        if (FAVORITOS.equals(category) || CONTINUAR.equals(category)) return false;
        if (prefs.getBoolean(UNLOCKED_SESSION_KEY, false)) return false;
        if (unlockedCats.contains(category)) return false;
        // A missing set reads as empty, so no category is locked by the set.
        Set<String> blocked = prefs.getStringSet("blocked_movie_cats", Collections.<String>emptySet());
        return blocked != null && blocked.contains(category);
    }

    /**
     * Goes by ultimaCategoria, not currentSelectedCategory, so during a search it still names the
     * category chosen before.
     */
    private String categoriaAtual() {
        return ultimaCategoria >= 0 && ultimaCategoria < categoriasLista.size() ? categoriasLista.get(ultimaCategoria) : "";
    }

    /**
     * No dialog opens while blocking is off or the stored PIN is shorter than 4 characters. onOk
     * runs only after a matching PIN.
     */
    private void pedirPin(String categoria, Function0 onOk) {
        if (!isAdultBlockEnabled()) {
            Toast.makeText(this, "Ative o bloqueio adulto e defina um PIN em Configurações", Toast.LENGTH_SHORT).show();
            return;
        }
        String pin = getAdultPin();
        if (pin.length() < 4) {
            Toast.makeText(this, "Defina um PIN em Configurações", Toast.LENGTH_SHORT).show();
            return;
        }
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(24, 18, 24, 6);
        TextView title = new TextView(this);
        title.setText("Digite o PIN para liberar:");
        title.setTextColor(Color.WHITE);
        TextView cat = new TextView(this);
        cat.setText(categoria);
        cat.setTextColor(Color.parseColor("#00FF99"));
        cat.setPadding(0, 6, 0, 12);
        EditText etPin = new EditText(this);
        etPin.setHint("PIN (4 dígitos)");
        etPin.setTextColor(Color.WHITE);
        // A numeric password field; the length filter lets up to 6 digits be typed, and
        // onPinEntered compares the text exactly.
        etPin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        etPin.setSingleLine(true);
        etPin.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        container.addView(title);
        container.addView(cat);
        container.addView(etPin);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Conteúdo bloqueado")
                .setView(container)
                .setCancelable(true)
                .setPositiveButton("Entrar", null)
                .setNegativeButton("Cancelar", null)
                .create();
        dialog.show();
        // Set after show(): a wrong PIN keeps the dialog open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(new DialogConfirmClickListener(etPin, pin, this, categoria, dialog, onOk, 0));
        // Focus on the PIN field is requested through a task posted 80 ms after show().
        handler.postDelayed(new EditTextRunnable(etPin, 1), 80);
    }

    /** Opens the item at pos, behind the PIN while its category is locked. */
    private void abrirPlayer(int pos) {
        // The lock is checked on the category chosen in the list, also when the grid shows search
        // results.
        String catAtual = categoriaAtual();
        if (isCategoryBlocked(catAtual)) {
            pedirPin(catAtual, new AbrirPlayerCallback(pos, this, catAtual));
            return;
        }
        abrirPlayerInterno(pos, catAtual);
    }

    private void iniciarLongPress(int pos) {
        // Any earlier timer is cancelled first. The position is stored so removeLongPressItem can
        // tell that the firing timer belongs to this item.
        cancelarLongPress();
        longPressActivePos = pos;
        longPressStartedAt = SystemClock.elapsedRealtime();
        longPressTriggered = false;
        longPressHandler.postDelayed(new MoviesIndexRunnable(this, pos, 0), 3000L);
        setHint("Segure 3s para remover");
    }

    private void finalizarLongPress(int pos) {
        // Outside "Continuar assistindo" a key-up only clears the long-press state.
        if (!CONTINUAR.equals(categoriaAtual())) {
            cancelarLongPress();
            return;
        }
        // Example: released after 1200 ms, the item opens; released after 3100 ms, the open is
        // suppressed for 800 ms.
        long elapsed = SystemClock.elapsedRealtime() - longPressStartedAt;
        longPressHandler.removeCallbacksAndMessages(null);
        // After a removal, or a release past 3 s, the key-up must not open the item.
        if (longPressTriggered || elapsed >= 3000L) {
            suppressNextClickUntil = SystemClock.elapsedRealtime() + 800L;
            cancelarLongPress();
            return;
        }
        cancelarLongPress();
        abrirPlayer(pos);
    }

    private void cancelarLongPress() {
        longPressHandler.removeCallbacksAndMessages(null);
        longPressActivePos = -1;
        longPressStartedAt = 0L;
        longPressTriggered = false;
        // During a search the hint holds result text and is left in place.
        if (!emBusca) setHint("");
    }

    private void preloadGridWindow() {
        try {
            // Jumps back to the first cell, then warms posters from the first visible position
            // through as many cells as the grid currently has.
            gridFilmes.setSelection(0);
            int first = Math.max(0, gridFilmes.getFirstVisiblePosition());
            int last = Math.max(0, first + gridFilmes.getChildCount() - 1);
            moviesAdapter.preloadVisibleWindow(first, last);
        } catch (Exception ignored) {
        }
    }

    /**
     * Warms only the count of the category after the selected one, unless it is counted, being
     * counted or locked.
     */
    private void preloadNextCategory(String selected) {
        // A name missing from the list gives indexOf -1 and so next = 0, which the check below
        // rejects.
        int next = categoriasLista.indexOf(selected) + 1;
        if (next <= 0 || next >= categoriasLista.size()) return;
        String nextRaw = categoriasLista.get(next);
        if (categoryCountMap.containsKey(nextRaw)) return;
        // add returns false when the name is already queued, so it is not queued twice.
        if (isCategoryBlocked(nextRaw) || !categoryPreloading.add(nextRaw)) return;
        ioExecutor.execute(new MoviesRunnable(this, nextRaw));
    }

    /**
     * Hint updates never throw out of this method.
     */
    private void setHint(String msg) {
        try {
            txtBuscarHint.setText(msg);
        } catch (Exception ignored) {
        }
    }

    private void limparBuscaSeNecessario() {
        // Only acts when the field has text. It drops any pending search post along with the query
        // and the flag.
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
        // Each source that throws leaves an empty list, so one failing source still yields the
        // other's categories.
        List<String> categoriasXtream = new ArrayList<>();
        List<String> categoriasDb = new ArrayList<>();
        try {
            categoriasXtream = activity.repo.listMovieCategoriesFromXtream();
        } catch (Exception ignored) {
        }
        try {
            categoriasDb = activity.repo.listMovieCategories();
        } catch (Exception ignored) {
        }
        // The Xtream order for the categories the database holds, then the database-only ones;
        // trimmed, without blanks or duplicates. Xtream [B, A, X] with database [A, B, C] gives [B, A, C].
        LinkedHashSet<String> existentes = new LinkedHashSet<>();
        for (String c : categoriasDb) {
            if (!c.trim().isEmpty()) existentes.add(c.trim());
        }
        LinkedHashSet<String> ordenadas = new LinkedHashSet<>();
        for (String c : categoriasXtream) {
            if (existentes.contains(c.trim())) ordenadas.add(c.trim());
        }
        ordenadas.addAll(existentes);
        // The token goes with the result, so categories from an outdated load are dropped on the
        // main thread.
        activity.handler.post(new ActionRunnable(token, activity, new ArrayList<>(ordenadas), 5));
    }

    public static void applyLoadedCategories(int token, MoviesActivity activity, ArrayList categories) {
        // Dropped if any later category, search or catalogue load has incremented the token.
        if (token != activity.loadToken.get()) return;
        // The two fixed categories always come first.
        activity.categoriasLista.clear();
        activity.categoriasLista.add(FAVORITOS);
        activity.categoriasLista.add(CONTINUAR);
        for (Object c : categories) activity.categoriasLista.add((String) c);
        // Counts are cleared, so every category is counted again by the task queued below.
        activity.categoryCountMap.clear();
        activity.refreshCategoryDisplayList();

        // The first entry, the favourites, is selected and loaded at once, before any counts
        // exist.
        activity.listCategorias.setSelection(0);
        activity.selecionarCategoria(0);
        activity.handler.post(new MoviesActionRunnable(activity, 7));
        // A copy of the list goes to the worker, so a later change on the main thread does not
        // affect the task.
        activity.ioExecutor.execute(new MultiTaskRunnable(new ArrayList<>(activity.categoriasLista), 18, activity));
    }

    public static void runPreloadCategoryCounts(List categories, MoviesActivity activity) {
        // Each finished count refreshes the labels, so they fill in one by one; a failed query counts 0.
        for (Object o : categories) {
            String cat = (String) o;
            // Categories already counted, for example by a first-page load, are not queried again.
            if (activity.categoryCountMap.containsKey(cat)) continue;
            int count = 0;
            try {
                count = activity.countCategory(cat);
            } catch (Exception ignored) {
            }
            activity.setCategoryCount(cat, count);
            activity.handler.post(new MoviesActionRunnable(activity, 1));
        }
    }

    public static void runPreloadNextCategory(MoviesActivity activity, String category) {
        // A failed count stores nothing, so a later preload may try again; the finally block frees
        // the name in both cases.
        try {
            activity.setCategoryCount(category, activity.countCategory(category));
            activity.handler.post(new MoviesActionRunnable(activity, 5));
        } catch (Exception ignored) {
        } finally {
            activity.categoryPreloading.remove(category);
        }
    }

    /**
     * Public entry by raw name. A name not in the list is ignored. Pending hover loads are
     * cleared, so they cannot replace this choice.
     */
    public void carregarFilmesCategoriaDoDb(String category, boolean focusGrid) {
        int pos = categoriasLista.indexOf(category);
        if (pos < 0) return;
        limparBuscaSeNecessario();
        categoriaHoverHandler.removeCallbacksAndMessages(null);
        focarGridAoCarregar = focusGrid;
        selecionarCategoria(pos);
    }

    // ===================== GRID PAGING =====================

    public static void runLoadCategoryFirstPage(MoviesActivity activity, String category, int token) {
        // Count and page are fetched separately; a failed count gives 0 and a failed page gives an
        // empty list.
        int total = 0;
        List<MovieItem> page = new ArrayList<>();
        try {
            total = activity.countCategory(category);
        } catch (Exception ignored) {
        }
        try {
            page = activity.pageOf(category, 0);
        } catch (Exception ignored) {
        }
        // The count is stored even when the token has gone stale, so the label benefits either
        // way.
        activity.setCategoryCount(category, total);
        activity.handler.post(new FirstPageRunnable(token, activity, category, total, page, 0));
    }

    public static void applyCategoryFirstPage(int token, MoviesActivity activity, String category, int total, List items) {
        // Dropped when a newer load has started or the selection has moved to another category.
        if (token != activity.loadToken.get()) return;
        if (!category.equals(activity.currentSelectedCategory)) return;
        // Shows the count just stored beside the category.
        activity.refreshCategoryDisplayList();
        activity.resetPaging();
        activity.totalItemsCurrentCategory = total;
        for (Object o : items) activity.filmesListaPage.add((MovieItem) o);
        // Example: total 130 with 40 loaded leaves paging open; total 25 with 25 loaded marks the
        // end.
        activity.currentLoadedOffset = items.size();
        // With a failed count (0) the first page alone is the end.
        activity.reachedEndOfPages = activity.currentLoadedOffset >= total;
        activity.moviesAdapter.setItems(activity.filmesListaPage);
        activity.updateGridStatus("");
        if (!activity.filmesListaPage.isEmpty()) {
            // Posted so it runs once the grid has laid out the new cells.
            activity.gridFilmes.post(new MoviesActionRunnable(activity, 4));
            if (activity.focarGridAoCarregar) activity.gridFilmes.post(new MoviesActionRunnable(activity, 6));
        }
        activity.focarGridAoCarregar = false;
        // Queues the count of the next category in the list.
        activity.preloadNextCategory(category);
    }

    public static void applyNextCategoryPage(int token, MoviesActivity activity, String category, List items) {
        // The finally block always clears the append flag, so the scroll can ask again after a
        // dropped result.
        try {
            if (token != activity.loadToken.get()) return;
            if (!category.equals(activity.currentSelectedCategory)) return;
            // An empty page ends paging whatever the count said.
            if (items.isEmpty()) {
                activity.reachedEndOfPages = true;
                activity.updateGridStatus("");
                return;
            }
            for (Object o : items) activity.filmesListaPage.add((MovieItem) o);
            // Example: 80 + 40 = 120 of 130 keeps paging open; a final page of 10 reaches 130 and
            // ends it.
            activity.currentLoadedOffset += items.size();
            activity.reachedEndOfPages = activity.currentLoadedOffset >= activity.totalItemsCurrentCategory;
            // Only the new items go to the adapter, which keeps its own list.
            activity.moviesAdapter.addItems((List<MovieItem>) items);
            activity.updateGridStatus("");
        } finally {
            activity.isAppendingPage = false;
        }
    }

    // ===================== SEARCH =====================

    public void aplicarBusca(String query) {
        String q = query.trim();
        // A locked category blocks searching as well and shows the lock message instead.
        if (isCategoryBlocked(categoriaAtual())) {
            setHint(BLOQUEADO);
            return;
        }
        // Under 2 characters nothing is searched; a search on screen gives way to the category.
        if (q.length() < 2) {
            if (emBusca) {
                emBusca = false;
                setHint("");
                if (ultimaCategoria >= 0) selecionarCategoria(ultimaCategoria);
            }
            return;
        }
        // Set before the load so the long-press and hint handling treat the grid as search
        // results.
        emBusca = true;
        loadSearchFirstPage(q);
    }

    public static void runLoadSearchFirstPage(MoviesActivity activity, String query, int token) {
        int total = 0;
        List<MovieItem> page = new ArrayList<>();
        try {
            // A failed count gives 0, which the apply step shows as "Resultados: 0" even when a
            // page came back.
            total = activity.repo.countSearchMovies(query);
        } catch (Exception ignored) {
        }
        try {
            page = activity.repo.searchMoviesPaged(query, 0, PAGE_SIZE);
        } catch (Exception ignored) {
        }
        activity.handler.post(new FirstPageRunnable(token, activity, query, total, page, 1));
    }

    public static void applySearchFirstPage(int token, MoviesActivity activity, String query, int total, List items) {
        // Same two checks as for categories, against the "__BUSCA__" key of this query.
        if (token != activity.loadToken.get()) return;
        if (!activity.currentSelectedCategory.equals("__BUSCA__" + query)) return;
        activity.resetPaging();
        activity.totalItemsCurrentCategory = total;
        for (Object o : items) activity.filmesListaPage.add((MovieItem) o);
        activity.currentLoadedOffset = items.size();
        activity.reachedEndOfPages = activity.currentLoadedOffset >= total;
        activity.moviesAdapter.setItems(activity.filmesListaPage);
        // 40 of 95 loaded shows "Resultados: 40/95"; all 95 loaded shows "Resultados: 95".
        activity.setHint(total <= 0 ? "Resultados: 0"
                : activity.reachedEndOfPages ? "Resultados: " + total
                : "Resultados: " + activity.filmesListaPage.size() + "/" + total);
        // Posted only when there are results, so the poster warm-up runs after the grid lays out
        // the new cells.
        if (!activity.filmesListaPage.isEmpty()) activity.gridFilmes.post(new MoviesActionRunnable(activity, 2));
    }

    public static void applyNextSearchPage(int token, MoviesActivity activity, String query, List items) {
        try {
            if (token != activity.loadToken.get()) return;
            if (!activity.currentSelectedCategory.equals("__BUSCA__" + query)) return;
            if (items.isEmpty()) {
                // An empty page ends the search paging; the hint then shows how many results are
                // loaded.
                activity.reachedEndOfPages = true;
                activity.setHint("Resultados: " + activity.filmesListaPage.size());
                return;
            }
            for (Object o : items) activity.filmesListaPage.add((MovieItem) o);
            activity.currentLoadedOffset += items.size();
            activity.reachedEndOfPages = activity.currentLoadedOffset >= activity.totalItemsCurrentCategory;
            activity.moviesAdapter.addItems((List<MovieItem>) items);
            activity.setHint(activity.reachedEndOfPages ? "Resultados: " + activity.totalItemsCurrentCategory
                    : "Resultados: " + activity.filmesListaPage.size() + "/" + activity.totalItemsCurrentCategory);
        } finally {
            activity.isAppendingPage = false;
        }
    }

    // ===================== PARENTAL PIN =====================

    public static void onPinEntered(EditText input, String pin, MoviesActivity activity, String category, AlertDialog dialog, Function0 onOk, View view) {
        // A null text counts as empty; surrounding spaces are trimmed before the compare.
        String entered = input.getText() == null ? "" : input.getText().toString().trim();
        // Compared as text, so "0123" and "123" differ. A right PIN unlocks this category and the session.
        if (entered.equals(pin)) {
            activity.unlockedCats.add(category);
            // The flag is stored in preferences, so isCategoryBlocked returns false for every
            // category until ConfigActivity resets it.
            activity.prefs.edit().putBoolean(UNLOCKED_SESSION_KEY, true).apply();
            activity.handler.post(new MoviesRunnable(activity, category, 1));
            // Dismissed before onOk runs, so whatever onOk opens is not covered by the dialog.
            dialog.dismiss();
            onOk.invoke();
        } else {
            Toast.makeText(activity, "PIN incorreto", Toast.LENGTH_SHORT).show();
            // A wrong PIN empties the field and keeps the dialog open for another try.
            input.setText("");
            input.requestFocus();
        }
    }

    public static void focusPinInput(EditText input) {
        try {
            input.requestFocus();
        } catch (Exception ignored) {
        }
    }

    public static void restoreCategoryAfterPin(MoviesActivity activity, String category) {
        // The labels lose their lock; the category itself is loaded by the dialog's callback.
        activity.refreshCategoryDisplayList();
        int pos = activity.categoriasLista.indexOf(category);
        if (pos >= 0) activity.listCategorias.setSelection(pos);
    }

    // ===================== OPEN / CONTINUE WATCHING =====================

    public void abrirPlayerInterno(int pos, String catAtual) {
        // Positions outside the loaded list are ignored.
        if (pos < 0 || pos >= filmesListaPage.size()) return;
        MovieItem item = filmesListaPage.get(pos);
        // A worker task for the item is queued before the details screen starts.
        ioExecutor.execute(new MoviesItemRunnable2(this, item, 1));
        Intent intent = new Intent(this, MovieDetailsActivity.class);
        intent.putExtra("title", item.getNome());
        intent.putExtra("logo", item.getLogo());
        intent.putExtra("url", item.getUrl());
        // An item without its own category gets the one chosen in the list.
        intent.putExtra("category", item.getCategory().isEmpty() ? catAtual : item.getCategory());
        intent.putExtra("movie_id", item.getMovieId());
        startActivity(intent);
    }

    public static void saveContinueWatchingMovie(MoviesActivity activity, MovieItem item) {
        try {
            // Stored with position 0; a failure is ignored.
            activity.repo.saveContinueWatching("movie", item.getNome(), item.getLogo(), item.getUrl(), item.getCategory(), 0L);
        } catch (Exception ignored) {
        }
    }

    public static void runRemoveContinueWatching(MoviesActivity activity, MovieItem item) {
        try {
            // Removed by the item's URL. The notice below is posted whether or not the removal
            // succeeded.
            activity.repo.removeContinueWatching("movie", item.getUrl());
        } catch (Exception ignored) {
        }
        activity.handler.post(new MoviesActionRunnable(activity, 3));
    }

    public static void removeLongPressItem(MoviesActivity activity, int pos) {
        // A timer left over from another item does nothing.
        if (activity.longPressActivePos != pos) return;
        if (pos < 0 || pos >= activity.filmesListaPage.size()) {
            activity.cancelarLongPress();
            return;
        }
        // Marks the press as used, so the key-up does not open the item.
        activity.longPressTriggered = true;
        // Covers the click the key-up may produce once the removal has started.
        activity.suppressNextClickUntil = SystemClock.elapsedRealtime() + 1200L;
        activity.ioExecutor.execute(new MoviesItemRunnable2(activity, activity.filmesListaPage.get(pos), 0));
    }

    // ===================== LISTS AND KEYS =====================

    public static void onCategoryItemClick(MoviesActivity activity, AdapterView parent, View view, int position, long id) {
        // A click, unlike a hover, asks for the PIN on a locked category; an open one loads at
        // once without the hover delay.
        activity.limparBuscaSeNecessario();
        if (position < 0 || position >= activity.categoriasLista.size()) return;
        String rawCat = activity.categoriasLista.get(position);
        activity.ultimaCategoria = position;
        activity.currentSelectedCategory = rawCat;
        activity.categoriaHoverHandler.removeCallbacksAndMessages(null);
        if (activity.isCategoryBlocked(rawCat)) {
            activity.pedirPin(rawCat, new InteracaoCategoriaCallback1(activity, rawCat));
            return;
        }
        activity.selecionarCategoria(position);
    }

    public static void onMovieItemClick(MoviesActivity activity, AdapterView parent, View view, int position, long id) {
        // Clicks within the window set after a long press are ignored.
        if (SystemClock.elapsedRealtime() < activity.suppressNextClickUntil) return;
        activity.abrirPlayer(position);
    }

    public static boolean onCategoryKey(MoviesActivity activity, View view, int keyCode, KeyEvent event) {
        // Only key-downs are handled; key-ups go to the list's default handling.
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
        int pos = activity.listCategorias.getSelectedItemPosition();
        String rawCat = pos >= 0 && pos < activity.categoriasLista.size() ? activity.categoriasLista.get(pos) : "";
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            if (activity.isCategoryBlocked(rawCat)) {
                activity.pedirPin(rawCat, new InteracaoCategoriaCallback3(activity, rawCat));
                return true;
            }
            // Focus moves to the grid once the first page arrives.
            activity.categoriaHoverHandler.removeCallbacksAndMessages(null);
            activity.focarGridAoCarregar = true;
            activity.selecionarCategoria(pos);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && !activity.filmesListaPage.isEmpty()) {
            // On a locked category the key is consumed, so focus stays on the list.
            if (activity.isCategoryBlocked(rawCat)) return true;
            activity.gridFilmes.requestFocus();
            activity.gridFilmes.setSelection(0);
            return true;
        }
        // Other keys fall through, so the list moves its own selection.
        return false;
    }

    public static boolean onGridKey(MoviesActivity activity, View view, int keyCode, KeyEvent event) {
        int sel = activity.gridFilmes.getSelectedItemPosition();
        // Without a selected cell the grid handles the key itself.
        if (sel < 0) return false;
        String catAtual = activity.categoriaAtual();
        boolean isOk = keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER;

        // While locked, OK asks for the PIN and Left returns to the list; other keys continue
        // below.
        if (activity.isCategoryBlocked(catAtual) && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (isOk) {
                activity.pedirPin(catAtual, new InteracaoCategoriaCallback5(activity, catAtual));
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                activity.listCategorias.requestFocus();
                return true;
            }
        }

        // In "Continuar assistindo" holding OK for 3 s removes the item; a short press opens it.
        if (CONTINUAR.equals(catAtual) && !activity.emBusca && isOk) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // Only the first of the repeated key-downs starts the timer.
                if (event.getRepeatCount() == 0) activity.iniciarLongPress(sel);
                return true;
            }
            if (event.getAction() == KeyEvent.ACTION_UP) {
                activity.finalizarLongPress(sel);
                return true;
            }
        }

        // Example with 5 columns: Up from cell 3 goes to the search field, Up from 7 moves within
        // the grid; Left from 10 goes to the list, Left from 11 does not.
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                // Up leaves the grid for the search field only from the first row.
                if (sel >= activity.numCols) return false;
                activity.inputBuscar.requestFocus();
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // Left goes back to the categories only from the first column.
                if (sel % activity.numCols != 0) return false;
                activity.listCategorias.requestFocus();
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                activity.abrirPlayer(sel);
                return true;
            default:
                return false;
        }
    }

    public static boolean onSearchKey(MoviesActivity activity, View view, int keyCode, KeyEvent event) {
        // Only Down is handled here, and only when there are items to move to.
        if (event.getAction() != KeyEvent.ACTION_DOWN || keyCode != KeyEvent.KEYCODE_DPAD_DOWN) return false;
        if (activity.filmesListaPage.isEmpty()) return false;
        // On a locked category the key is consumed, so focus stays in the field.
        if (activity.isCategoryBlocked(activity.categoriaAtual())) return true;
        activity.gridFilmes.requestFocus();
        activity.gridFilmes.setSelection(0);
        return true;
    }

    // ===================== HEADER =====================

    public static void openHome(MoviesActivity activity, View view) {
        // Clears activities above an existing home screen and closes this one.
        activity.startActivity(new Intent(activity, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        activity.finish();
    }

    public static void refreshMovieList(MoviesActivity activity, View view) {
        try {
            // As the header's update: the flags are reset first so the wait below sees this download.
            activity.getSharedPreferences("iptv", MODE_PRIVATE).edit().putBoolean("cache_pronto", false)
                    .putBoolean("download_running", true).putBoolean("download_just_finished", false)
                    .putInt("download_percent", 0).apply();
            activity.startService(new Intent(activity, M3UCacheService.class));
            Toast.makeText(activity, "Atualizando lista...", Toast.LENGTH_SHORT).show();
            // The first check for the end of the download comes one second later.
            activity.handler.postDelayed(new MoviesActionRunnable(activity, 9), 1000L);
        } catch (Exception ignored) {
        }
    }

    public static void openHomeActivity(MoviesActivity activity, View view) {
        // Unlike openHome, this keeps this screen in the stack and adds no flags.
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
        // Starts a new instance of this same screen.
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

    public static void selectPendingCategory(MoviesActivity activity) {
        // The hovered category, unless the selection moved on while waiting.
        int pos = activity.pendingCategoriaPos;
        // The list may have been reloaded since the hover, so the name at that position is checked
        // again.
        if (pos < 0 || pos >= activity.categoriasLista.size()) return;
        if (!activity.categoriasLista.get(pos).equals(activity.pendingCategoria)) return;
        // Skipped when a click or lock has changed the selection since the hover.
        if (!activity.pendingCategoria.equals(activity.currentSelectedCategory)) return;
        activity.selecionarCategoria(pos);
    }

    /**
     * Both count callbacks only rebuild the labels from the map.
     */
    public static void onCategoryCounted(MoviesActivity activity) {
        activity.refreshCategoryDisplayList();
    }

    public static void preloadSearchWindow(MoviesActivity activity) {
        activity.preloadGridWindow();
    }

    public static void onRemovedFromContinue(MoviesActivity activity) {
        Toast.makeText(activity, "Removido de Continuar assistindo", Toast.LENGTH_SHORT).show();
        // Reloads only while "Continuar assistindo" is still the chosen category; the long-press
        // state is then cleared.
        if (CONTINUAR.equals(activity.categoriaAtual())) activity.selecionarCategoria(activity.ultimaCategoria);
        activity.cancelarLongPress();
    }

    public static void preloadCategoryWindow(MoviesActivity activity) {
        activity.preloadGridWindow();
    }

    public static void onNextCategoryCounted(MoviesActivity activity) {
        activity.refreshCategoryDisplayList();
    }

    public static void focusFirstMovie(MoviesActivity activity) {
        activity.gridFilmes.requestFocus();
        activity.gridFilmes.setSelection(0);
    }

    public static void focusCategoryList(MoviesActivity activity) {
        activity.listCategorias.requestFocus();
    }

    /**
     * Nothing happens before the categories are loaded, because the fixed entries are not yet in
     * the list.
     */
    public static void refreshFixedCategories(MoviesActivity activity) {
        // Favourites and continue watching are counted again; the one on screen is reloaded.
        ArrayList<String> fixas = new ArrayList<>();
        for (String cat : new String[]{FAVORITOS, CONTINUAR}) {
            if (!activity.categoriasLista.contains(cat)) continue;
            activity.categoryCountMap.remove(cat);
            fixas.add(cat);
        }
        if (fixas.isEmpty()) return;
        activity.ioExecutor.execute(new MultiTaskRunnable(fixas, 18, activity));
        String atual = activity.categoriaAtual();
        // Reloads only when no search is showing and the category on screen is one of the two
        // fixed ones.
        if (!activity.emBusca && fixas.contains(atual) && atual.equals(activity.currentSelectedCategory)) {
            activity.selecionarCategoria(activity.ultimaCategoria);
        }
    }

    public static void reloadCategoriesAfterUpdate(MoviesActivity activity) {
        // Waits for the list update started by the refresh button, then reloads the categories.
        if (activity.isFinishing()) return;
        if (activity.getSharedPreferences("iptv", MODE_PRIVATE).getBoolean("download_running", false)) {
            activity.handler.postDelayed(new MoviesActionRunnable(activity, 9), 1000L);
            return;
        }
        activity.carregarCategoriasDoDb();
    }

    public static void runLoadCategoryNextPage(MoviesActivity activity, String text, int token, int offset) {
        // Next page of the category text, for load token at offset.
        List<MovieItem> page = new ArrayList<>();
        try {
            // A failed query gives an empty page, which the append step treats as the end.
            page = activity.pageOf(text, offset);
        } catch (Exception ignored) {
        }
        activity.handler.post(new MoviesListRunnable(token, activity, text, 0, page));
    }

    public static void runLoadSearchNextPage(MoviesActivity activity, String query, int token, int offset) {
        // Next page of the search query, for load token at offset.
        List<MovieItem> page = new ArrayList<>();
        try {
            // Same as for categories: a failed query ends the search paging.
            page = activity.repo.searchMoviesPaged(query, offset, PAGE_SIZE);
        } catch (Exception ignored) {
        }
        activity.handler.post(new MoviesListRunnable(token, activity, query, 1, page));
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

            // A position past the list shows an empty row instead of throwing.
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
            // The search is cleared first, then the list's own item-click listener runs for the
            // row.
            activity.limparBuscaSeNecessario();
            activity.listCategorias.performItemClick(row, position, position);
        }
    }

    @Override
    protected void onDestroy() {
        // Handlers are cleared first, so no posted or delayed task runs on the closed screen; then
        // the worker is stopped and the adapter cleared.
        try { buscaHandler.removeCallbacksAndMessages(null); } catch (Exception ignored) {}
        handler.removeCallbacksAndMessages(null);
        categoriaHoverHandler.removeCallbacksAndMessages(null);
        longPressHandler.removeCallbacksAndMessages(null);
        try { if (ioExecutor != null) ioExecutor.shutdownNow(); } catch (Exception ignored) {}
        try { if (moviesAdapter != null) moviesAdapter.clearAll(); } catch (Exception ignored) {}
        super.onDestroy();
    }
}
