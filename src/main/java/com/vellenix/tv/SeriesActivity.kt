/*
 * Drives a TV-style series browser with a category list, a paged poster grid, a search box, a
 * clock and a PIN lock for blocked categories. Catalogue work runs as tasks on one background
 * executor that read through IPTVRepo and post their results to a main-thread handler. An
 * AtomicInteger token there discards answers from loads that a newer category or search has
 * replaced. A category loads its first 40 items, then further pages as the grid scrolls near the
 * end of what is loaded, and searches page the same way unless they run in memory over a fully
 * loaded category. Category counts fill in lazily, are cached in a small access-ordered map and
 * appear beside each name, while D-pad keys move focus between box, list and grid.
 */
package com.vellenix.tv

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.regex.Pattern

class SeriesActivity : Activity() {

    /**
     * Preferences file "player": holds the adult block flag, the PIN, its hash, the session unlock
     * flag and the "blocked_series_cats" set read by isCategoryBlockedSeries.
     */
    private lateinit var prefs: SharedPreferences
    /**
     * Every call on repo is made from an ioExecutor task, and each call is wrapped so that a
     * failure yields a zero count, an empty list or a skipped step.
     */
    private lateinit var repo: IPTVRepo
    /**
     * Server base from ApiSessionHelper, set first thing in onCreate; here it only builds the
     * background image URL.
     */
    private lateinit var BASE_URL: String

    private lateinit var inputBuscar: EditText
    private lateinit var txtBuscarHint: TextView
    private lateinit var listCategorias: ListView
    lateinit var gridSeries: GridView
    /**
     * Nullable because it is looked up with findViewByIdOrNull; without it iniciarRelogioTopo does
     * nothing.
     */
    private var txtHoraSaudacao: TextView? = null

    private lateinit var btnUpdateHome: android.widget.ImageButton
    private lateinit var btnConfigHome: android.widget.ImageButton
    private lateinit var btnAgendarDescanso: android.widget.ImageButton
    private lateinit var btnSerie: android.widget.ImageButton
    private lateinit var btnFilme: android.widget.ImageButton
    private lateinit var btnTV: android.widget.ImageButton

    // ======= DADOS (Lite) =======
    private val categoriasLista = arrayListOf<String>()
    /**
     * Labels shown by CategoriasAdapter, index-aligned with categoriasLista above;
     * refreshCategoryDisplayList rebuilds the whole list after each count or lock change.
     */
    private val categoriasDisplay = arrayListOf<String>()
    /**
     * Item count per raw category name, written from executor threads and read on the main thread,
     * hence concurrent; a name with no entry shows 0.
     */
    private val categoryCountMap = ConcurrentHashMap<String, Int>()

    // ======= PAGINAÇÃO =======
    private var currentLoadedOffset = 0
    /**
     * Total reported for the current category or search. currentLoadedOffset above counts the
     * items already in seriesListaPage and is the offset of the next page; paging ends once it
     * reaches this total.
     */
    private var totalItemsCurrentCategory = 0
    /**
     * True from the moment a next-page task is queued until the finally block of its apply step,
     * so scrolling cannot queue a second append for the same offset.
     */
    private var isAppendingPage = false
    private var reachedEndOfPages = false
    /**
     * While true, updateGridStatus shows "Carregando..." whatever else is set.
     */
    private var isInitialLoading = false

    // BUSCA: paginação
    private var isDbSearchMode = false

    // ======= CONTROLE DE BUSCA/CATEGORIA =======
    private var emBusca = false
    /**
     * Main-thread handler that background tasks post their results to; onDestroy clears it.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Carries the 300 ms search debounce; every text change clears it before posting again.
     */
    val buscaHandler = Handler(Looper.getMainLooper())
    val clockHandler = Handler(Looper.getMainLooper())

    /**
     * Carries the 25 ms delay between a selection move in the category list and the load it
     * triggers.
     */
    private val categoriaHoverHandler = Handler(Looper.getMainLooper())
    private var categoriaHoverRunnable: Runnable? = null
    /**
     * Name and index captured when that delay was scheduled; loadPendingCategory checks both
     * against the list again before loading.
     */
    private var pendingCategoria: String = ""
    private var pendingCategoriaPos: Int = -1

    /**
     * Index into categoriasLista of the category the grid belongs to, -1 before the list arrives;
     * search, long-press and PIN code find the current category through it.
     */
    var ultimaCategoria: Int = -1
    /**
     * Last text the TextWatcher saw; it filters repeated callbacks and lets a delayed search run
     * only if the text has not changed since.
     */
    var ultimaQuery: String = ""

    // ======= GRID =======
    private var seriesListaAll: List<SeriesItem> = emptyList()
    /**
     * Items loaded into the grid, in display order; grid positions index straight into it, and it
     * grows by one page per append.
     */
    val seriesListaPage = arrayListOf<SeriesItem>()
    private val pageSizeSeries = 40
    /**
     * Items left below the last visible poster at which the next page is requested, see
     * maybeLoadMoreByScroll.
     */
    private val loadMoreThresholdSeries = 12

    /**
     * Grid column count, read from the layout in onCreate; onGridKey uses it to detect the first
     * row and the first column.
     */
    private var numCols = 5

    // ======= ADULTO =======
    private var unlockedCats: HashSet<String> = HashSet()
    /**
     * unlockedCats above holds categories unlocked by PIN in this activity. This preference key
     * marks a session unlock that opens every blocked category and stays set until
     * prepararSessaoAdulto sees a different PIN.
     */
    private val unlockedSessionKey = "adult_session_unlocked"

    // ======= UI extra =======
    private val glideOptsBg by lazy { RequestOptions() }
    private val glideOptsLogo by lazy { RequestOptions() }

    // ==================================================
    // =============== PERFORMANCE HELPERS ==============
    // ==================================================

    private val ioExecutor: ExecutorService by lazy { Executors.newSingleThreadExecutor(BackgroundThreadFactory(7)) }

    /**
     * Cached data for one category; only its item count is kept.
     */
    data class CategoryPayload(val count: Int)

    /**
     * Access-ordered LinkedHashMap (third argument true), so iteration starts at the least
     * recently used entry and putCategoryCache evicts from the front. A get also reorders the map,
     * so every access, reads included, is synchronized on it.
     */
    private val categoryCache = LinkedHashMap<String, CategoryPayload>(24, 0.75f, true)
    /**
     * Names whose preloadCategoryCount task is queued or running, so preloadNextCategories queues
     * at most one task per name.
     */
    private val categoryPreloading = ConcurrentHashMap.newKeySet<String>()
    /**
     * Names whose count setCategoryCount has stored; countCategories skips them, and showSeasons
     * clears the map when a new category list arrives.
     */
    private val categoryCountReady = java.util.concurrent.ConcurrentHashMap<String, Boolean>()

    /**
     * Upper bound on categoryCache size enforced by putCategoryCache.
     */
    private val maxCategoryCacheEntries = 24

    /**
     * Generation counter. Loading the category list, a category's first page or a search's first
     * page increments it and hands the value to the background task, and the apply step drops the
     * result if the value has moved on. Next-page loads reuse the current value, so they are
     * dropped too once a newer first page starts. Example: a category load takes 5, a search then
     * takes 6, and the category page arriving afterwards is ignored.
     */
    private val loadToken = AtomicInteger(0)
    /**
     * Category of the latest first-page load; fetchSearchFirstPage compares it with the selected
     * category to decide on an in-memory search.
     */
    private var lastLoadedCategory: String = ""
    // The whole of lastLoadedCategory as the grid held it when a search started, for a search in it.
    private var lastLoadedItems: List<SeriesItem> = emptyList()

    /**
     * The apply steps compare results against this; the "__BUSCA__" form set by
     * loadSearchFirstPage makes category pages that arrive during a search get dropped.
     */
    private var currentSelectedCategory = ""    // categoria selecionada ou "__BUSCA__" + query
    private var currentDbCategory = ""          // categoria real no db
    private var currentSearchQuery = ""         // query da busca

    /**
     * Makes pos the current category, leaves search mode and starts its first page; a blocked
     * category gets an empty grid and the lock hint instead. An index outside the list does
     * nothing, so callers may pass ultimaCategoria while it is still -1.
     */
    fun selecionarCategoria(pos: Int, focarGrid: Boolean) {
        if (pos !in categoriasLista.indices) return
        ultimaCategoria = pos
        emBusca = false
        setHint("")

        val rawCat = categoriasLista[pos]
        currentSelectedCategory = rawCat

        if (isCategoryBlockedSeries(rawCat)) {
            resetSeriesPaging()
            seriesAdapter.setItems(emptyList())
            setHint("🔒 Conteúdo bloqueado (aperte OK para liberar)")
            return
        }

        loadCategoryFirstPage(rawCat)
    }

    /**
     * Queues one task that counts each given category in turn; on the single-thread executor it
     * runs after the tasks already queued.
     */
    private fun preloadCategoryCounts(cats: List<String>) {
        ioExecutor.execute { countCategories(cats, this) }
    }

    /**
     * Rebuilds every label from categoriasLista, so counts and lock marks refresh together;
     * callers notify the adapter afterwards.
     */
    private fun refreshCategoryDisplayList() {
        categoriasDisplay.clear()
        for (cat in categoriasLista) {
            categoriasDisplay.add(categoryDisplayName(cat))
        }
    }

    /**
     * Long-press state for "Continuar assistindo". The handler holds only the 3-second timeout,
     * longPressActivePos is the held grid position, longPressTriggered records that removal fired,
     * and suppressNextClickUntil is an elapsedRealtime deadline before which onSeriesItemClick
     * ignores clicks.
     */
    private val longPressHandler = Handler(Looper.getMainLooper())
    private var longPressRunnable: Runnable? = null
    private var longPressStartedAt: Long = 0L
    private var suppressNextClickUntil: Long = 0L
    private var longPressTriggered = false
    private var longPressActivePos = -1

    /**
     * Starts a 3-second timer for grid position pos, after cancelling any earlier one. onGridKey
     * calls it on the first OK key-down; if the timer fires first, onLongPressTimeout removes the
     * item.
     */
    private fun iniciarLongPress(pos: Int) {
        cancelarLongPress()

        longPressActivePos = pos
        longPressStartedAt = SystemClock.elapsedRealtime()
        longPressTriggered = false

        longPressRunnable = Runnable { onLongPressTimeout(this, pos) }
        longPressHandler.postDelayed(longPressRunnable!!, 3000L)
        setHint("Segure 3s para remover")
    }

    /**
     * Handles the OK key-up. Outside "Continuar assistindo" it only resets the state. Otherwise it
     * stops the timer, then after a removal blocks clicks for 800 ms, on a press under 3000 ms
     * opens the series, and on a longer press with no removal just blocks clicks. Example: a
     * key-up 1200 ms after key-down opens the series.
     */
    private fun finalizarLongPress(pos: Int) {
        val catAtual = categoriasLista.getOrNull(ultimaCategoria) ?: ""
        if (catAtual != "Continuar assistindo") {
            cancelarLongPress()
            return
        }

        val elapsed = SystemClock.elapsedRealtime() - longPressStartedAt
        // The timer is removed before the checks, so it cannot fire once the key is released.
        longPressHandler.removeCallbacksAndMessages(null)
        longPressRunnable = null

        if (longPressTriggered) {
            suppressNextClickUntil = SystemClock.elapsedRealtime() + 800L
            cancelarLongPress()
            return
        }

        // Se foi clique curto, abre detalhes
        if (elapsed < 3000L) {
            cancelarLongPress()
            abrirEpisodios(pos)
            return
        }

        suppressNextClickUntil = SystemClock.elapsedRealtime() + 800L
        cancelarLongPress()
    }

    /**
     * Resets every long-press field and drops any pending timeout; the hint is cleared only
     * outside search, where it carries search status.
     */
    private fun cancelarLongPress() {
        longPressHandler.removeCallbacksAndMessages(null)
        longPressRunnable = null
        longPressActivePos = -1
        longPressStartedAt = 0L
        longPressTriggered = false
        if (!emBusca) setHint("")
    }

    /**
     * Runs when the timeout fires. Marks the press as triggered so the coming key-up does not open
     * the item, blocks grid clicks for 1200 ms and deletes the entry by its makeSeriesKey key on
     * the executor; handleTextUpdate then reloads the list. A position past the loaded items only
     * cancels.
     */
    private fun removerDeContinuarAssistindo(pos: Int) {
        val item = seriesListaPage.getOrNull(pos)
        if (item == null) {
            cancelarLongPress()
            return
        }
        val key = makeSeriesKey(item)
        longPressTriggered = true
        suppressNextClickUntil = SystemClock.elapsedRealtime() + 1200L
        ioExecutor.execute { handleTextUpdate(this, key) }
    }

    /**
     * Opens SeriesDetailsActivity for grid position pos with name, poster, category and series id
     * as extras, after queuing a continue-watching save at position 0. In a blocked category it
     * asks for the PIN and, once accepted, reloads that category instead of opening the item.
     */
    private fun abrirEpisodios(pos: Int) {
        val catAtual = categoriasLista.getOrNull(ultimaCategoria) ?: ""
        if (isCategoryBlockedSeries(catAtual)) {
            pedirPin(catAtual) { selecionarCategoria(ultimaCategoria, true) }
            return
        }

        if (pos !in seriesListaPage.indices) return
        val item = seriesListaPage[pos]

        ioExecutor.execute { saveContinueWatching(this, item) }

        val i = Intent(this, SeriesDetailsActivity::class.java)
        i.putExtra("serie", item.nome)
        i.putExtra("poster", item.logo)
        i.putExtra("category", item.category)
        i.putExtra("series_id", item.seriesId)
        startActivity(i)
    }

    /**
     * Debounces D-pad moves through the category list: each move replaces the pending load and
     * schedules loadPendingCategory 25 ms later, so only the category the focus stops on is
     * loaded. Setting currentSelectedCategory right away makes results still arriving for the
     * previous category get dropped.
     */
    private fun agendarCarregamentoCategoria(pos: Int) {
        val raw = categoriasLista.getOrNull(pos) ?: return
        categoriaHoverHandler.removeCallbacksAndMessages(null)
        pendingCategoria = raw
        pendingCategoriaPos = pos
        currentSelectedCategory = raw

        categoriaHoverRunnable = Runnable { loadPendingCategory(this) }
        categoriaHoverHandler.postDelayed(categoriaHoverRunnable!!, 25)
    }

    /**
     * Runs the debounced search for the box text. It refuses while the current category is
     * blocked. If the trimmed text is under 2 characters it leaves an active search and reloads
     * the last category, otherwise it starts a paged search; " a " trims to "a" and only exits
     * search.
     */
    fun aplicarBusca(textRaw: String) {
        val q = textRaw.trim()
        val cat = categoriasLista.getOrNull(ultimaCategoria).orEmpty()

        if (isCategoryBlockedSeries(cat)) {
            setHint("🔒 Conteúdo bloqueado (aperte OK para liberar)")
            return
        }

        if (q.length < 2) {
            if (emBusca) {
                emBusca = false
                setHint("")
                if (ultimaCategoria >= 0) selecionarCategoria(ultimaCategoria, false)
            }
            return
        }

        emBusca = true
        loadSearchFirstPage(q)
    }

    /**
     * Single place for status text under the search box; any exception from the view is swallowed.
     */
    private fun setHint(msg: String) {
        try {
            txtBuscarHint.text = msg
        } catch (_: Exception) {}
    }

    /**
     * Looks up a view the layout may lack; an exception yields null, and the unchecked cast
     * returns whatever type the caller asks for.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> findViewByIdOrNull(id: Int): T? {
        var view: View? = null
        try { view = findViewById(id) } catch (_: Exception) {}
        return view as T?
    }

    /**
     * Unless this is true, pedirPin only shows a toast and never opens the dialog.
     */
    private fun isAdultBlockEnabled(): Boolean =
        prefs.getBoolean("adult_block_enabled", false)

    private fun getAdultPin(): String =
        prefs.getString("adult_pin", "0000") ?: "0000"

    private fun isAdultSessionUnlocked(): Boolean =
        prefs.getBoolean(unlockedSessionKey, false)

    /**
     * Saved with apply(), so the disk write is asynchronous while reads through prefs see the new
     * value at once.
     */
    private fun setAdultSessionUnlocked(v: Boolean) {
        prefs.edit().putBoolean(unlockedSessionKey, v).apply()
    }

    /**
     * Relocks the session when the PIN changes: it stores the hashCode of the current PIN and, if
     * that differs from the stored hash, clears the session unlock in the same edit. It runs once
     * in onCreate, so a PIN changed in settings applies the next time this screen is created.
     */
    private fun prepararSessaoAdulto() {
        try {
            val currentHash = (prefs.getString("adult_pin_hash", "") ?: "")
            val pinHash = getAdultPin().hashCode().toString()
            if (currentHash != pinHash) {
                prefs.edit()
                    .putString("adult_pin_hash", pinHash)
                    .putBoolean(unlockedSessionKey, false)
                    .apply()
            }
        } catch (_: Exception) {}
    }

    /**
     * Checks in order: the two fixed categories are never blocked, a session unlock opens
     * everything, a category unlocked by PIN in this activity is open, and otherwise a category is
     * blocked only if it is in the "blocked_series_cats" set. isAdultBlockEnabled plays no part
     * here.
     */
    private fun isCategoryBlockedSeries(category: String): Boolean {
        if (category == "⭐ Favoritos") return false
        if (category == "Continuar assistindo") return false
        if (isAdultSessionUnlocked()) return false
        if (unlockedCats.contains(category)) return false
        val blocked = prefs.getStringSet("blocked_series_cats", emptySet()) ?: emptySet()
        return blocked.contains(category)
    }

    /**
     * Empties a non-empty search box when the user moves to a category and cancels a pending
     * debounced search; setText fires the TextWatcher, which also leaves search mode.
     */
    private fun limparBuscaSeNecessario() {
        if (inputBuscar.text.isNotEmpty()) {
            buscaHandler.removeCallbacksAndMessages(null)
            inputBuscar.setText("")
            ultimaQuery = ""
            emBusca = false
            setHint("")
        }
    }

    /**
     * Shows a PIN dialog for categoria and runs onOk after a correct entry. When the adult block
     * is off or the stored PIN has fewer than 4 characters it only shows a toast. The field is
     * numeric, masked and capped at 6 characters.
     */
    private fun pedirPin(categoria: String, onOk: () -> Unit) {
        if (!isAdultBlockEnabled()) {
            Toast.makeText(this, "Ative o bloqueio adulto e defina um PIN em Configurações", Toast.LENGTH_SHORT).show()
            return
        }
        val pin = getAdultPin()
        if (pin.length < 4) {
            Toast.makeText(this, "Defina um PIN em Configurações", Toast.LENGTH_SHORT).show()
            return
        }

        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(24, 18, 24, 6)
        }

        val title = TextView(this).apply {
            text = "Digite o PIN para liberar:"
            setTextColor(Color.WHITE)
            textSize = 14f
        }

        val cat = TextView(this).apply {
            text = categoria
            setTextColor(Color.parseColor("#00FF99"))
            textSize = 13f
            setPadding(0, 6, 0, 12)
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        }

        val etPin = EditText(this).apply {
            hint = "PIN (4 dígitos)"
            setTextColor(Color.WHITE)
            setHintTextColor(Color.GRAY)
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            setSingleLine(true)
            filters = arrayOf(InputFilter.LengthFilter(6))
        }

        container.addView(title)
        container.addView(cat)
        container.addView(etPin)

        val dialog = AlertDialog.Builder(this)
            .setTitle("Conteúdo bloqueado")
            .setView(container)
            .setCancelable(true)
            .setPositiveButton("Entrar", null)
            .setNegativeButton("Cancelar", null)
            .create()

        dialog.show()

        // The listener is set only after show(), because getButton returns the button once the
        // dialog is showing. A listener set this way does not dismiss the dialog, so a wrong PIN
        // leaves it open for another try.
        val btnOk = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        btnOk.setOnClickListener { onPinConfirm(etPin, pin, this, categoria, dialog, onOk, it) }

        // Focus is requested 80 ms later, once the dialog window is up.
        Handler(Looper.getMainLooper()).postDelayed({ focusInput(etPin) }, 80)
    }

    /**
     * Shows HH:mm in the top bar through a runnable that reposts itself every second. Clearing
     * clockHandler first keeps a second call from starting a parallel loop.
     */
    private fun iniciarRelogioTopo() {
        val tv = txtHoraSaudacao ?: return
        clockHandler.removeCallbacksAndMessages(null)
        clockHandler.post(object : Runnable {
            override fun run() {
                try {
                    tv.text = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
                } catch (_: Exception) {}
                clockHandler.postDelayed(this, 1000L)
            }
        })
    }

    // ==================================================
    // ===================== onCreate ===================
    // ==================================================
    override fun onCreate(savedInstanceState: Bundle?) {
        // Order matters here: BASE_URL comes before the background image, prefs before
        // prepararSessaoAdulto, and both adapters before configurarInteracao and
        // carregarCategoriasDoDb, which use the lateinit adapters.
        super.onCreate(savedInstanceState)
        BASE_URL = ApiSessionHelper.INSTANCE.getServerBase(this)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_series)

        prefs = getSharedPreferences("player", MODE_PRIVATE)
        repo = IPTVRepo(this)

        // Image loading failures are swallowed; the screen works without them.
        try {
            Glide.with(this)
                .load("$BASE_URL/api/img/fundo.png")
                .apply(glideOptsBg)
                .into(findViewById<ImageView>(R.id.bgFundo))
        } catch (_: Exception) {}

        try {
            Glide.with(this)
                .load("file:///android_asset/logo.png")
                .apply(glideOptsLogo)
                .into(findViewById<ImageView>(R.id.imgLogo))
        } catch (_: Exception) {}

        findViewById<ImageView>(R.id.btnHome).setOnClickListener { openHomeAndFinish(this, it) }

        inputBuscar = findViewById(R.id.inputBuscar)
        txtBuscarHint = findViewById(R.id.txtBuscarHint2)
        listCategorias = findViewById(R.id.listCategorias)
        gridSeries = findViewById(R.id.gridSeries)
        txtHoraSaudacao = findViewByIdOrNull(R.id.txtHoraSaudacao)

        btnUpdateHome = findViewById(R.id.btnUpdateHome)
        btnConfigHome = findViewById(R.id.btnConfigHome)
        btnAgendarDescanso = findViewById(R.id.btnAgendarDescanso)
        btnSerie = findViewById(R.id.btnSerie)
        btnFilme = findViewById(R.id.btnFilme)
        btnTV = findViewById(R.id.btnTV)

        btnUpdateHome.setOnClickListener { startUpdate(this, it) }
        btnConfigHome.setOnClickListener { openConfig(this, it) }
        btnAgendarDescanso.setOnClickListener { startActivity(Intent(this, TelaDescansoActivity::class.java)) }

        btnSerie.setOnClickListener { openSeries(this, it) }

        btnFilme.setOnClickListener { openMovies(this, it) }
        btnTV.setOnClickListener { openLive(this, it) }

        categoriasAdapter = CategoriasAdapter()
        listCategorias.adapter = categoriasAdapter

        seriesAdapter = SeriesPosterAdapter(this)
        gridSeries.adapter = seriesAdapter

        gridSeries.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {}

            override fun onScroll(
                view: AbsListView?,
                firstVisibleItem: Int,
                visibleItemCount: Int,
                totalItemCount: Int
            ) {
                // Ignores callbacks for an empty grid. The last index is clamped, e.g. first 35
                // with 10 visible over 40 items gives 44, clamped to 39.
                if (visibleItemCount <= 0 || totalItemCount <= 0) return
                val lastVisible = (firstVisibleItem + visibleItemCount - 1)
                    .coerceAtMost(totalItemCount - 1)

                seriesAdapter.preloadVisibleWindow(firstVisibleItem, lastVisible)
                maybeLoadMoreByScroll(lastVisible)
            }
        })

        // Keeps the layout's column count when it is positive, else 5, and writes it back so the
        // grid and onGridKey agree.
        numCols = gridSeries.numColumns.takeIf { it > 0 } ?: 5
        gridSeries.numColumns = numCols

        prepararSessaoAdulto()
        iniciarRelogioTopo()
        configurarBusca()
        configurarInteracao()

        // Runs last so that showSeasons finds the listeners and adapters ready when it selects and
        // focuses the first category.
        carregarCategoriasDoDb()
    }

    /**
     * Appends the next page once the last visible index enters the final 12 loaded items. Example:
     * with 40 loaded the trigger is 28, so showing index 30 requests offset 40. With fewer than 12
     * items the trigger is 0. Does nothing while an append is pending or after the end.
     */
    private fun maybeLoadMoreByScroll(lastVisibleIndex: Int) {
        if (isAppendingPage || reachedEndOfPages) return
        if (seriesListaPage.isEmpty()) return
        val trigger = (seriesListaPage.size - loadMoreThresholdSeries).coerceAtLeast(0)
        if (lastVisibleIndex >= trigger) {
            if (isDbSearchMode) appendNextSearchPage() else appendNextCategoryPage()
        }
    }

    /**
     * Forgets paging state and loaded items but leaves the adapter alone; callers clear or refill
     * it themselves.
     */
    private fun resetSeriesPaging() {
        currentLoadedOffset = 0
        totalItemsCurrentCategory = 0
        isAppendingPage = false
        reachedEndOfPages = false
        isInitialLoading = false
        seriesListaAll = emptyList()
        seriesListaPage.clear()
    }

    /**
     * Builds the category status hint. Loading takes precedence; with no total it shows extra or
     * "Sem itens"; at the end it shows extra or nothing; otherwise progress, e.g. 40 loaded of 95
     * gives "Mostrando 40 de 95", or "X • 40/95" when extra is "X".
     */
    private fun updateGridStatus(extra: String = "") {
        val shown = seriesListaPage.size
        val total = totalItemsCurrentCategory

        val msg = when {
            isInitialLoading -> "Carregando..."
            total <= 0 && extra.isNotBlank() -> extra
            total <= 0 -> "Sem itens"
            reachedEndOfPages -> if (extra.isBlank()) "" else extra
            extra.isBlank() -> "Mostrando $shown de $total"
            else -> "$extra • $shown/$total"
        }
        setHint(msg)
    }

    // ==================================================
    // ===================== BUSCA ======================
    // ==================================================

    private fun configurarBusca() {
        inputBuscar.setOnKeyListener { v, keyCode, event -> onSearchKey(this, v, keyCode, event) }

        // Each change cancels the pending search. An empty box leaves search mode and reloads the
        // last category at once; in a blocked category it shows the lock hint instead; other text
        // is searched 300 ms after typing stops, and only if ultimaQuery still equals it then.
        inputBuscar.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val txt = s?.toString().orEmpty()
                if (txt == ultimaQuery) return
                ultimaQuery = txt

                if (txt.isEmpty()) {
                    buscaHandler.removeCallbacksAndMessages(null)
                    emBusca = false
                    setHint("")
                    if (ultimaCategoria >= 0) selecionarCategoria(ultimaCategoria, false)
                    return
                }

                val cat = categoriasLista.getOrNull(ultimaCategoria).orEmpty()
                if (isCategoryBlockedSeries(cat)) {
                    buscaHandler.removeCallbacksAndMessages(null)
                    setHint("🔒 Conteúdo bloqueado (aperte OK para liberar)")
                    return
                }

                buscaHandler.removeCallbacksAndMessages(null)
                buscaHandler.postDelayed({
                    if (ultimaQuery == txt) aplicarBusca(txt)
                }, 300)
            }

            override fun afterTextChanged(s: Editable?) {}
        })
    }

    /**
     * Wires the category list and grid. Selection moves clear the search and either blank a
     * blocked category or schedule the debounced load, while clicks and OK go through
     * onCategoryItemClick and onCategoryKey, which load immediately or ask for the PIN.
     */
    private fun configurarInteracao() {
        listCategorias.setOnItemClickListener { parent, view, position, id -> onCategoryItemClick(this, parent, view, position, id) }

        listCategorias.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                limparBuscaSeNecessario()
                ultimaCategoria = position

                val rawCat = categoriasLista.getOrNull(position) ?: return
                currentSelectedCategory = rawCat

                if (isCategoryBlockedSeries(rawCat)) {
                    categoriaHoverHandler.removeCallbacksAndMessages(null)
                    resetSeriesPaging()
                    seriesAdapter.setItems(emptyList())
                    setHint("🔒 Conteúdo bloqueado (aperte OK para liberar)")
                    return
                }

                agendarCarregamentoCategoria(position)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        listCategorias.setOnKeyListener { v, keyCode, event -> onCategoryKey(this, v, keyCode, event) }

        gridSeries.setOnItemClickListener { parent, view, position, id -> onSeriesItemClick(this, parent, view, position, id) }

        gridSeries.setOnKeyListener { v, keyCode, event -> onGridKey(this, v, keyCode, event) }
    }

    /**
     * Starts the category list load with a fresh token; showSeasons ignores the result if another
     * load began meanwhile.
     */
    private fun carregarCategoriasDoDb() {
        val token = loadToken.incrementAndGet()
        setHint("Carregando catálogo...")
        ioExecutor.execute { loadCategoriesInBackground(this, token) }
    }

    /**
     * Switches the grid to categoryName in category mode: clears the previous items, shows
     * "Carregando..." and queues fetchCategoryFirstPage. Also records it as lastLoadedCategory for
     * a later search within it.
     */
    private fun loadCategoryFirstPage(categoryName: String) {
        currentSelectedCategory = categoryName
        currentDbCategory = categoryName
        currentSearchQuery = ""
        isDbSearchMode = false

        if (isCategoryBlockedSeries(categoryName)) {
            resetSeriesPaging()
            seriesAdapter.setItems(emptyList())
            setHint("🔒 Conteúdo bloqueado (aperte OK para liberar)")
            return
        }

        // Incrementing before queuing invalidates every earlier first-page, next-page and search
        // result still in flight.
        val token = loadToken.incrementAndGet()
        lastLoadedCategory = categoryName

        resetSeriesPaging()
        isInitialLoading = true

        seriesAdapter.setItems(emptyList())
        updateGridStatus()

        ioExecutor.execute { fetchCategoryFirstPage(this, categoryName, token) }
    }

    /**
     * Queues the page at currentLoadedOffset for the current category. Offset and token are
     * captured on the main thread, so the task works on the values current when the append was
     * requested.
     */
    private fun appendNextCategoryPage() {
        if (isAppendingPage || reachedEndOfPages || isDbSearchMode) return
        if (currentDbCategory.isBlank()) return

        val catReal = currentDbCategory
        val token = loadToken.get()
        val offset = currentLoadedOffset

        isAppendingPage = true
        ioExecutor.execute { fetchCategoryNextPage(this, catReal, token, offset) }
    }

    /**
     * Starts a search for the trimmed query, which must have at least 2 characters, with a fresh
     * token.
     */
    private fun loadSearchFirstPage(rawQuery: String) {
        val q = rawQuery.trim()
        if (q.length < 2) return

        val token = loadToken.incrementAndGet()
        currentSelectedCategory = "__BUSCA__$q"
        currentSearchQuery = q
        // When search mode begins, the grid is kept as lastLoadedItems only if its category was
        // fully loaded; later keystrokes in the same search keep that snapshot. Example: a
        // category of 30 items, all in the first page of 40, is kept and searched in memory; one
        // with 120 items and 40 loaded is not, and the search goes to the repository.
        if (!isDbSearchMode) lastLoadedItems = if (reachedEndOfPages) seriesListaPage.toList() else emptyList()
        isDbSearchMode = true

        resetSeriesPaging()
        isInitialLoading = true

        seriesAdapter.setItems(emptyList())
        setHint("Buscando...")

        ioExecutor.execute { fetchSearchFirstPage(this, q, token) }
    }

    /**
     * Queues the next search page at currentLoadedOffset, with the query, token and offset
     * captured now.
     */
    private fun appendNextSearchPage() {
        if (isAppendingPage || reachedEndOfPages || !isDbSearchMode) return
        if (currentSearchQuery.isBlank()) return

        val q = currentSearchQuery
        val token = loadToken.get()
        val offset = currentLoadedOffset

        isAppendingPage = true
        ioExecutor.execute { fetchSearchNextPage(this, q, token, offset) }
    }

    /**
     * Keeps the items whose case- and accent-folded name contains the folded query, in their
     * original order; a folded query under 2 characters returns the list unchanged.
     */
    private fun searchSeriesInMemory(list: List<SeriesItem>, query: String): List<SeriesItem> {
        val qNorm = normKey(query)
        if (qNorm.length < 2) return list
        val out = ArrayList<SeriesItem>()
        for (s in list) if (normKey(s.nome).contains(qNorm)) out.add(s)
        return out
    }

    /**
     * Continue-watching key; saving and removing both build it here, so the two always agree.
     * Example: name " A Casa " in "Drama" gives "SERIE:A Casa|Drama".
     */
    private fun makeSeriesKey(item: SeriesItem): String = "SERIE:${item.nome.trim()}|${item.category.trim()}"

    /**
     * Counts the category right after selectedRaw in the background so its label has a number
     * before the user reaches it. Skipped at the end of the list and when that category is cached,
     * already preloading or blocked.
     */
    private fun preloadNextCategories(selectedRaw: String) {
        val i = categoriasLista.indexOf(selectedRaw)
        if (i == -1) return
        val nextIndex = i + 1
        if (nextIndex >= categoriasLista.size) return

        val nextRaw = categoriasLista[nextIndex]

        val alreadyCached = synchronized(categoryCache) { categoryCache.containsKey(nextRaw) }
        if (alreadyCached) return
        if (categoryPreloading.contains(nextRaw)) return
        if (isCategoryBlockedSeries(nextRaw)) return

        // Marked before queuing so repeated calls before the task runs are turned away;
        // preloadCategoryCount removes the mark.
        categoryPreloading.add(nextRaw)
        ioExecutor.execute { preloadCategoryCount(this, nextRaw) }
    }

    /**
     * Stores the payload, then removes least recently used entries until at most 24 remain; one
     * insert over the limit removes one entry.
     */
    private fun putCategoryCache(raw: String, payload: CategoryPayload) {
        synchronized(categoryCache) {
            categoryCache[raw] = payload
            while (categoryCache.size > maxCategoryCacheEntries) {
                val iter = categoryCache.entries.iterator()
                if (iter.hasNext()) { iter.next(); iter.remove() } else break
            }
        }
    }

    /**
     * Example: "Drama" with 12 counted gives "Drama (12)", or "🔒 Drama (12)" while blocked; an
     * uncounted category shows (0).
     */
    private fun categoryDisplayName(categoryRaw: String): String {
        val count = categoryCountMap[categoryRaw] ?: 0
        val base = if (isCategoryBlockedSeries(categoryRaw)) "🔒 $categoryRaw" else categoryRaw
        return "$base ($count)"
    }

    /**
     * Records the count and marks the name ready so countCategories will not count it again.
     */
    private fun setCategoryCount(rawCat: String, count: Int) {
        categoryCountMap[rawCat] = count
        categoryCountReady[rawCat] = true
    }

    /**
     * Folds case and accents for matching: lowercasing, then NFD splits accented letters into base
     * letter plus combining mark, and the regex strips the marks, so "Ação" becomes "acao". The
     * pattern is compiled on each call.
     */
    private fun normKey(s: String): String {
        val n = java.text.Normalizer.normalize(s.trim().lowercase(Locale.getDefault()), java.text.Normalizer.Form.NFD)
        return java.util.regex.Pattern.compile("\\p{InCombiningDiacriticalMarks}+").matcher(n).replaceAll("")
    }

    // ===================== ADAPTERS =====================
    private lateinit var categoriasAdapter: CategoriasAdapter
    /**
     * Both adapters are created in onCreate before any listener or load can use them.
     */
    private lateinit var seriesAdapter: SeriesPosterAdapter

    /**
     * Lists categoriasDisplay in rows of up to two lines; each row handles its own click through
     * onCategoryViewClick, which replays it as a list item click.
     */
    inner class CategoriasAdapter : BaseAdapter() {
        override fun getCount(): Int = categoriasDisplay.size
        override fun getItem(pos: Int): String = categoriasDisplay[pos]
        override fun getItemId(pos: Int): Long = pos.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val view = convertView ?: layoutInflater.inflate(R.layout.item_list_tv, parent, false)
            val text = view.findViewById<TextView>(R.id.textItem)

            val display = categoriasDisplay.getOrNull(position) ?: ""
            text.text = display

            text.setSingleLine(false)
            text.maxLines = 2
            text.ellipsize = TextUtils.TruncateAt.END
            text.isSelected = true

            view.isFocusable = true
            view.isFocusableInTouchMode = true
            view.isClickable = true

            view.setOnClickListener { onCategoryViewClick(this@SeriesActivity, view, position, it) }
            return view
        }
    }

    /**
     * Back from the grid returns focus to the category list instead of leaving; anywhere else it
     * finishes. A long press in progress is cancelled first.
     */
    override fun onBackPressed() {
        cancelarLongPress()
        if (gridSeries.hasFocus()) listCategorias.requestFocus() else finish()
    }

    /**
     * Clears pending runnables on all five handlers, stops the executor with shutdownNow, then
     * empties the caches and the grid adapter before super.onDestroy.
     */
    override fun onDestroy() {
        try { clockHandler.removeCallbacksAndMessages(null) } catch (_: Exception) {}
        try { buscaHandler.removeCallbacksAndMessages(null) } catch (_: Exception) {}
        try { handler.removeCallbacksAndMessages(null) } catch (_: Exception) {}
        try { categoriaHoverHandler.removeCallbacksAndMessages(null) } catch (_: Exception) {}
        try { longPressHandler.removeCallbacksAndMessages(null) } catch (_: Exception) {}
        longPressRunnable = null
        categoriaHoverRunnable = null

        try { ioExecutor.shutdownNow() } catch (_: Exception) {}
        synchronized(categoryCache) { categoryCache.clear() }
        categoryPreloading.clear()
        categoryCountReady.clear()
        try { seriesAdapter.clearAll() } catch (_: Exception) {}
        super.onDestroy()
    }

    // Steps posted or dispatched by the Java runnables and listeners (SeriesActionRunnable,
    // SeriesTitleRunnable, SeriesKeyListener, ...); the lambdas above call them too.
    companion object {

        /**
         * Executor task counting each category not yet marked ready, posting a label refresh after
         * each so counts appear one by one. The two fixed categories and "Adultos +18" are counted
         * by list size, others by countSeriesByCategory. A failed count is stored as 0 and marked
         * ready, so this task will not count it again.
         */
        @JvmStatic
        fun countCategories(cats: List<String>, a: SeriesActivity) {
            with(a) {
                for (cat in cats) {
                    if (categoryCountReady[cat] == true) continue
                    var count = 0
                    try {
                        count = when (cat) {
                            "⭐ Favoritos" -> repo.listFavoriteSeries().size
                            "Continuar assistindo" -> repo.listContinueWatchingSeries().size
                            "Adultos +18" -> repo.searchSeries("adult").size
                            else -> repo.countSeriesByCategory(cat)
                        }
                    } catch (_: Exception) {}
                    setCategoryCount(cat, count)
                    putCategoryCache(cat, CategoryPayload(count))
                    handler.post { refreshCategoryAdapter(this) }
                }
            }
        }

        /**
         * Main-thread step that rebuilds the labels and redraws the list.
         */
        @JvmStatic
        fun refreshCategoryAdapter(a: SeriesActivity) {
            with(a) {
                refreshCategoryDisplayList()
                categoriasAdapter.notifyDataSetChanged()
            }
        }

        /**
         * Timer callback; acts only if the held position is still the one that started it, since
         * cancelarLongPress resets longPressActivePos to -1.
         */
        @JvmStatic
        fun onLongPressTimeout(a: SeriesActivity, pos: Int) {
            with(a) {
                if (longPressActivePos == pos) removerDeContinuarAssistindo(pos)
            }
        }

        /**
         * Executor task deleting the series entry with the given key from continue-watching; the
         * main-thread follow-up is posted even if the removal threw.
         */
        @JvmStatic
        fun handleTextUpdate(a: SeriesActivity, key: String) {
            with(a) {
                try {
                    repo.removeContinueWatching("series", key)
                } catch (_: Exception) {}
                handler.post { onRemovedFromContinue(this) }
            }
        }

        /**
         * Confirms the removal, reloads the grid if "Continuar assistindo" is still current, then
         * resets the long-press state.
         */
        @JvmStatic
        fun onRemovedFromContinue(a: SeriesActivity) {
            with(a) {
                Toast.makeText(this, "Removido de Continuar assistindo", Toast.LENGTH_SHORT).show()
                val catAtual = categoriasLista.getOrNull(ultimaCategoria) ?: ""
                if (catAtual == "Continuar assistindo") selecionarCategoria(ultimaCategoria, true)
                cancelarLongPress()
            }
        }

        /**
         * Executor task recording the item under its makeSeriesKey key at position 0; failures are
         * ignored, so opening a series does not depend on it.
         */
        @JvmStatic
        fun saveContinueWatching(a: SeriesActivity, item: SeriesItem) {
            with(a) {
                try {
                    val key = makeSeriesKey(item)
                    repo.saveContinueWatching("series", item.nome, item.logo, key, item.category, 0L)
                } catch (_: Exception) {}
            }
        }

        /**
         * Runs 25 ms after a selection move. It loads only if the list still holds the same name
         * at the saved index and no other category was selected since; a blocked category gets the
         * empty grid and the lock hint.
         */
        @JvmStatic
        fun loadPendingCategory(a: SeriesActivity) {
            with(a) {
                val cat = pendingCategoria
                val catPos = pendingCategoriaPos
                if (catPos in categoriasLista.indices) {
                    // ignora se a seleção mudou enquanto aguardava
                    if (categoriasLista[catPos] != cat) return@with
                    if (currentSelectedCategory != cat) return@with
                    if (isCategoryBlockedSeries(cat)) {
                        resetSeriesPaging()
                        seriesAdapter.setItems(emptyList())
                        setHint("🔒 Conteúdo bloqueado (aperte OK para liberar)")
                        return@with
                    }
                    selecionarCategoria(catPos, false)
                }
            }
        }

        /**
         * Compares the trimmed entry with the PIN. On a match it unlocks the category and the
         * whole session, posts handleTextResult to drop the lock marks, dismisses the dialog and
         * runs onOk. On a miss it clears the field and keeps the dialog open.
         */
        @JvmStatic
        fun onPinConfirm(etPin: EditText, pin: String, a: SeriesActivity, categoria: String, dialog: AlertDialog, onOk: () -> Unit, v: View) {
            with(a) {
                val entered = etPin.text?.toString()?.trim() ?: ""
                if (entered == pin) {
                    unlockedCats.add(categoria)
                    setAdultSessionUnlocked(true)
                    handler.post { handleTextResult(this, categoria) }
                    dialog.dismiss()
                    onOk()
                } else {
                    Toast.makeText(this, "PIN incorreto", Toast.LENGTH_SHORT).show()
                    etPin.setText("")
                    etPin.requestFocus()
                }
            }
        }

        /**
         * Rebuilds the labels so lock icons disappear after unlocking, and reloads the grid if the
         * unlocked category is the current one.
         */
        @JvmStatic
        fun handleTextResult(a: SeriesActivity, categoria: String) {
            with(a) {
                setHint("")
                refreshCategoryDisplayList()
                categoriasAdapter.notifyDataSetChanged()
                if (ultimaCategoria >= 0 && categoriasLista.getOrNull(ultimaCategoria) == categoria) {
                    selecionarCategoria(ultimaCategoria, true)
                }
            }
        }

        @JvmStatic
        fun focusInput(etPin: EditText) {
            try {
                etPin.requestFocus()
            } catch (_: Exception) {}
        }

        /**
         * FLAG_ACTIVITY_CLEAR_TOP brings back a HomeActivity already in the task and clears the
         * activities above it; this screen finishes either way.
         */
        @JvmStatic
        fun openHomeAndFinish(a: SeriesActivity, v: View) {
            a.startActivity(Intent(a, HomeActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
            a.finish()
        }

        /**
         * Starts M3UCacheService and shows a toast; if starting the service throws, the toast is
         * skipped.
         */
        @JvmStatic
        fun startUpdate(a: SeriesActivity, v: View) {
            try {
                a.startService(Intent(a, M3UCacheService::class.java))
                Toast.makeText(a, "Atualizando lista...", Toast.LENGTH_SHORT).show()
            } catch (_: Exception) {}
        }

        @JvmStatic
        fun openHome(a: SeriesActivity, v: View) {
            try {
                a.startActivity(Intent(a, HomeActivity::class.java))
            } catch (_: Exception) {}
        }

        @JvmStatic
        fun openConfig(a: SeriesActivity, v: View) {
            try {
                a.startActivity(Intent(a, ConfigActivity::class.java))
            } catch (_: Exception) {}
        }

        /**
         * Launches a new SeriesActivity on top of this one, with no intent flags.
         */
        @JvmStatic
        fun openSeries(a: SeriesActivity, v: View) {
            try {
                a.startActivity(Intent(a, SeriesActivity::class.java))
            } catch (_: Exception) {}
        }

        @JvmStatic
        fun openMovies(a: SeriesActivity, v: View) {
            try {
                a.startActivity(Intent(a, MoviesActivity::class.java))
            } catch (_: Exception) {}
        }

        @JvmStatic
        fun openLive(a: SeriesActivity, v: View) {
            try {
                a.startActivity(Intent(a, LiveActivity::class.java))
            } catch (_: Exception) {}
        }

        /**
         * D-pad down from the search box moves focus to the first poster when any are loaded; in a
         * blocked category the key is consumed without moving. Other keys pass through.
         */
        @JvmStatic
        fun onSearchKey(a: SeriesActivity, v: View, keyCode: Int, event: KeyEvent): Boolean = with(a) {
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_DOWN && seriesListaPage.isNotEmpty()) {
                val cat = categoriasLista.getOrNull(ultimaCategoria) ?: ""
                if (isCategoryBlockedSeries(cat)) return@with true
                gridSeries.requestFocus()
                gridSeries.setSelection(0)
                true
            } else false
        }

        /**
         * A click loads the category at once and cancels any pending debounced load; a blocked
         * category asks for the PIN first and loads after a correct one.
         */
        @JvmStatic
        fun onCategoryItemClick(a: SeriesActivity, parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            with(a) {
                limparBuscaSeNecessario()
                val rawCat = categoriasLista.getOrNull(position) ?: return@with
                ultimaCategoria = position
                currentSelectedCategory = rawCat
                categoriaHoverHandler.removeCallbacksAndMessages(null)
                if (isCategoryBlockedSeries(rawCat)) {
                    pedirPin(rawCat) { selecionarCategoria(position, true) }
                    return@with
                }
                selecionarCategoria(position, true)
            }
        }

        /**
         * Handles key-downs on the category list for the row under the selector. OK loads it
         * immediately and focuses the grid, or asks for the PIN if blocked; right moves to the
         * first poster when items are loaded. Other keys fall through to normal list navigation.
         */
        @JvmStatic
        fun onCategoryKey(a: SeriesActivity, v: View, keyCode: Int, event: KeyEvent): Boolean = with(a) {
            if (event.action != KeyEvent.ACTION_DOWN) return@with false
            val pos = listCategorias.selectedItemPosition
            val rawCat = categoriasLista.getOrNull(pos) ?: ""

            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                if (isCategoryBlockedSeries(rawCat)) {
                    pedirPin(rawCat) { selecionarCategoria(pos, true) }
                    return@with true
                }
                categoriaHoverHandler.removeCallbacksAndMessages(null)
                selecionarCategoria(pos, true)
                gridSeries.requestFocus()
                if (seriesListaPage.isNotEmpty()) gridSeries.setSelection(0)
                return@with true
            }

            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && seriesListaPage.isNotEmpty()) {
                if (isCategoryBlockedSeries(rawCat)) return@with true
                gridSeries.requestFocus()
                gridSeries.setSelection(0)
                return@with true
            }
            false
        }

        /**
         * Drops clicks inside the window set by the long-press code, so releasing OK after a hold
         * does not also open the series.
         */
        @JvmStatic
        fun onSeriesItemClick(a: SeriesActivity, parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            with(a) {
                if (SystemClock.elapsedRealtime() < suppressNextClickUntil) return@with
                abrirEpisodios(position)
            }
        }

        /**
         * Grid keys in priority order: a blocked category (OK asks for the PIN, left returns to
         * the list), then the hold-to-remove handling in "Continuar assistindo", then first-row
         * up, first-column left and OK. With no selected poster it returns false.
         */
        @JvmStatic
        fun onGridKey(a: SeriesActivity, v: View, keyCode: Int, event: KeyEvent): Boolean = with(a) {
            val sel = gridSeries.selectedItemPosition
            if (sel < 0) return@with false

            val catAtual = categoriasLista.getOrNull(ultimaCategoria) ?: ""
            val isOk = keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER

            if (isCategoryBlockedSeries(catAtual)) {
                if (event.action == KeyEvent.ACTION_DOWN && isOk) {
                    pedirPin(catAtual) { selecionarCategoria(ultimaCategoria, true) }
                    return@with true
                }
                if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    listCategorias.requestFocus()
                    return@with true
                }
            }

            // Em "Continuar assistindo", segurar OK remove o item
            if (catAtual == "Continuar assistindo" && sel >= 0 && isOk) {
                // Holding a key repeats key-downs; only the first starts the timer, the repeats
                // are consumed.
                if (event.action == KeyEvent.ACTION_DOWN) {
                    if (event.repeatCount == 0) iniciarLongPress(sel)
                    return@with true
                }
                if (event.action == KeyEvent.ACTION_UP) {
                    finalizarLongPress(sel)
                    return@with true
                }
            }

            if (event.action != KeyEvent.ACTION_DOWN) return@with false

            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> {
                    // Up from the first row, e.g. sel 3 with 5 columns, goes to the search box;
                    // sel 7 is left to the grid.
                    if (sel < 0 || sel >= numCols) return@with false
                    try {
                        inputBuscar.requestFocus()
                    } catch (_: Exception) {}
                }
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    // Left from the first column, e.g. sel 10 with 5 columns, goes to the category
                    // list; from other columns the grid moves left itself.
                    if (sel % numCols != 0) return@with false
                    listCategorias.requestFocus()
                }
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> abrirEpisodios(sel)
                else -> return@with false
            }
            true
        }

        /**
         * Main-thread step installing the category list: the two fixed entries, then normal
         * categories, then novela ones. Counts are reset and the fixed entries are marked ready at
         * 0, so countCategories skips them. It then selects and loads index 0, focuses the list
         * and queues counting; a stale token is ignored.
         */
        @JvmStatic
        fun showSeasons(token: Int, a: SeriesActivity, categoriasNormais: ArrayList<String>, categoriasNovelas: ArrayList<String>) {
            with(a) {
                if (token != loadToken.get()) return@with

                categoriasLista.clear()
                categoriasLista.add("⭐ Favoritos")
                categoriasLista.add("Continuar assistindo")
                categoriasLista.addAll(categoriasNormais)
                categoriasLista.addAll(categoriasNovelas)

                categoryCountMap.clear()
                categoryCountReady.clear()
                setCategoryCount("⭐ Favoritos", 0)
                setCategoryCount("Continuar assistindo", 0)

                refreshCategoryDisplayList()
                categoriasAdapter.notifyDataSetChanged()

                ultimaCategoria = 0
                currentSelectedCategory = categoriasLista.getOrNull(0) ?: ""
                listCategorias.setSelection(0)
                selecionarCategoria(0, true)
                listCategorias.requestFocus()

                preloadCategoryCounts(categoriasLista)
            }
        }

        /**
         * Executor task building the ordered names. With an Xtream list, database categories
         * follow Xtream order and those it lacks follow in database order, while Xtream-only names
         * are dropped. Example: Xtream [B, A, X] and database [A, C, B] give [B, A, C]. Names are
         * trimmed, and blanks and duplicates skipped.
         */
        @JvmStatic
        fun loadCategoriesInBackground(a: SeriesActivity, token: Int) {
            with(a) {
                var categoriasDb: List<String> = emptyList()
                val categoriasXtream: List<String> = try {
                    repo.listSeriesCategoriesFromXtream()
                } catch (_: Exception) {
                    emptyList()
                }
                try {
                    categoriasDb = repo.listSeriesCategories()
                } catch (_: Exception) {}

                val ordenadas = ArrayList<String>()
                if (categoriasXtream.isNotEmpty()) {
                    // ordem do Xtream para as categorias existentes no db, depois as restantes
                    val existentes = LinkedHashSet<String>()
                    for (c in categoriasDb) {
                        val t = c.trim()
                        if (t.isNotBlank()) existentes.add(t)
                    }
                    for (c in categoriasXtream) {
                        val t = c.trim()
                        if (t.isNotBlank() && existentes.contains(t) && !ordenadas.contains(t)) ordenadas.add(t)
                    }
                    for (c in categoriasDb) {
                        val t = c.trim()
                        if (t.isNotBlank() && !ordenadas.contains(t)) ordenadas.add(t)
                    }
                } else {
                    for (c in categoriasDb) {
                        val t = c.trim()
                        if (t.isNotBlank() && !ordenadas.contains(t)) ordenadas.add(t)
                    }
                }

                // novelas vão para o fim da lista
                val categoriasNormais = ArrayList<String>()
                val categoriasNovelas = ArrayList<String>()
                // Any name containing "novela" in any case moves to the end; order within both
                // groups is kept.
                for (c in ordenadas) {
                    if (c.lowercase(Locale.getDefault()).contains("novela")) {
                        categoriasNovelas.add(c)
                        continue
                    }
                    categoriasNormais.add(c)
                }

                handler.post { showSeasons(token, this, categoriasNormais, categoriasNovelas) }
            }
        }

        /**
         * Posted with gridSeries.post so it runs after the new items are laid out: scrolls to the
         * top and asks the adapter to preload the visible range, e.g. 15 children from position 0
         * gives 0 to 14.
         */
        @JvmStatic
        fun preloadGridWindow(a: SeriesActivity) {
            with(a) {
                try {
                    gridSeries.setSelection(0)
                    val first = gridSeries.firstVisiblePosition.coerceAtLeast(0)
                    val last = (gridSeries.childCount + first - 1).coerceAtLeast(0)
                    seriesAdapter.preloadVisibleWindow(first, last)
                } catch (_: Exception) {}
            }
        }

        /**
         * Main-thread step for a category's first page, dropped if a newer load started or another
         * category is selected. Labels are rebuilt since the count may have changed. Paging ends
         * when the page covers the total: 30 of 30 ends it, 40 of 95 does not, and a failed count
         * of 0 ends it too. Then the next category's count is preloaded.
         */
        @JvmStatic
        fun applyCategoryFirstPage(token: Int, a: SeriesActivity, categoryName: String, total: Int, page: List<SeriesItem>) {
            with(a) {
                if (token != loadToken.get()) return@with
                if (categoryName != currentSelectedCategory) return@with

                refreshCategoryDisplayList()
                categoriasAdapter.notifyDataSetChanged()

                resetSeriesPaging()
                totalItemsCurrentCategory = total
                seriesListaPage.addAll(page)
                currentLoadedOffset = page.size
                reachedEndOfPages = currentLoadedOffset >= totalItemsCurrentCategory
                isInitialLoading = false
                seriesListaAll = page

                seriesAdapter.setItems(seriesListaPage)
                updateGridStatus()

                if (seriesListaPage.isNotEmpty()) {
                    gridSeries.post { preloadGridWindow(this) }
                }
                preloadNextCategories(categoryName)
            }
        }

        /**
         * Executor task. The total comes from the cache when present, otherwise from the
         * repository; the first 40 items come from a paged query, or for the list-backed
         * categories from the full list cut to 40. Count and cache are updated even if the result
         * turns out stale.
         */
        @JvmStatic
        fun fetchCategoryFirstPage(a: SeriesActivity, categoryName: String, token: Int) {
            with(a) {
                val cached = synchronized(categoryCache) { categoryCache[categoryName] }
                var total = 0
                try {
                    total = if (cached != null) {
                        cached.count
                    } else {
                        when (categoryName) {
                            "⭐ Favoritos" -> repo.listFavoriteSeries().size
                            "Continuar assistindo" -> repo.listContinueWatchingSeries().size
                            "Adultos +18" -> repo.searchSeries("adult").size
                            else -> repo.countSeriesByCategory(categoryName)
                        }
                    }
                } catch (_: Exception) {}

                val page: List<SeriesItem> = try {
                    when (categoryName) {
                        "⭐ Favoritos" -> repo.listFavoriteSeries().take(pageSizeSeries)
                        "Continuar assistindo" -> repo.listContinueWatchingSeries().take(pageSizeSeries)
                        "Adultos +18" -> repo.searchSeries("adult").take(pageSizeSeries)
                        else -> repo.listSeriesByCategoryPaged(categoryName, 0, pageSizeSeries)
                    }
                } catch (_: Exception) {
                    emptyList()
                }

                setCategoryCount(categoryName, total)
                putCategoryCache(categoryName, CategoryPayload(total))

                handler.post { applyCategoryFirstPage(token, this, categoryName, total, page) }
            }
        }

        /**
         * Appends a page to seriesListaPage and the adapter: offset 40 plus 40 gives 80 of 95, and
         * a further 15 reach 95 and end paging. An empty page also ends it. The finally clears
         * isAppendingPage on every path, stale returns included, so scrolling can append again.
         */
        @JvmStatic
        fun applyCategoryNextPage(token: Int, a: SeriesActivity, catReal: String, nextPage: List<SeriesItem>) {
            with(a) {
                try {
                    if (token != loadToken.get()) return@with
                    if (catReal != currentSelectedCategory) return@with
                    if (nextPage.isEmpty()) {
                        reachedEndOfPages = true
                        updateGridStatus()
                        return@with
                    }
                    seriesListaPage.addAll(nextPage)
                    currentLoadedOffset += nextPage.size
                    reachedEndOfPages = currentLoadedOffset >= totalItemsCurrentCategory
                    seriesListaAll = seriesListaPage.toList()
                    seriesAdapter.addItems(nextPage)
                    updateGridStatus()
                } finally {
                    isAppendingPage = false
                }
            }
        }

        /**
         * List-backed categories re-read the whole list and skip offset items; the others page
         * inside the repository.
         */
        @JvmStatic
        fun fetchCategoryNextPage(a: SeriesActivity, catReal: String, token: Int, offset: Int) {
            with(a) {
                val nextPage: List<SeriesItem> = try {
                    when (catReal) {
                        "⭐ Favoritos" -> repo.listFavoriteSeries().drop(offset).take(pageSizeSeries)
                        "Continuar assistindo" -> repo.listContinueWatchingSeries().drop(offset).take(pageSizeSeries)
                        "Adultos +18" -> repo.searchSeries("adult").drop(offset).take(pageSizeSeries)
                        else -> repo.listSeriesByCategoryPaged(catReal, offset, pageSizeSeries)
                    }
                } catch (_: Exception) {
                    emptyList()
                }
                handler.post { applyCategoryNextPage(token, this, catReal, nextPage) }
            }
        }

        /**
         * Same as preloadGridWindow, posted after search results replace the grid.
         */
        @JvmStatic
        fun preloadSearchWindow(a: SeriesActivity) {
            with(a) {
                try {
                    gridSeries.setSelection(0)
                    val first = gridSeries.firstVisiblePosition.coerceAtLeast(0)
                    val last = (gridSeries.childCount + first - 1).coerceAtLeast(0)
                    seriesAdapter.preloadVisibleWindow(first, last)
                } catch (_: Exception) {}
            }
        }

        /**
         * Main-thread step for a search's first results, dropped unless the token is current and
         * the same query is still selected. The hint shows "Resultados: 0", the total once
         * everything is loaded, or loaded/total such as "Resultados: 40/95".
         */
        @JvmStatic
        fun applySearchFirstPage(token: Int, a: SeriesActivity, q: String, total: Int, page: List<SeriesItem>) {
            with(a) {
                if (token != loadToken.get()) return@with
                if (currentSelectedCategory != "__BUSCA__$q") return@with

                totalItemsCurrentCategory = total

                seriesListaPage.clear()
                seriesListaPage.addAll(page)
                currentLoadedOffset = page.size
                reachedEndOfPages = currentLoadedOffset >= totalItemsCurrentCategory
                isInitialLoading = false
                seriesListaAll = page

                seriesAdapter.setItems(seriesListaPage)
                setHint(
                    when {
                        total <= 0 -> "Resultados: 0"
                        reachedEndOfPages -> "Resultados: $total"
                        else -> "Resultados: ${seriesListaPage.size}/$total"
                    }
                )

                if (seriesListaPage.isNotEmpty()) {
                    gridSeries.post { preloadSearchWindow(this) }
                }
            }
        }

        /**
         * Chooses between an in-memory and a repository search. Searching in memory needs the
         * current category to be the last one loaded and a non-empty snapshot; otherwise the count
         * and the first 40 results come from the repository, with failures giving 0 and an empty
         * page.
         */
        @JvmStatic
        fun fetchSearchFirstPage(a: SeriesActivity, q: String, token: Int) {
            with(a) {
                val catAtual = categoriasLista.getOrNull(ultimaCategoria) ?: ""
                var total = 0
                val page: List<SeriesItem>
                // se a categoria atual já está carregada, busca só nela
                if (lastLoadedCategory == catAtual && lastLoadedItems.isNotEmpty()) {
                    val found = searchSeriesInMemory(lastLoadedItems, q)
                    total = found.size
                    // All at once: the search's next pages come from the whole catalogue.
                    page = found
                } else {
                    try {
                        total = repo.countSearchSeries(q)
                    } catch (_: Exception) {}
                    page = try {
                        repo.searchSeriesPaged(q, 0, pageSizeSeries)
                    } catch (_: Exception) {
                        emptyList()
                    }
                }

                handler.post { applySearchFirstPage(token, this, q, total, page) }
            }
        }

        /**
         * Like applyCategoryNextPage for search results; an empty page shows just the number
         * loaded.
         */
        @JvmStatic
        fun applySearchNextPage(token: Int, a: SeriesActivity, q: String, nextPage: List<SeriesItem>) {
            with(a) {
                try {
                    if (token != loadToken.get()) return@with
                    if (currentSelectedCategory != "__BUSCA__$q") return@with
                    if (nextPage.isEmpty()) {
                        reachedEndOfPages = true
                        setHint("Resultados: ${seriesListaPage.size}")
                        return@with
                    }
                    seriesListaPage.addAll(nextPage)
                    currentLoadedOffset += nextPage.size
                    reachedEndOfPages = currentLoadedOffset >= totalItemsCurrentCategory
                    seriesListaAll = seriesListaPage.toList()
                    seriesAdapter.addItems(nextPage)
                    setHint(
                        if (reachedEndOfPages) "Resultados: $totalItemsCurrentCategory"
                        else "Resultados: ${seriesListaPage.size}/$totalItemsCurrentCategory"
                    )
                } finally {
                    isAppendingPage = false
                }
            }
        }

        /**
         * Executor task fetching the search page at offset; a failure gives an empty page, which
         * ends paging.
         */
        @JvmStatic
        fun fetchSearchNextPage(a: SeriesActivity, q: String, token: Int, offset: Int) {
            with(a) {
                val nextPage: List<SeriesItem> = try {
                    repo.searchSeriesPaged(q, offset, pageSizeSeries)
                } catch (_: Exception) {
                    emptyList()
                }
                handler.post { applySearchNextPage(token, this, q, nextPage) }
            }
        }

        /**
         * Main-thread step that rebuilds the labels and redraws the list after a preloaded count.
         */
        @JvmStatic
        fun refreshCategoryList(a: SeriesActivity) {
            with(a) {
                refreshCategoryDisplayList()
                categoriasAdapter.notifyDataSetChanged()
            }
        }

        /**
         * Executor task counting one category for preloadNextCategories and caching it; on failure
         * nothing is stored. The finally frees the name in categoryPreloading on every path, so a
         * later call can retry.
         */
        @JvmStatic
        fun preloadCategoryCount(a: SeriesActivity, nextRaw: String) {
            with(a) {
                try {
                    val size = when (nextRaw) {
                        "⭐ Favoritos" -> repo.listFavoriteSeries().size
                        "Continuar assistindo" -> repo.listContinueWatchingSeries().size
                        "Adultos +18" -> repo.searchSeries("adult").size
                        else -> repo.countSeriesByCategory(nextRaw)
                    }
                    setCategoryCount(nextRaw, size)
                    putCategoryCache(nextRaw, CategoryPayload(size))
                    handler.post { refreshCategoryList(this) }
                } catch (_: Exception) {
                } finally {
                    categoryPreloading.remove(nextRaw)
                }
            }
        }

        /**
         * Row click from CategoriasAdapter: clears the search, then replays the click through the
         * list so onCategoryItemClick does the loading.
         */
        @JvmStatic
        fun onCategoryViewClick(a: SeriesActivity, view: View, position: Int, clicked: View) {
            with(a) {
                limparBuscaSeNecessario()
                listCategorias.performItemClick(view, position, position.toLong())
            }
        }
    }
}
