package com.vellenix.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Live TV screen: categories on the left, the channel list of the open category in the middle, a
 * preview of the focused channel with its info banner on the right, a clock and a channel search.
 * Its helpers (listeners, runnables, callbacks) reach it through the fields and static members
 * below.
 */
public class LiveActivity extends Activity {

    public enum FocusArea { LEFT, RIGHT }

    // ======= UI =======
    public ListView listCategorias;
    public ListView listCanais;
    public EditText inputBuscar;
    public TextView emptyRightHint;
    public View loadingRight;
    public View btnBack;
    public View btnHome;
    public View btnBuscar;
    public TextView txtClock;
    public View previewContainer;
    public PlayerView previewPlayer;
    public View infoBanner;
    public TextView txtInfoNome;
    public TextView txtInfoEpg;

    public LiveChannelAdapter canaisAdapter;
    public GameFootballAdapter jogosAdapter;
    public ArrayAdapter<String> categoriasAdapter;

    // ======= HANDLERS =======
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Handler buscaHandler = new Handler(Looper.getMainLooper());

    // ======= CATEGORIES =======
    /** The football category: the day's games from the games cache instead of channels. */
    public static final String CATEGORIA_JOGOS = "Jogos de Futebol";
    public List<String> categoriasListaReal = new ArrayList<>();
    public int lastCategoryPos = -1;
    public String lastCategoryReal = "";
    public int lastOpenedCatPos = -1;
    public String lastOpenedCatReal = "";
    public boolean carregou = false;
    public boolean suppressAutoOpen = false;
    public long lastCategorySwapAt = 0L;
    public Runnable pendingOpenRunnable;
    public int pendingOpenSeq = 0;
    /** "No opens until" time in the nowMs() clock; 0 means unlocked. */
    public final AtomicLong openLockMs = new AtomicLong(0L);
    public long openDebounceMs = 140L;
    /** Bumped per category load, so a result from an older load is dropped. */
    public final AtomicInteger loadSeq = new AtomicInteger(0);
    /** Bumped per load of the category list. */
    int catListSeq = 0;
    /** Blocked categories opened with the PIN while this screen lives. */
    final Set<String> unlockedCats = new HashSet<>();

    // ======= CHANNELS =======
    public List<LiveItem> canaisLista = new ArrayList<>();
    public int lastChannelPos = 0;
    public FocusArea focusArea = FocusArea.LEFT;
    /** Whether the category being loaded moves the focus to its channels once shown. */
    boolean focusRightAfterLoad = false;

    // ======= PREVIEW =======
    ExoPlayer previewExo;
    String previewUrl = "";
    int previewRetries = 0;
    final Runnable previewTask = new LiveActivityTask(13, this);
    final Runnable clockTask = new LiveActivityTask(5, this);
    final Runnable epgTask = new LiveActivityTask(11, this);
    final Runnable hideBannerTask = new LiveActivityTask(6, this);
    final Runnable hideControlsTask = new LiveActivityTask(3, this);

    /** Channels of a category warmed ahead of opening it, by real category name. */
    private final Map<String, List<LiveItem>> categoryCache = new HashMap<>();

    // ======= SEARCH =======
    public boolean emModoBusca = false;
    public String ultimoQuery = "";
    public String lastQuerySnapshot = "";
    public long searchDebounceMs = 280L;
    /** Whether the results of the running search take the focus (a search asked with OK). */
    boolean searchFocusResults = false;

    private IPTVRepo repo;

    // ======= EXECUTORS (lazy) =======
    private ExecutorService ioLoadExecutor;
    private ExecutorService ioLogosExecutor;
    private ExecutorService ioPreloadExecutor;
    private ExecutorService ioSearchExecutor;

    public final synchronized ExecutorService getIoLoadExecutor() {
        if (ioLoadExecutor == null) ioLoadExecutor = Executors.newSingleThreadExecutor(new BackgroundThreadFactory(1));
        return ioLoadExecutor;
    }

    public final synchronized ExecutorService getIoLogosExecutor() {
        if (ioLogosExecutor == null) ioLogosExecutor = Executors.newSingleThreadExecutor(new BackgroundThreadFactory(2));
        return ioLogosExecutor;
    }

    public final synchronized ExecutorService getIoPreloadExecutor() {
        if (ioPreloadExecutor == null) ioPreloadExecutor = Executors.newSingleThreadExecutor(new BackgroundThreadFactory(3));
        return ioPreloadExecutor;
    }

    public final synchronized ExecutorService getIoSearchExecutor() {
        if (ioSearchExecutor == null) ioSearchExecutor = Executors.newSingleThreadExecutor(new BackgroundThreadFactory(4));
        return ioSearchExecutor;
    }

    // ==================================================
    // ===================== onCreate ===================
    // ==================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live);

        repo = new IPTVRepo(this);

        listCategorias = findViewById(R.id.listCategorias);
        listCanais = findViewById(R.id.listCanais);
        inputBuscar = findViewById(R.id.inputBuscar);
        emptyRightHint = findViewById(R.id.emptyRightHint);
        loadingRight = findViewById(R.id.loadingRight);
        btnBack = findViewById(R.id.btnBack);
        btnHome = findViewById(R.id.btnHome);
        btnBuscar = findViewById(R.id.btnBuscar);
        txtClock = findViewById(R.id.txtClock);
        previewContainer = findViewById(R.id.previewContainer);
        previewPlayer = findViewById(R.id.previewPlayer);
        infoBanner = findViewById(R.id.infoBanner);
        txtInfoNome = findViewById(R.id.txtInfoNome);
        txtInfoEpg = findViewById(R.id.txtInfoEpg);

        canaisAdapter = new LiveChannelAdapter(this, new ArrayList<>());
        jogosAdapter = new GameFootballAdapter(this, new ArrayList<>());
        listCanais.setItemsCanFocus(true);
        listCanais.setAdapter(canaisAdapter);
        categoriasAdapter = new ArrayAdapter<>(this, R.layout.item_list_tv, R.id.textItem, new ArrayList<>());
        listCategorias.setAdapter(categoriasAdapter);

        btnBack.setOnClickListener(new LiveClickListener(0, this));
        btnBuscar.setOnClickListener(new LiveClickListener(2, this));
        btnHome.setOnClickListener(new LiveClickListener(5, this));

        listCategorias.setOnItemSelectedListener(new CategoryItemSelectedListener(this));
        listCategorias.setOnItemClickListener(new LiveItemClickListener(1, this));
        listCanais.setOnItemClickListener(new LiveItemClickListener(0, this));
        inputBuscar.addTextChangedListener(new BuscaTextWatcher(this));
        configurarBusca();

        listCategorias.setOnKeyListener(new LiveKeyListener(2, this));
        listCanais.setOnKeyListener(new LiveKeyListener(0, this));
        listCategorias.setOnFocusChangeListener(new LiveFocusListener(3, this));
        listCanais.setOnFocusChangeListener(new LiveFocusListener(9, this));
        getWindow().getDecorView().getViewTreeObserver().addOnGlobalFocusChangeListener(new GlobalFocusListener(this, 0));

        handler.post(clockTask);
        handler.postDelayed(epgTask, 60_000L);
        carregarCategorias();

        String playChannel = getIntent().getStringExtra("play_channel");
        if (playChannel != null && !playChannel.trim().isEmpty()) abrirCanalPorNome(playChannel.trim());
    }

    /** Search: OK on the field searches now, past the typing delay; Down leaves it for the lists. */
    private void configurarBusca() {
        inputBuscar.setOnEditorActionListener((v, actionId, event) -> {
            if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) return true;
            handler.post(new LiveActivityQueryTask(this, v.getText().toString(), 2));
            return true;
        });
        inputBuscar.setOnKeyListener(new LiveKeyListener(3, this));
        inputBuscar.setOnFocusChangeListener(new LiveFocusListener(6, this));
    }

    /** Loads the category list (the live and live_categories_order tables) on ioLoadExecutor. */
    private void carregarCategorias() {
        catListSeq++;
        setLoadingRightState(true);
        getIoLoadExecutor().execute(new LiveActivityRunnable(catListSeq, this, 3));
    }

    /** A channel named by the caller (the home's favourites): played at once, looked up by name. */
    private void abrirCanalPorNome(final String nome) {
        getIoLoadExecutor().execute(() -> {
            LiveItem item = null;
            try {
                item = repo.getLiveChannelByName(nome);
            } catch (Exception ignored) {
            }
            final LiveItem found = item;
            handler.post(() -> {
                if (found == null) showMessage(this, "Canal não encontrado");
                else abrirPlayerTelaCheiaExternaPorItem(found);
            });
        });
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        handler.post(new LiveActivityTask(10, this));
    }

    @Override
    protected void onStop() {
        handler.removeCallbacks(previewTask);
        releasePlayerTask(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        releasePlayerTask(this);
        handler.removeCallbacksAndMessages(null);
        buscaHandler.removeCallbacksAndMessages(null);
        synchronized (this) {
            if (ioLoadExecutor != null) ioLoadExecutor.shutdownNow();
            if (ioLogosExecutor != null) ioLogosExecutor.shutdownNow();
            if (ioPreloadExecutor != null) ioPreloadExecutor.shutdownNow();
            if (ioSearchExecutor != null) ioSearchExecutor.shutdownNow();
        }
        super.onDestroy();
    }

    // ==================================================
    // ================ STATE / PANELS ==================
    // ==================================================

    public final long nowMs() {
        return SystemClock.uptimeMillis();
    }

    public final void setLoadingRightState(boolean loading) {
        loadingRight.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    public final void focusRightTop() {
        focusArea = FocusArea.RIGHT;
        listCanais.requestFocus();
        listCanais.setSelection(0);
    }

    public final void focusLeftCategoryAt(int pos) {
        focusArea = FocusArea.LEFT;
        listCategorias.requestFocus();
        if (pos >= 0 && pos < listCategorias.getCount()) listCategorias.setSelection(pos);
    }

    /**
     * Warms the channel list of a category on ioPreloadExecutor, unless it is already cached.
     */
    public final void preloadCategoryIfNeeded(final String name) {
        synchronized (categoryCache) {
            if (categoryCache.containsKey(name)) return;
        }
        getIoPreloadExecutor().execute(() -> {
            synchronized (categoryCache) {
                if (categoryCache.containsKey(name)) return;
            }
            List<LiveItem> items;
            try {
                items = repo.listLiveByCategory(name);
            } catch (Exception e) {
                return;
            }
            synchronized (categoryCache) {
                categoryCache.put(name, items);
            }
        });
    }

    /** The channels of a category warmed by preloadCategoryIfNeeded, or null. */
    final List<LiveItem> cachedCategory(String name) {
        synchronized (categoryCache) {
            return categoryCache.get(name);
        }
    }

    /** Blocked: in the "player" set blocked_live_cats while the adult block is on, and not opened with the PIN here. */
    final boolean isCategoriaBloqueada(String cat) {
        SharedPreferences prefs = getSharedPreferences("player", MODE_PRIVATE);
        if (!prefs.getBoolean("adult_block_enabled", true) || unlockedCats.contains(cat)) return false;
        Set<String> blocked = prefs.getStringSet("blocked_live_cats", Collections.emptySet());
        return blocked != null && blocked.contains(cat);
    }

    /** The left list shows the real names, a blocked one behind a lock. */
    final void atualizarRotulosCategorias() {
        categoriasAdapter.setNotifyOnChange(false);
        categoriasAdapter.clear();
        for (String cat : categoriasListaReal) categoriasAdapter.add(isCategoriaBloqueada(cat) ? "🔒 " + cat : cat);
        categoriasAdapter.notifyDataSetChanged();
    }

    /** Asks the adult PIN ("player" adult_pin) for a blocked category; onOk opens it. */
    final void pedirPin(String cat, Function0 onOk) {
        String pin = getSharedPreferences("player", MODE_PRIVATE).getString("adult_pin", "0000");
        EditText etPin = new EditText(this);
        etPin.setHint("PIN (4 dígitos)");
        etPin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        etPin.setSingleLine(true);
        InputDialogClickListener listener = new InputDialogClickListener(etPin, pin == null ? "0000" : pin, this, cat, onOk, 0);
        new AlertDialog.Builder(this)
                .setTitle(cat)
                .setMessage("Digite o PIN para liberar")
                .setView(etPin)
                .setPositiveButton("Entrar", listener)
                .setNegativeButton("Cancelar", listener)
                .show();
        etPin.requestFocus();
    }

    /**
     * Opens category pos on the right: a blocked one shows its lock (and asks the PIN when the open
     * moves the focus to the channels, i.e. OK on the category); the football category loads the
     * games; any other its channels on ioLoadExecutor.
     */
    public final void abrirCategoria(int pos, boolean restoreSelection, boolean focusRightAfter) {
        if (pos < 0 || pos >= categoriasListaReal.size()) return;
        String cat = categoriasListaReal.get(pos);
        if (emModoBusca) hideSearchTask(this);
        lastCategoryPos = pos;
        lastOpenedCatPos = pos;
        lastOpenedCatReal = cat;
        lastCategoryReal = cat;
        listCategorias.setItemChecked(pos, true);
        if (restoreSelection) listCategorias.setSelection(pos);
        int mySeq = loadSeq.incrementAndGet();
        lastChannelPos = 0;
        emptyRightHint.setVisibility(View.GONE);

        if (isCategoriaBloqueada(cat)) {
            canaisLista = new ArrayList<>();
            if (listCanais.getAdapter() != canaisAdapter) listCanais.setAdapter(canaisAdapter);
            canaisAdapter.setItems(canaisLista);
            setLoadingRightState(false);
            emptyRightHint.setText("🔒 Categoria bloqueada (aperte OK para liberar)");
            emptyRightHint.setVisibility(View.VISIBLE);
            if (focusRightAfter) pedirPin(cat, new AbrirCategoriaPostAction(this, pos, restoreSelection, true));
            return;
        }

        handler.post(new LiveActivityTask(2, this));
        if (CATEGORIA_JOGOS.equals(cat)) {
            canaisLista = new ArrayList<>();
            listCanais.setAdapter(jogosAdapter);
            jogosAdapter.setItems(canaisLista);
            getIoLoadExecutor().execute(new MultiTaskRunnable(this, 14, new AbrirCategoriaJogosCallback(mySeq, this, jogosAdapter, focusRightAfter, pos)));
            return;
        }
        openCategory(this, cat, mySeq, true, focusRightAfter, 0);
    }

    /** Searches the channels by part of the name (blank: back to the open category). */
    public final void aplicarBusca(String q, boolean fromTyping) {
        String query = q == null ? "" : q.trim();
        if (query.isEmpty()) {
            if (emModoBusca) clearChannelSearch(lastCategoryPos, this);
            return;
        }
        emModoBusca = true;
        lastQuerySnapshot = query;
        searchFocusResults = !fromTyping;
        int seq = loadSeq.incrementAndGet();
        emptyRightHint.setVisibility(View.GONE);
        setLoadingRightState(true);
        getIoSearchExecutor().execute(new ActionRunnable(seq, this, query, 1));
    }

    /** Plays the channel full screen in PlayerActivityTv; the preview lets go of the stream first. */
    public final void abrirPlayerTelaCheiaExternaPorItem(LiveItem item) {
        if (item == null || item.getUrl().trim().isEmpty()) {
            showMessage(this, "Canal não encontrado");
            return;
        }
        handler.removeCallbacks(previewTask);
        releasePlayerTask(this);
        Intent intent = new Intent(this, PlayerActivityTv.class);
        intent.putExtra("url", item.getUrl());
        intent.putExtra("canal_nome", item.getNome());
        intent.putExtra("canal_logo", item.getLogo());
        intent.putExtra("play_list_enabled", true);
        startActivity(intent);
    }

    /** The position of a view inside a list's rows, or -1. */
    static int posicaoNaLista(ListView list, View v) {
        for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
            if (c.getParent() == list) return list.getPositionForView(c);
        }
        return -1;
    }

    // ==================================================
    // ============== CATEGORY OPEN / LOAD ==============
    // ==================================================

    /** Worker's category list arrived: shown on the left, the first category opened. */
    public static void runCategoryListUpdate(int seq, LiveActivity activity, ArrayList cats) {
        if (seq != activity.catListSeq) return;
        activity.setLoadingRightState(false);
        activity.categoriasListaReal = new ArrayList<String>(cats);
        activity.atualizarRotulosCategorias();
        activity.carregou = true;
        if (cats.isEmpty()) {
            activity.emptyRightHint.setText("Nenhuma categoria");
            activity.emptyRightHint.setVisibility(View.VISIBLE);
            return;
        }
        activity.handler.post(new LiveActivityIntTask(activity, 0, 0));
    }

    /** Forwards a loaded category to runOpenCategory. */
    public static void forwardOpenCategoryList(int idc, LiveActivity activity, String cat, List items, boolean startFromZero, boolean focusRightAfter, int retry) {
        runOpenCategory(idc, activity, cat, items, startFromZero, focusRightAfter, retry);
    }

    /** Worker: the channels of cat (those given, else from the live table), then shown on the main thread. */
    public static void loadCategoryList(int idc, LiveActivity activity, String cat, List items, boolean startFromZero, boolean focusRightAfter, int retry) {
        List list = items;
        if (list == null) {
            try {
                list = activity.repo.listLiveByCategory(cat);
            } catch (Exception e) {
                list = new ArrayList<LiveItem>();
            }
        }
        activity.handler.post(new LiveActionRunnable(idc, activity, cat, list, startFromZero, focusRightAfter, retry, 2));
    }

    /** Main thread: shows the loaded channels of cat, unless a newer load or another category took over. */
    public static void runOpenCategory(int idc, LiveActivity activity, String cat, List items, boolean startFromZero, boolean focusRightAfter, int retry) {
        if (idc != activity.loadSeq.get() || !cat.equals(activity.lastCategoryReal)) return;
        activity.focusRightAfterLoad = focusRightAfter;
        if (startFromZero) activity.lastChannelPos = 0;
        applyChannelList(idc, activity, items);
    }

    /** Starts loading the channels of cat (load seq index) on ioLoadExecutor. */
    public static void openCategory(LiveActivity activity, String cat, int index, boolean startFromZero, boolean focusRightAfter, int retry) {
        activity.getIoLoadExecutor().execute(new LiveActionRunnable2(activity, cat, index, startFromZero, focusRightAfter, retry, 1));
    }

    /** Worker: the category's channels from the preload cache when warmed, else from the table. */
    public static void loadCategory(LiveActivity activity, String cat, int index, boolean startFromZero, boolean focusRightAfter, int retry) {
        loadCategoryList(index, activity, cat, activity.cachedCategory(cat), startFromZero, focusRightAfter, retry);
    }

    public static void forwardOpenCategory(LiveActivity activity, String cat, int index, boolean startFromZero, boolean focusRightAfter, int retry) {
        openCategory(activity, cat, index, startFromZero, focusRightAfter, retry);
    }

    /** Puts a channel list in the right panel (if seq is still the current load), then finishes the open. */
    public static void applyChannelList(int seq, LiveActivity activity, List list) {
        if (seq != activity.loadSeq.get()) return;
        activity.canaisLista = list;
        if (activity.listCanais.getAdapter() != activity.canaisAdapter) activity.listCanais.setAdapter(activity.canaisAdapter);
        activity.canaisAdapter.setItems(list);
        activity.handler.post(new LiveActivityTask(0, activity));
    }

    /** applyChannelList on the next turn of the main thread. */
    public static void applyChannelListDeferred(int seq, LiveActivity activity, List list) {
        activity.handler.post(new LiveListRunnable(seq, activity, list));
    }

    /** A list to show: applied; none: the open category is loaded again. */
    public static void forwardLoadChannels(int seq, LiveActivity activity, List list) {
        if (list != null) applyChannelList(seq, activity, list);
        else openCategory(activity, activity.lastCategoryReal, seq, false, false, 0);
    }

    /** Worker: the category list (live_categories_order, else the live table's), the football category last. */
    public static void runCategoryLoad(int index, LiveActivity activity) {
        ArrayList<String> cats = new ArrayList<>();
        try {
            cats.addAll(activity.repo.listLiveCategories());
        } catch (Exception ignored) {
        }
        cats.remove(CATEGORIA_JOGOS);
        cats.add(CATEGORIA_JOGOS);
        activity.handler.post(new ActionRunnable(index, activity, cats, 2));
    }

    /** Opens category index. */
    public static void loadChannelsForCategory(int index, LiveActivity activity) {
        activity.abrirCategoria(index, false, false);
    }

    /** Opens category index again from the table, past the preload cache. */
    public static void reloadChannelList(int index, LiveActivity activity) {
        if (index < 0 || index >= activity.categoriasListaReal.size()) return;
        synchronized (activity.categoryCache) {
            activity.categoryCache.remove(activity.categoriasListaReal.get(index));
        }
        activity.abrirCategoria(index, true, false);
    }

    /** Selects category index on the left without opening it. */
    public static void restoreCategorySelection(int index, LiveActivity activity) {
        if (index < 0 || index >= activity.listCategorias.getCount()) return;
        activity.listCategorias.setItemChecked(index, true);
        activity.listCategorias.setSelection(index);
    }

    public static void resetCategoryFocus(int index, LiveActivity activity) {
        activity.focusLeftCategoryAt(index);
    }

    /** Back from the channels to category index; the preview stops. */
    public static void goBackToCategoryList(int index, LiveActivity activity) {
        activity.handler.removeCallbacks(activity.previewTask);
        hidePreviewTask(activity);
        activity.focusLeftCategoryAt(index);
    }

    // ==================================================
    // ===================== FOOTBALL ===================
    // ==================================================

    /**
     * Worker: today's games of the games cache (jogos_cache, the feed the home saves), each as a row
     * of GameFootballAdapter: "liga •• data • casa x fora • hora • status • canal" as the name, the
     * first of its channels found in the live table as logo and url, the crests as epg (home) and
     * categoria (away). The list goes to the callback on the main thread.
     */
    public static void loadFootballGamesFromDb(LiveActivity activity, Function1 callback) {
        ArrayList<LiveItem> jogos = new ArrayList<>();
        try {
            String json = activity.repo.getCachedJogosHoje();
            if (json != null) {
                for (SportGameItem g : HomeActivity.parseJogos(json)) {
                    String canal = "";
                    String logo = "";
                    String url = "";
                    for (SportChannel c : g.getCanais()) {
                        String nome = c.getNome().trim();
                        if (nome.isEmpty()) continue;
                        if (canal.isEmpty()) {
                            canal = nome;
                            logo = c.getImgUrl();
                        }
                        LiveItem found = activity.repo.findLiveChannelByNameLike(nome);
                        if (found != null && !found.getUrl().trim().isEmpty()) {
                            canal = nome;
                            logo = c.getImgUrl().trim().isEmpty() ? found.getLogo() : c.getImgUrl();
                            url = found.getUrl();
                            break;
                        }
                    }
                    String nome = g.getCompeticao() + " •• " + g.getDataJogo() + " • " + g.getTime1() + " x " + g.getTime2()
                            + " • " + g.getHorario() + " • " + g.getStatus() + " • " + canal;
                    jogos.add(new LiveItem(nome, logo, url, g.getImgTime1Url() == null ? "" : g.getImgTime1Url(),
                            g.getImgTime2Url() == null ? "" : g.getImgTime2Url()));
                }
            }
        } catch (Exception ignored) {
        }
        activity.handler.post(new MultiTaskRunnable(callback, 15, jogos));
    }

    public static void deliverFootballList(Function1 callback, ArrayList list) {
        callback.invoke(list);
    }

    // ==================================================
    // ====================== SEARCH ====================
    // ==================================================

    /** Worker: the channels whose name contains the query, then shown on the main thread. */
    public static void runWithTextAndIndex(LiveActivity activity, String query, int seq) {
        List<LiveItem> found;
        try {
            found = activity.repo.searchLive(query);
        } catch (Exception e) {
            found = new ArrayList<>();
        }
        activity.handler.post(new LiveListRunnable2(seq, activity, found, activity.searchFocusResults));
    }

    /** Main thread: the search results on the right, if this search is still the current one. */
    public static void runSearchFilter(int seq, LiveActivity activity, List results, boolean focusResults) {
        if (seq != activity.loadSeq.get() || !activity.emModoBusca) return;
        activity.canaisLista = results;
        if (activity.listCanais.getAdapter() != activity.canaisAdapter) activity.listCanais.setAdapter(activity.canaisAdapter);
        activity.canaisAdapter.setItems(results);
        activity.setLoadingRightState(false);
        activity.lastChannelPos = 0;
        activity.emptyRightHint.setText(results.isEmpty() ? "Nenhum canal encontrado" : "");
        activity.emptyRightHint.setVisibility(results.isEmpty() ? View.VISIBLE : View.GONE);
        if (focusResults && !results.isEmpty()) activity.focusRightTop();
    }

    /**
     * Searches now, past the typing delay: force 0 skips the query already shown; a blank query
     * goes back to the open category when autoOpenCategory.
     */
    public static void applySearch(LiveActivity activity, String query, int force, boolean autoOpenCategory) {
        activity.buscaHandler.removeCallbacksAndMessages(null);
        String q = query == null ? "" : query.trim();
        if (force == 0 && activity.emModoBusca && q.equals(activity.lastQuerySnapshot)) return;
        if (q.isEmpty()) {
            if (autoOpenCategory && activity.emModoBusca) clearChannelSearch(activity.lastCategoryPos, activity);
            return;
        }
        activity.aplicarBusca(q, false);
    }

    /** Leaves the search and opens category index again. */
    public static void clearChannelSearch(int index, LiveActivity activity) {
        hideSearchTask(activity);
        activity.lastOpenedCatPos = -1;
        activity.abrirCategoria(index, true, false);
    }

    // ==================================================
    // ===================== MESSAGES ===================
    // ==================================================

    public static void showMessage(LiveActivity activity, String msg) {
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
    }

    public static void showError(LiveActivity activity, String msg) {
        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * The PIN dialog's buttons: Entrar with the saved PIN (inputValue) typed unlocks the category
     * (the dialog's title) and runs onOk; a wrong PIN is refused; Cancelar goes back to the categories.
     */
    public static void onInputDialogClick(EditText editText, String inputValue, LiveActivity activity, String dialogTitle, Function0 onOk, DialogInterface dialog, int which) {
        if (which != DialogInterface.BUTTON_POSITIVE) {
            activity.focusLeftCategoryAt(activity.lastCategoryPos);
            return;
        }
        String typed = editText.getText() == null ? "" : editText.getText().toString().trim();
        if (!typed.equals(inputValue)) {
            showError(activity, "PIN incorreto");
            activity.focusLeftCategoryAt(activity.lastCategoryPos);
            return;
        }
        activity.unlockedCats.add(dialogTitle);
        activity.atualizarRotulosCategorias();
        onOk.invoke();
    }

    // ==================================================
    // ====================== FOCUS =====================
    // ==================================================

    public static void focusChannelAt(int index, LiveActivity activity) {
        activity.focusArea = FocusArea.RIGHT;
        activity.listCanais.requestFocus();
        if (index >= 0 && index < activity.listCanais.getCount()) activity.listCanais.setSelection(index);
    }

    public static void focusHeartAt(int index, LiveActivity activity) {
        View row = activity.listCanais.getChildAt(index - activity.listCanais.getFirstVisiblePosition());
        View heart = row == null ? null : row.findViewById(R.id.imgFav);
        if (heart == null) return;
        activity.focusArea = FocusArea.RIGHT;
        heart.requestFocus();
    }

    /** Selects row index, then focuses its heart once the row is laid out. */
    public static void forwardHeartFocusSelect(int index, LiveActivity activity) {
        focusChannelAt(index, activity);
        activity.handler.post(new LiveActivityRunnable(index, activity, 2));
    }

    /** A list's own focus: the category list's or the channel list's handler. */
    public static void onListFocusChange(LiveActivity activity, View view, boolean hasFocus) {
        if (view == activity.listCategorias) onCategoryFocusChange(activity, view, hasFocus);
        else onRightFocusChange(activity, view, hasFocus);
    }

    /** A focus that lands left of the channels goes to the category list. */
    public static void guardFocusLeft(LiveActivity activity, View view, boolean hasFocus) {
        if (hasFocus) activity.focusLeftCategoryAt(activity.lastCategoryPos);
    }

    /** A channel row took the focus: it becomes the current channel, previewed after a pause. */
    public static void onChannelFocusChange(LiveActivity activity, View view, boolean hasFocus) {
        if (!hasFocus) return;
        activity.focusArea = FocusArea.RIGHT;
        int pos = posicaoNaLista(activity.listCanais, view);
        if (pos >= 0) activity.lastChannelPos = pos;
        activity.handler.removeCallbacks(activity.previewTask);
        activity.handler.postDelayed(activity.previewTask, 700L);
    }

    /** The category list took the focus: a preview still waiting for its channel is dropped. */
    public static void onCategoryFocusChange(LiveActivity activity, View view, boolean hasFocus) {
        if (!hasFocus) return;
        activity.focusArea = FocusArea.LEFT;
        activity.handler.removeCallbacks(activity.previewTask);
    }

    /** A heart took the focus: its row becomes the current channel. */
    public static void onHeartFocusChange(LiveActivity activity, View view, boolean hasFocus) {
        if (!hasFocus) return;
        activity.focusArea = FocusArea.RIGHT;
        int pos = posicaoNaLista(activity.listCanais, view);
        if (pos >= 0) activity.lastChannelPos = pos;
    }

    /** A focus that lands right of the categories goes to the current channel. */
    public static void guardFocusRight(LiveActivity activity, View view, boolean hasFocus) {
        if (hasFocus) focusChannelAt(activity.lastChannelPos, activity);
    }

    /** The search field took the focus: its text is selected, so typing replaces it. */
    public static void onSearchFocusChange(LiveActivity activity, View view, boolean hasFocus) {
        if (hasFocus) activity.inputBuscar.selectAll();
    }

    public static void onFavoriteFocusChange(LiveActivity activity, View view, boolean hasFocus) {
        onHeartFocusChange(activity, view, hasFocus);
    }

    public static void handleFocusChange(LiveActivity activity, View view, boolean hasFocus) {
        onListFocusChange(activity, view, hasFocus);
    }

    public static void onRightFocusChange(LiveActivity activity, View view, boolean hasFocus) {
        if (hasFocus) activity.focusArea = FocusArea.RIGHT;
    }

    /** A focus guard: the side the focus was in keeps it. */
    public static void forwardFocusGuard(LiveActivity activity, View view, boolean hasFocus) {
        if (activity.focusArea == FocusArea.RIGHT) guardFocusRight(activity, view, hasFocus);
        else guardFocusLeft(activity, view, hasFocus);
    }

    /** The top bar's buttons: the preview waits while the focus is up there. */
    public static void onBackFocusChange(LiveActivity activity, View view, boolean hasFocus) {
        if (hasFocus) activity.handler.removeCallbacks(activity.previewTask);
    }

    public static void onDefaultFocusChange(LiveActivity activity, View view, boolean hasFocus) {
        onListFocusChange(activity, view, hasFocus);
    }

    /**
     * Every focus move of the screen: a channel row, a heart or the category list (coming back from
     * the channels, the list keeps the open category selected, not the row level with the channel).
     */
    public static void onFocusMoved(LiveActivity activity, View oldFocus, View newFocus) {
        if (newFocus == null) return;
        if (posicaoNaLista(activity.listCanais, newFocus) >= 0) {
            if (newFocus.getId() == R.id.imgFav) onHeartFocusChange(activity, newFocus, true);
            else onChannelFocusChange(activity, newFocus, true);
        } else if (newFocus == activity.listCategorias) {
            onCategoryFocusChange(activity, newFocus, true);
            if (oldFocus != null && posicaoNaLista(activity.listCanais, oldFocus) >= 0) {
                activity.handler.post(new LiveActivityRunnable(activity.lastOpenedCatPos, activity, 4));
            }
        } else if (newFocus == activity.btnBack || newFocus == activity.btnHome || newFocus == activity.btnBuscar) {
            onBackFocusChange(activity, newFocus, true);
        }
    }

    // ==================================================
    // =================== KEYS / TOUCH =================
    // ==================================================

    /** The channel list itself (no row focused): Left goes back to the categories. */
    public static boolean forwardChannelListKey(LiveActivity activity, View view, int keyCode, KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN || keyCode != KeyEvent.KEYCODE_DPAD_LEFT) return false;
        goBackToCategoryList(activity.lastCategoryPos, activity);
        return true;
    }

    /** While the right panel loads, Right stays on the categories. */
    public static boolean forwardMainKeyShield(LiveActivity activity, View view, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && activity.loadingRight.getVisibility() == View.VISIBLE) return true;
        return onPanelKey(activity, view, keyCode, event);
    }

    /** The category list: Right goes to the current channel (and stays when there is none). */
    public static boolean handleCategoryKey(LiveActivity activity, View view, int keyCode, KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN || keyCode != KeyEvent.KEYCODE_DPAD_RIGHT) return false;
        int count = activity.listCanais.getCount();
        if (count > 0) focusChannelAt(Math.min(activity.lastChannelPos, count - 1), activity);
        return true;
    }

    /** The search field: Down goes to the results while searching, else to the categories. */
    public static boolean onPanelKey(LiveActivity activity, View view, int keyCode, KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN || keyCode != KeyEvent.KEYCODE_DPAD_DOWN) return false;
        if (activity.emModoBusca && activity.listCanais.getCount() > 0) activity.focusRightTop();
        else activity.focusLeftCategoryAt(activity.lastCategoryPos);
        return true;
    }

    /** A channel key that moves direction rows (negative: up). */
    public static boolean forwardChannelKey(LiveActivity activity, int direction, View view, int keyCode, KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
        int target = activity.lastChannelPos + direction;
        if (target < 0 || target >= activity.listCanais.getCount()) return false;
        focusChannelAt(target, activity);
        return true;
    }

    /** Left, Right, Up and Down run the four callbacks in that order; a missing one leaves the key. */
    public static boolean handleItemKey(Function0 first, Function0 second, Function0 third, Function0 fourth, View view, int keyCode, KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
        Function0 action;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT: action = first; break;
            case KeyEvent.KEYCODE_DPAD_RIGHT: action = second; break;
            case KeyEvent.KEYCODE_DPAD_UP: action = third; break;
            case KeyEvent.KEYCODE_DPAD_DOWN: action = fourth; break;
            default: action = null; break;
        }
        if (action == null) return false;
        action.invoke();
        return true;
    }

    public static boolean handleCategoryPanelTouch(LiveActivity activity, View view, MotionEvent event) {
        return handleCategoryTouch(activity, view, event);
    }

    public static boolean forwardChannelTouch(LiveActivity activity, View view, MotionEvent event) {
        return handleChannelTouch(activity, posicaoNaLista(activity.listCanais, view), view, event);
    }

    /** A touch on the categories puts the focus side there; the list handles the touch. */
    public static boolean handleCategoryTouch(LiveActivity activity, View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) activity.focusArea = FocusArea.LEFT;
        return false;
    }

    /** A touch on the search field opens the search. */
    public static boolean forwardSearchTouch(LiveActivity activity, View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) showSearchTask(activity);
        return false;
    }

    /** A touch on channel row index makes it the current channel; the row handles the touch. */
    public static boolean handleChannelTouch(LiveActivity activity, int index, View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && index >= 0) {
            activity.focusArea = FocusArea.RIGHT;
            activity.lastChannelPos = index;
        }
        return false;
    }

    // ==================================================
    // ====================== CLICKS ====================
    // ==================================================

    public static void onBackButtonClick(LiveActivity activity, View view) {
        activity.onBackPressed();
    }

    public static void onSearchButtonClick(LiveActivity activity, View view) {
        activity.inputBuscar.requestFocus();
    }

    public static void onHomeButtonClick(LiveActivity activity, View view) {
        activity.startActivity(new Intent(activity, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        activity.finish();
    }

    public static void forwardSearchNowClick(LiveActivity activity, View view) {
        onSearchNowClick(activity, view);
    }

    /** Searches the field's text now. */
    public static void onSearchNowClick(LiveActivity activity, View view) {
        activity.handler.post(new LiveActivityQueryTask(activity, activity.inputBuscar.getText().toString(), 2));
    }

    /** Opens the current category again from the table. */
    public static void onReloadCategoryClick(LiveActivity activity, View view) {
        reloadChannelList(activity.lastCategoryPos, activity);
    }

    /** A click inside a channel row (the activity from the view's context) plays that channel. */
    public static void onViewClick(View view) {
        if (!(view.getContext() instanceof LiveActivity)) return;
        LiveActivity activity = (LiveActivity) view.getContext();
        int pos = posicaoNaLista(activity.listCanais, view);
        if (pos >= 0 && pos < activity.canaisLista.size()) activity.abrirPlayerTelaCheiaExternaPorItem(activity.canaisLista.get(pos));
    }

    public static void onChannelItemClick(LiveActivity activity, AdapterView<?> parent, View view, int pos, long id) {
        Object item = parent.getItemAtPosition(pos);
        if (item instanceof LiveItem) activity.abrirPlayerTelaCheiaExternaPorItem((LiveItem) item);
    }

    /** OK on a category: opens it now (a blocked one asks the PIN) and moves to its channels. */
    public static void onCategoryItemClick(LiveActivity activity, AdapterView<?> parent, View view, int pos, long id) {
        if (activity.pendingOpenRunnable != null) activity.handler.removeCallbacks(activity.pendingOpenRunnable);
        activity.pendingOpenSeq++;
        String cat = pos >= 0 && pos < activity.categoriasListaReal.size() ? activity.categoriasListaReal.get(pos) : null;
        if (cat == null) return;
        boolean aberta = !activity.emModoBusca && activity.lastOpenedCatPos == pos && cat.equals(activity.lastOpenedCatReal)
                && !activity.isCategoriaBloqueada(cat) && activity.loadingRight.getVisibility() != View.VISIBLE;
        if (aberta && activity.listCanais.getCount() > 0) activity.focusRightTop();
        else activity.abrirCategoria(pos, false, true);
    }

    // ==================================================
    // ===================== UI TASKS ===================
    // ==================================================

    public static void hideLoadingTask(LiveActivity activity) {
        activity.setLoadingRightState(false);
    }

    public static void showLoadingTask(LiveActivity activity) {
        activity.setLoadingRightState(true);
    }

    /** The preview's playback controls. */
    public static void hideControlsTask(LiveActivity activity) {
        activity.previewPlayer.hideController();
    }

    public static void showControlsTask(LiveActivity activity) {
        activity.previewPlayer.showController();
    }

    /** The clock (HH:mm), again at the next minute. */
    public static void updateClockTask(LiveActivity activity) {
        long now = System.currentTimeMillis();
        activity.txtClock.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(now)));
        activity.handler.removeCallbacks(activity.clockTask);
        activity.handler.postDelayed(activity.clockTask, 60_000L - now % 60_000L);
    }

    public static void hideInfoBannerTask(LiveActivity activity) {
        activity.infoBanner.setVisibility(View.INVISIBLE);
    }

    /** The previewed channel's name and now-playing line over the preview, for 5 s. */
    public static void showInfoBannerTask(LiveActivity activity) {
        int pos = activity.lastChannelPos;
        if (pos < 0 || pos >= activity.canaisLista.size()) return;
        LiveItem item = activity.canaisLista.get(pos);
        View row = activity.listCanais.getChildAt(pos - activity.listCanais.getFirstVisiblePosition());
        TextView agora = row == null ? null : row.findViewById(R.id.txtEpgNow);
        activity.txtInfoNome.setText(activity.listCanais.getAdapter() == activity.jogosAdapter
                ? item.getNome().substring(item.getNome().lastIndexOf('•') + 1).trim() : item.getNome());
        activity.txtInfoEpg.setText(agora == null ? "" : agora.getText());
        activity.infoBanner.setVisibility(View.VISIBLE);
        activity.handler.removeCallbacks(activity.hideBannerTask);
        activity.handler.postDelayed(activity.hideBannerTask, 5000L);
    }

    public static void focusChannelListTask(LiveActivity activity) {
        activity.focusArea = FocusArea.RIGHT;
        activity.listCanais.requestFocus();
    }

    public static void focusCategoryListTask(LiveActivity activity) {
        activity.focusLeftCategoryAt(activity.lastCategoryPos);
    }

    /** The rows are bound again (hearts, now-playing lines). */
    public static void refreshChannelsTask(LiveActivity activity) {
        if (activity.listCanais.getAdapter() instanceof android.widget.BaseAdapter) {
            ((android.widget.BaseAdapter) activity.listCanais.getAdapter()).notifyDataSetChanged();
        }
    }

    /** Every minute the now-playing lines follow the guide. */
    public static void refreshEpgTask(LiveActivity activity) {
        if (activity.listCanais.getAdapter() == activity.canaisAdapter) activity.canaisAdapter.notifyDataSetChanged();
        activity.handler.removeCallbacks(activity.epgTask);
        activity.handler.postDelayed(activity.epgTask, 60_000L);
    }

    public static void hidePreviewTask(LiveActivity activity) {
        releasePlayerTask(activity);
        activity.previewContainer.setVisibility(View.INVISIBLE);
        hideInfoBannerTask(activity);
    }

    /** Plays the current channel in the preview, with its banner and, for a moment, its controls. */
    public static void showPreviewTask(LiveActivity activity) {
        int pos = activity.lastChannelPos;
        if (pos < 0 || pos >= activity.canaisLista.size()) return;
        String url = activity.canaisLista.get(pos).getUrl().trim();
        if (url.isEmpty()) return;
        if (activity.previewExo == null) {
            final ExoPlayer player = new ExoPlayer.Builder(activity).build();
            player.addListener(new Player.Listener() {
                @Override
                public void onPlayerError(PlaybackException error) {
                    if (activity.previewExo == player) activity.handler.postDelayed(new LiveActivityTask(15, activity), 3000L);
                }
            });
            activity.previewExo = player;
            activity.previewPlayer.setPlayer(player);
        }
        if (!url.equals(activity.previewUrl)) {
            activity.previewUrl = url;
            activity.previewRetries = 0;
            activity.previewExo.setMediaItem(MediaItem.fromUri(url));
            activity.previewExo.prepare();
            activity.previewExo.setPlayWhenReady(true);
        }
        activity.previewContainer.setVisibility(View.VISIBLE);
        showInfoBannerTask(activity);
        showControlsTask(activity);
        activity.handler.removeCallbacks(activity.hideControlsTask);
        activity.handler.postDelayed(activity.hideControlsTask, 3000L);
    }

    public static void releasePlayerTask(LiveActivity activity) {
        if (activity.previewExo == null) return;
        activity.previewPlayer.setPlayer(null);
        activity.previewExo.release();
        activity.previewExo = null;
        activity.previewUrl = "";
    }

    /** After a preview error: up to three new tries. */
    public static void retryPlaybackTask(LiveActivity activity) {
        if (activity.previewExo == null || activity.previewRetries >= 3) return;
        activity.previewRetries++;
        activity.previewExo.prepare();
    }

    /** Leaves the search: field emptied, search mode off. */
    public static void hideSearchTask(LiveActivity activity) {
        activity.buscaHandler.removeCallbacksAndMessages(null);
        activity.emModoBusca = false;
        activity.lastQuerySnapshot = "";
        activity.ultimoQuery = "";
        if (activity.inputBuscar.length() > 0) activity.inputBuscar.setText("");
    }

    public static void showSearchTask(LiveActivity activity) {
        activity.inputBuscar.requestFocus();
        activity.inputBuscar.setSelection(activity.inputBuscar.length());
    }

    public static void scrollToSelectionTask(LiveActivity activity) {
        int count = activity.listCanais.getCount();
        if (count > 0) activity.listCanais.setSelection(Math.min(activity.lastChannelPos, count - 1));
    }

    public static void finishTask(LiveActivity activity) {
        activity.finish();
    }
}
