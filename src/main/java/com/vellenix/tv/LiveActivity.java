package com.vellenix.tv;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Live TV screen: categories on the left, the channel list of the open category on the right, and
 * a channel search. Its helpers (listeners, runnables, callbacks) reach it through the fields and
 * static members below.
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

    public LiveChannelAdapter canaisAdapter;

    // ======= HANDLERS =======
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Handler buscaHandler = new Handler(Looper.getMainLooper());

    // ======= CATEGORIES =======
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

    // ======= CHANNELS =======
    public List<LiveItem> canaisLista = new ArrayList<>();
    public int lastChannelPos = 0;
    public FocusArea focusArea = FocusArea.LEFT;

    /** Channels of a category warmed ahead of opening it, by real category name. */
    private final Map<String, List<LiveItem>> categoryCache = new HashMap<>();

    // ======= SEARCH =======
    public boolean emModoBusca = false;
    public String ultimoQuery = "";
    public String lastQuerySnapshot = "";
    public long searchDebounceMs = 280L;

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

        canaisAdapter = new LiveChannelAdapter(this, new ArrayList<>());
        listCanais.setItemsCanFocus(true);
        listCanais.setAdapter(canaisAdapter);

        btnBack.setOnClickListener(new LiveClickListener(0, this));
        btnBuscar.setOnClickListener(new LiveClickListener(2, this));
        btnHome.setOnClickListener(new LiveClickListener(5, this));

        listCategorias.setOnItemSelectedListener(new CategoryItemSelectedListener(this));
        listCategorias.setOnItemClickListener(new LiveItemClickListener(1, this));
        listCanais.setOnItemClickListener(new LiveItemClickListener(0, this));
        inputBuscar.addTextChangedListener(new BuscaTextWatcher(this));
    }

    @Override
    protected void onDestroy() {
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

    public final void abrirCategoria(int pos, boolean restoreSelection, boolean focusRightAfter) {
        throw new UnsupportedOperationException("TODO");
    }

    public final void aplicarBusca(String q, boolean fromTyping) {
        throw new UnsupportedOperationException("TODO");
    }

    public final void abrirPlayerTelaCheiaExternaPorItem(LiveItem item) {
        throw new UnsupportedOperationException("TODO");
    }

    // ==================================================
    // ============== CATEGORY OPEN / LOAD ==============
    // ==================================================

    public static void runCategoryListUpdate(int seq, LiveActivity activity, ArrayList cats) {
        throw new UnsupportedOperationException("TODO");
    }

    public static void forwardOpenCategoryList(int idc, LiveActivity activity, String cat, List items, boolean startFromZero, boolean isPlainMode, int retry) {
        throw new UnsupportedOperationException("TODO");
    }

    public static void loadCategoryList(int idc, LiveActivity activity, String cat, List items, boolean startFromZero, boolean isPlainMode, int retry) {
        throw new UnsupportedOperationException("TODO");
    }

    public static void runOpenCategory(int idc, LiveActivity activity, String cat, List items, boolean startFromZero, boolean isPlainMode, int retry) {
        throw new UnsupportedOperationException("TODO");
    }

    public static void openCategory(LiveActivity activity, String cat, int index, boolean flagA, boolean flagB, int count) {
        throw new UnsupportedOperationException("TODO");
    }

    public static void loadCategory(LiveActivity activity, String cat, int index, boolean flagA, boolean flagB, int count) {
        throw new UnsupportedOperationException("TODO");
    }

    public static void forwardOpenCategory(LiveActivity activity, String cat, int index, boolean flagA, boolean flagB, int count) {
        throw new UnsupportedOperationException("TODO");
    }

    public static void applyChannelList(int seq, LiveActivity activity, List list) {
        throw new UnsupportedOperationException("TODO");
    }

    public static void applyChannelListDeferred(int seq, LiveActivity activity, List list) {
        throw new UnsupportedOperationException("TODO");
    }

    public static void forwardLoadChannels(int seq, LiveActivity activity, List list) {
        throw new UnsupportedOperationException("TODO");
    }

    public static void runCategoryLoad(int index, LiveActivity activity) {
        throw new UnsupportedOperationException("TODO");
    }

    public static void loadChannelsForCategory(int index, LiveActivity activity) {
        throw new UnsupportedOperationException("TODO");
    }

    public static void reloadChannelList(int index, LiveActivity activity) {
        throw new UnsupportedOperationException("TODO");
    }

    public static void restoreCategorySelection(int index, LiveActivity activity) {
        throw new UnsupportedOperationException("TODO");
    }

    public static void resetCategoryFocus(int index, LiveActivity activity) {
        throw new UnsupportedOperationException("TODO");
    }

    public static void goBackToCategoryList(int index, LiveActivity activity) {
        throw new UnsupportedOperationException("TODO");
    }

    // ==================================================
    // ===================== FOOTBALL ===================
    // ==================================================

    public static void loadFootballGamesFromDb(LiveActivity activity, Function1 callback) {
        throw new UnsupportedOperationException("TODO");
    }

    public static void deliverFootballList(Function1 callback, ArrayList list) {
        callback.invoke(list);
    }

    // ==================================================
    // ====================== SEARCH ====================
    // ==================================================

    public static void runWithTextAndIndex(LiveActivity activity, String query, int seq) {
        throw new UnsupportedOperationException("TODO");
    }

    public static void runSearchFilter(int seq, LiveActivity activity, List results, boolean flag) {
        throw new UnsupportedOperationException("TODO");
    }

    public static void applySearch(LiveActivity activity, String query, int force, boolean autoOpenCategory) {
        throw new UnsupportedOperationException("TODO");
    }

    public static void clearChannelSearch(int index, LiveActivity activity) {
        throw new UnsupportedOperationException("TODO");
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

    public static void onInputDialogClick(EditText editText, String inputValue, LiveActivity activity, String dialogTitle, Function0 onOk, DialogInterface dialog, int which) {
        throw new UnsupportedOperationException("TODO");
    }

    // ==================================================
    // ====================== FOCUS =====================
    // ==================================================

    public static void focusRightListAt2(int index, LiveActivity activity) {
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

    public static void forwardHeartFocusSelect(int index, LiveActivity activity) {
        throw new UnsupportedOperationException("TODO");
    }

    public static void onListFocusChange(LiveActivity activity, View view, boolean hasFocus) {
        throw new UnsupportedOperationException("TODO");
    }

    public static void guardFocusLeft(LiveActivity activity, View view, boolean hasFocus) {
        throw new UnsupportedOperationException("TODO");
    }

    public static void onChannelFocusChange(LiveActivity activity, View view, boolean hasFocus) {
        throw new UnsupportedOperationException("TODO");
    }

    public static void onCategoryFocusChange(LiveActivity activity, View view, boolean hasFocus) {
        throw new UnsupportedOperationException("TODO");
    }

    public static void onHeartFocusChange(LiveActivity activity, View view, boolean hasFocus) {
        throw new UnsupportedOperationException("TODO");
    }

    public static void guardFocusRight(LiveActivity activity, View view, boolean hasFocus) {
        throw new UnsupportedOperationException("TODO");
    }

    public static void onSearchFocusChange(LiveActivity activity, View view, boolean hasFocus) {
        throw new UnsupportedOperationException("TODO");
    }

    public static void onFavoriteFocusChange(LiveActivity activity, View view, boolean hasFocus) {
        throw new UnsupportedOperationException("TODO");
    }

    public static void handleFocusChange(LiveActivity activity, View view, boolean hasFocus) {
        throw new UnsupportedOperationException("TODO");
    }

    public static void onRightFocusChange(LiveActivity activity, View view, boolean hasFocus) {
        throw new UnsupportedOperationException("TODO");
    }

    public static void forwardFocusGuard(LiveActivity activity, View view, boolean hasFocus) {
        throw new UnsupportedOperationException("TODO");
    }

    public static void onBackFocusChange(LiveActivity activity, View view, boolean hasFocus) {
        throw new UnsupportedOperationException("TODO");
    }

    public static void onDefaultFocusChange(LiveActivity activity, View view, boolean hasFocus) {
        throw new UnsupportedOperationException("TODO");
    }

    public static void onFocusMoved(LiveActivity activity, View oldFocus, View newFocus) {
        throw new UnsupportedOperationException("TODO");
    }

    // ==================================================
    // =================== KEYS / TOUCH =================
    // ==================================================

    public static boolean forwardChannelListKey(LiveActivity activity, View view, int keyCode, KeyEvent event) {
        throw new UnsupportedOperationException("TODO");
    }

    public static boolean forwardMainKeyShield(LiveActivity activity, View view, int keyCode, KeyEvent event) {
        throw new UnsupportedOperationException("TODO");
    }

    public static boolean handleCategoryKey(LiveActivity activity, View view, int keyCode, KeyEvent event) {
        throw new UnsupportedOperationException("TODO");
    }

    public static boolean onPanelKey(LiveActivity activity, View view, int keyCode, KeyEvent event) {
        throw new UnsupportedOperationException("TODO");
    }

    public static boolean forwardChannelKey(LiveActivity activity, int direction, View view, int keyCode, KeyEvent event) {
        throw new UnsupportedOperationException("TODO");
    }

    public static boolean handleItemKey(Function0 first, Function0 second, Function0 third, Function0 fourth, View view, int keyCode, KeyEvent event) {
        throw new UnsupportedOperationException("TODO");
    }

    public static boolean handleCategoryPanelTouch(LiveActivity activity, View view, MotionEvent event) {
        throw new UnsupportedOperationException("TODO");
    }

    public static boolean forwardChannelTouch(LiveActivity activity, View view, MotionEvent event) {
        throw new UnsupportedOperationException("TODO");
    }

    public static boolean handleCategoryTouch(LiveActivity activity, View view, MotionEvent event) {
        throw new UnsupportedOperationException("TODO");
    }

    public static boolean forwardSearchTouch(LiveActivity activity, View view, MotionEvent event) {
        throw new UnsupportedOperationException("TODO");
    }

    public static boolean handleChannelTouch(LiveActivity activity, int index, View view, MotionEvent event) {
        throw new UnsupportedOperationException("TODO");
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

    public static void forwardCreateClick(LiveActivity activity, View view) {
        throw new UnsupportedOperationException("TODO");
    }

    public static void onCreateClick(LiveActivity activity, View view) {
        throw new UnsupportedOperationException("TODO");
    }

    public static void onCreateClick2(LiveActivity activity, View view) {
        throw new UnsupportedOperationException("TODO");
    }

    public static void onViewClick(View view) {
        throw new UnsupportedOperationException("TODO");
    }

    public static void onChannelItemClick(LiveActivity activity, AdapterView<?> parent, View view, int pos, long id) {
        Object item = parent.getItemAtPosition(pos);
        if (item instanceof LiveItem) activity.abrirPlayerTelaCheiaExternaPorItem((LiveItem) item);
    }

    public static void onCategoryItemClick(LiveActivity activity, AdapterView<?> parent, View view, int pos, long id) {
        throw new UnsupportedOperationException("TODO");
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

    public static void hideControlsTask(LiveActivity activity) {
        throw new UnsupportedOperationException("TODO");
    }

    public static void showControlsTask(LiveActivity activity) {
        throw new UnsupportedOperationException("TODO");
    }

    public static void updateClockTask(LiveActivity activity) {
        throw new UnsupportedOperationException("TODO");
    }

    public static void hideInfoBannerTask(LiveActivity activity) {
        throw new UnsupportedOperationException("TODO");
    }

    public static void showInfoBannerTask(LiveActivity activity) {
        throw new UnsupportedOperationException("TODO");
    }

    public static void focusChannelListTask(LiveActivity activity) {
        activity.focusArea = FocusArea.RIGHT;
        activity.listCanais.requestFocus();
    }

    public static void focusCategoryListTask(LiveActivity activity) {
        activity.focusLeftCategoryAt(activity.lastCategoryPos);
    }

    public static void refreshChannelsTask(LiveActivity activity) {
        throw new UnsupportedOperationException("TODO");
    }

    public static void refreshEpgTask(LiveActivity activity) {
        throw new UnsupportedOperationException("TODO");
    }

    public static void hidePreviewTask(LiveActivity activity) {
        throw new UnsupportedOperationException("TODO");
    }

    public static void showPreviewTask(LiveActivity activity) {
        throw new UnsupportedOperationException("TODO");
    }

    public static void releasePlayerTask(LiveActivity activity) {
        throw new UnsupportedOperationException("TODO");
    }

    public static void retryPlaybackTask(LiveActivity activity) {
        throw new UnsupportedOperationException("TODO");
    }

    public static void hideSearchTask(LiveActivity activity) {
        throw new UnsupportedOperationException("TODO");
    }

    public static void showSearchTask(LiveActivity activity) {
        throw new UnsupportedOperationException("TODO");
    }

    public static void scrollToSelectionTask(LiveActivity activity) {
        throw new UnsupportedOperationException("TODO");
    }

    public static void finishTask(LiveActivity activity) {
        activity.finish();
    }
}
