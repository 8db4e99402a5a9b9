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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import kotlin.Pair;

/**
 * Kids section: a list of kids categories, a grid of their movies and channels, a search field
 * and buttons to the live, movies and series screens. KidsActivity opens it.
 */
public final class KidsContentActivity extends Activity {

    /** Last trimmed search text, kept by KidsSearchTextWatcher. */
    public String ultimaQuery = "";
    /**
     * Main-looper handlers; selecionarCategoria drops buscaHandler's pending callbacks when a
     * category replaces a search, and onDestroy empties both.
     */
    public final Handler buscaHandler = new Handler(Looper.getMainLooper());
    public final Handler categoriaHandler = new Handler(Looper.getMainLooper());

    View btnKidsHome;
    EditText inputBuscarKids;
    ListView listCategoriasKids;
    GridView gridKids;
    View btnKidsLive;
    View btnKidsMovies;
    View btnKidsSeries;

    /**
     * Category labels, aligned by position with grupos; the categories adapter holds this same
     * list, so refilling it and notifying the adapter updates the rows.
     */
    final ArrayList<String> categorias = new ArrayList<>();
    KidsCategoriasAdapter categoriasAdapter;
    KidsContentAdapter contentAdapter;

    /**
     * One page, whether it comes from the database or from memory; a page shorter than this means
     * there is nothing more to load.
     */
    private static final int PAGE_SIZE = 40;
    private static final int LOAD_MORE_THRESHOLD = 12;

    private IPTVRepo repo;
    private ExecutorService ioExecutor;
    private RequestOptions imgOptions;
    /**
     * Posts worker results and delayed focus steps to the main thread; it is emptied in onDestroy
     * so nothing runs after the screen is gone.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Every first load (a category or a search) takes a new token; a first page from the worker
     * is dropped unless its token is still the current one.
     */
    private final AtomicInteger loadToken = new AtomicInteger(0);
    /**
     * The entries of each category by its position; position 0, "Todos", is empty here: it is
     * paged from the database (kids movies, then kids series).
     */
    private final ArrayList<List<KidsEntry>> grupos = new ArrayList<>();
    /** What the grid shows, in its order. */
    private final ArrayList<KidsEntry> exibidos = new ArrayList<>();
    /**
     * The entries of the selected non-zero category, the same list object held in grupos;
     * appendMemoryPage slices it 40 at a time.
     */
    private List<KidsEntry> memoria = Collections.emptyList();
    /**
     * Starts at -1 so the first selection, even of position 0, is never taken as a repeat of the
     * current category.
     */
    private int categoriaAtual = -1;
    /** The search on screen, empty while a category shows. */
    private String buscaAtual = "";
    /**
     * True while a page is being fetched; it stops carregarMaisSePerto from asking again, and a
     * next page that arrives while it is false is dropped.
     */
    private boolean carregandoPagina = false;
    private boolean fimDasPaginas = false;
    /**
     * Whether the grid takes focus once an asynchronous first page arrives; it is cleared after
     * every first page so later loads don't inherit it.
     */
    private boolean focarGridAoCarregar = false;
    /**
     * Size of the last batch appended, so preloadGridWindowPaged can warm just those images.
     */
    private int ultimaPaginaTamanho = 0;
    // Offsets of the database paging (Todos or the search), read and written on kids-io only.
    private int ioOffsetFilmes = 0;
    private int ioOffsetSeries = 0;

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

        // The adapter keeps a reference to categorias rather than its own list, so
        // aplicarCategorias only needs to notify it.
        categoriasAdapter = new KidsCategoriasAdapter(this, categorias);
        listCategoriasKids.setAdapter(categoriasAdapter);
        // The grid starts empty; anexar later replaces its whole item list through setItems.
        contentAdapter = new KidsContentAdapter(this, new ArrayList<>());
        gridKids.setAdapter(contentAdapter);

        btnKidsHome.setOnClickListener(new KidsContentClickListener(this, 0));
        btnKidsLive.setOnClickListener(new KidsContentClickListener(this, 1));
        btnKidsMovies.setOnClickListener(new KidsContentClickListener(this, 2));
        btnKidsSeries.setOnClickListener(new KidsContentClickListener(this, 3));

        repo = new IPTVRepo(this);
        ioExecutor = KidsContentActivityIoExecutor.INSTANCE.invoke();
        imgOptions = KidsContentActivityImgOptions.INSTANCE.invoke();

        btnKidsHome.setOnKeyListener(new KidsKeyListener(this, 0));
        inputBuscarKids.setOnKeyListener(new KidsKeyListener(this, 1));
        listCategoriasKids.setOnKeyListener(new KidsKeyListener(this, 2));
        gridKids.setOnKeyListener(new KidsKeyListener(this, 3));
        inputBuscarKids.addTextChangedListener(new KidsSearchTextWatcher(this));
        listCategoriasKids.setOnItemSelectedListener(new KidsCategoryItemSelectedListener(this));
        listCategoriasKids.setOnItemClickListener(new KidsContentItemClickListener(this, 1));
        gridKids.setOnItemClickListener(new KidsContentItemClickListener(this, 0));
        gridKids.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Nothing is visible yet, for example during the first layout, so there is no last
                // cell to measure.
                if (visibleItemCount <= 0 || totalItemCount <= 0) return;
                // Index of the last visible cell, for example first 24, visible 15, total 40 gives
                // 38, which is clamped to the last item.
                int lastVisible = Math.min(firstVisibleItem + visibleItemCount - 1, totalItemCount - 1);
                carregarMaisSePerto(lastVisible);
            }
        });

        // Building the category groups queries the repository heavily, so it runs on the worker
        // and aplicarCategorias applies the result on the main thread.
        ioExecutor.execute(this::carregarCategorias);
    }

    @Override
    protected void onDestroy() {
        // Clears every pending debounce, focus and result callback so none touches views after
        // destruction.
        buscaHandler.removeCallbacksAndMessages(null);
        categoriaHandler.removeCallbacksAndMessages(null);
        handler.removeCallbacksAndMessages(null);
        // Stops queued worker tasks and tries to interrupt a running one; a failure here must not
        // block super.onDestroy.
        try { ioExecutor.shutdownNow(); } catch (Exception ignored) {}
        super.onDestroy();
    }

    /**
     * Worker: "Todos", then the franchise groups (biggest first), then the kids categories of
     * movies, series and live channels, each with its entries sorted by title.
     */
    private void carregarCategorias() {
        // labels and listas grow together, so label i always names list i.
        ArrayList<String> labels = new ArrayList<>();
        ArrayList<List<KidsEntry>> listas = new ArrayList<>();
        int total = 0;
        try {
            total = repo.countKidsMovies() + repo.countKidsSeries();
        } catch (Exception ignored) {
        }
        labels.add("Todos (" + total + ")");
        listas.add(Collections.<KidsEntry>emptyList());

        // Insertion order keeps movie categories first, then series, then live; a category name
        // used by both movies and series shares one group through entradasDe.
        LinkedHashMap<String, List<KidsEntry>> porCategoria = new LinkedHashMap<>();
        ArrayList<KidsEntry> todos = new ArrayList<>();
        // Deduplicates the franchise pool by kind and normalized name: the same movie in two
        // categories counts once, while a movie and a series with the same title both count.
        HashSet<String> vistos = new HashSet<>();
        try {
            for (String cat : repo.listKidsMovieCategories()) {
                for (MovieItem m : repo.listMoviesByCategory(cat)) {
                    KidsEntry e = new KidsEntry(m.getNome(), m);
                    entradasDe(porCategoria, cat).add(e);
                    if (vistos.add("m:" + normalizar(m.getNome()))) todos.add(e);
                }
            }
            for (String cat : repo.listKidsSeriesCategories()) {
                for (SeriesItem si : repo.listSeriesByCategory(cat)) {
                    KidsEntry e = new KidsEntry(si.getNome(), si);
                    entradasDe(porCategoria, cat).add(e);
                    if (vistos.add("s:" + normalizar(si.getNome()))) todos.add(e);
                }
            }
            for (String cat : repo.listLiveCategories()) {
                if (!isKidsCategory(cat)) continue;
                for (LiveItem l : repo.listLiveByCategory(cat)) entradasDe(porCategoria, cat).add(new KidsEntry(l.getNome(), l));
            }
        } catch (Exception ignored) {
        }

        // Franchises that the kids movies and series share, two titles or more.
        Map<String, Integer> franquias = new HashMap<>();
        try {
            franquias.putAll(repo.getKidsMovieFranchiseCounts());
            for (Map.Entry<String, Integer> f : repo.getKidsSeriesFranchiseCounts().entrySet()) {
                Integer n = franquias.get(f.getKey());
                // Counts for the same franchise key are summed, for example 3 movies plus 2 series
                // gives 5.
                franquias.put(f.getKey(), (n == null ? 0 : n) + f.getValue());
            }
        } catch (Exception ignored) {
        }
        ArrayList<Pair<String, List<KidsEntry>>> franquiaGrupos = new ArrayList<>();
        for (Map.Entry<String, Integer> f : franquias.entrySet()) {
            // Franchises counted under 2, and the key "Outros", get no group.
            if (f.getValue() < 2 || f.getKey().equals("Outros")) continue;
            String chave = normalizar(f.getKey());
            ArrayList<KidsEntry> itens = new ArrayList<>();
            // Substring match on normalized text, so the key "toy story" takes both "Toy Story"
            // and "Toy Story 2".
            for (KidsEntry e : todos) if (normalizar(e.title()).contains(chave)) itens.add(e);
            // The repository count and the titles actually matched can differ, so the group is
            // dropped again when fewer than 2 titles match.
            if (itens.size() < 2) continue;
            Collections.sort(itens, new KidsEntryTitleComparator(this));
            StringBuilder label = new StringBuilder();
            // The label is rebuilt word by word, with single spaces between words, and each word
            // passes through KidsContentActivityFranchiseToken.
            for (String w : f.getKey().split(" ")) {
                if (label.length() > 0) label.append(' ');
                label.append(KidsContentActivityFranchiseToken.INSTANCE.invoke(w));
            }
            franquiaGrupos.add(new Pair<>(label.toString(), itens));
        }
        Collections.sort(franquiaGrupos, new KidsGroupSizeComparator());
        for (Pair<String, List<KidsEntry>> g : franquiaGrupos) {
            labels.add(g.getFirst() + " (" + g.getSecond().size() + ")");
            listas.add(g.getSecond());
        }
        // Category groups come after all franchise groups, each sorted in place with the alternate
        // title comparator.
        for (Map.Entry<String, List<KidsEntry>> c : porCategoria.entrySet()) {
            Collections.sort(c.getValue(), new KidsEntryTitleComparatorAlt(this));
            labels.add(c.getKey() + " (" + c.getValue().size() + ")");
            listas.add(c.getValue());
        }
        // Runs on the worker, so the lists are handed to the main thread, which alone touches the
        // adapters.
        handler.post(() -> aplicarCategorias(labels, listas));
    }

    /**
     * Get-or-create: the first use of a category puts an empty list in the map, and later uses add
     * to that same list.
     */
    private static List<KidsEntry> entradasDe(Map<String, List<KidsEntry>> mapa, String cat) {
        List<KidsEntry> l = mapa.get(cat);
        if (l == null) {
            l = new ArrayList<>();
            mapa.put(cat, l);
        }
        return l;
    }

    /** The words IPTVRepo finds kids movie categories by, for the live categories. */
    private boolean isKidsCategory(String cat) {
        // Substring match on the normalized name, for example "Desenhos Animados" becomes
        // "desenhos animados", which contains "anima" and so passes.
        String n = normalizar(cat);
        for (String w : new String[] {"infant", "anima", "famil", "kid", "crianca", "cartoon", "desenho"}) {
            if (n.contains(w)) return true;
        }
        return false;
    }

    private void aplicarCategorias(List<String> labels, List<List<KidsEntry>> listas) {
        // Both lists are replaced in the same step so positions stay aligned for
        // selecionarCategoria's bounds check.
        categorias.clear();
        categorias.addAll(labels);
        grupos.clear();
        grupos.addAll(listas);
        categoriasAdapter.notifyDataSetChanged();
        listCategoriasKids.setSelection(0);
        listCategoriasKids.requestFocus();
        handler.post(new ActivityActionRunnable(this, 0, 1));
    }

    private void mostrar(List<KidsEntry> itens) {
        exibidos.clear();
        anexar(itens);
    }

    /**
     * The whole adapter list is rebuilt from exibidos on every append, so the grid always mirrors
     * exibidos in the same order and grid positions index exibidos directly.
     */
    private void anexar(List<KidsEntry> itens) {
        exibidos.addAll(itens);
        ultimaPaginaTamanho = itens.size();
        ArrayList<KidsContentAdapter.Item> out = new ArrayList<>();
        for (KidsEntry e : exibidos) out.add(e.adapterItem());
        contentAdapter.setItems(out);
    }

    /**
     * Resets paging and empties the grid, which also sets ultimaPaginaTamanho to 0, before any new
     * first page.
     */
    private void limparGrid() {
        carregandoPagina = false;
        fimDasPaginas = false;
        mostrar(Collections.<KidsEntry>emptyList());
    }

    /**
     * The next page is asked for once the last visible cell comes within 12 items of the end of
     * what is loaded.
     */
    private void carregarMaisSePerto(int lastVisible) {
        if (carregandoPagina || fimDasPaginas || exibidos.isEmpty()) return;
        // With 40 loaded, the threshold is 28, so a last visible index of 28 or more asks for
        // more; with fewer than 12 loaded, any visible cell does.
        if (lastVisible < Math.max(0, exibidos.size() - LOAD_MORE_THRESHOLD)) return;
        // Set before dispatching so later scroll events in the same pass don't queue a second
        // request.
        carregandoPagina = true;
        if (!buscaAtual.isEmpty()) ioExecutor.execute(new KidsContentTask(this, buscaAtual, 0));
        else if (categoriaAtual == 0) ioExecutor.execute(new KidsContentActionRunnable(this, 4));
        else handler.post(new KidsContentActionRunnable(this, 3));
    }

    /**
     * Worker: the next page of kids movies, then of kids series once the movies run out; all of
     * them, or those whose name holds the query. Short of a page means the end.
     */
    private List<KidsEntry> proximaPaginaDb(String query) {
        // Movies are exhausted first and series fill the rest; for example, 15 movies at offset 80
        // move that offset to 95 and ask for 25 series. Callers reset both offsets for a first
        // page.
        ArrayList<KidsEntry> out = new ArrayList<>();
        List<MovieItem> filmes = query == null
                ? repo.listKidsMoviesPaged(ioOffsetFilmes, PAGE_SIZE)
                : repo.searchKidsMoviesPaged(query, ioOffsetFilmes, PAGE_SIZE);
        ioOffsetFilmes += filmes.size();
        for (MovieItem m : filmes) out.add(new KidsEntry(m.getNome(), m));
        // Series are only queried when the movies fell short, so a full movie page leaves
        // ioOffsetSeries untouched.
        if (out.size() < PAGE_SIZE) {
            int falta = PAGE_SIZE - out.size();
            List<SeriesItem> series = query == null
                    ? repo.listKidsSeriesPaged(ioOffsetSeries, falta)
                    : repo.searchKidsSeriesPaged(query, ioOffsetSeries, falta);
            ioOffsetSeries += series.size();
            for (SeriesItem si : series) out.add(new KidsEntry(si.getNome(), si));
        }
        return out;
    }

    private void aplicarPrimeiraPagina(List items) {
        carregandoPagina = false;
        // A page of exactly 40 doesn't end paging even if nothing follows; the next, empty page
        // sets the end.
        fimDasPaginas = items.size() < PAGE_SIZE;
        mostrar((List<KidsEntry>) items);
        if (!exibidos.isEmpty()) {
            gridKids.post(new KidsContentActionRunnable(this, 2));
            if (focarGridAoCarregar) gridKids.post(new KidsContentActionRunnable(this, 1));
        }
        // Cleared even when the page is empty, so a later load doesn't inherit the focus request.
        focarGridAoCarregar = false;
    }

    private void aplicarPaginaSeguinte(List items) {
        carregandoPagina = false;
        // An empty page still clears the loading flag and marks the end, so scrolling stops
        // asking.
        if (items.size() < PAGE_SIZE) fimDasPaginas = true;
        if (items.isEmpty()) return;
        anexar((List<KidsEntry>) items);
        gridKids.post(new KidsContentActionRunnable(this, 5));
    }

    private void preload(int from, int to) {
        // The range is clamped to what is loaded, so callers can pass an end beyond the list or a
        // negative start.
        for (int i = Math.max(0, from); i < Math.min(exibidos.size(), to); i++) {
            String logo = exibidos.get(i).logo();
            if (logo.isEmpty()) continue;
            try {
                // Warms the image cache with the same options the cells use; a failure skips only
                // that entry.
                Glide.with(this).load(logo).apply(imgOptions).preload();
            } catch (Exception ignored) {
            }
        }
    }

    public void selecionarCategoria(int position, boolean focarGrid) {
        // Both lists are checked, so a click that arrives before the categories are applied is
        // ignored.
        if (position < 0 || position >= categorias.size() || position >= grupos.size()) return;
        // A category gives way to a search on screen, and the search field is emptied.
        if (!buscaAtual.isEmpty()) {
            // Pending search debounces are dropped so a queued search can't replace the category
            // afterwards.
            buscaHandler.removeCallbacksAndMessages(null);
            ultimaQuery = "";
            buscaAtual = "";
            inputBuscarKids.setText("");
        } else if (position == categoriaAtual) {
            if (focarGrid && !exibidos.isEmpty()) requestGridFocus(this);
            return;
        }
        categoriaAtual = position;
        focarGridAoCarregar = focarGrid;
        int token = loadToken.incrementAndGet();
        limparGrid();
        if (position == 0) {
            // Marked loading so scrolling doesn't start a second request before the first page
            // arrives.
            carregandoPagina = true;
            ioExecutor.execute(new ActivityActionRunnable(this, token, 0));
            return;
        }
        // categoriaAtual must already be set, because appendMemoryPage returns early for position
        // 0 or below.
        memoria = grupos.get(position);
        appendMemoryPage(this);
        if (!exibidos.isEmpty()) {
            gridKids.post(new KidsContentActionRunnable(this, 2));
            if (focarGrid) gridKids.post(new KidsContentActionRunnable(this, 1));
        }
        focarGridAoCarregar = false;
    }

    public void aplicarBusca(String query) {
        String q = query.trim();
        // Under 2 characters nothing is searched; a search on screen gives way to the category.
        if (q.length() < 2) {
            if (!buscaAtual.isEmpty()) {
                buscaAtual = "";
                int pos = Math.max(0, categoriaAtual);
                categoriaAtual = -1;
                selecionarCategoria(pos, false);
            }
            return;
        }
        buscaAtual = q;
        // Every accepted query, even one typed again, takes a new token and reloads from the first
        // page.
        int token = loadToken.incrementAndGet();
        limparGrid();
        carregandoPagina = true;
        ioExecutor.execute(new ActionRunnable(token, this, q, 0));
    }

    /** Lowercased, trimmed and without accents: "Ação" gives "acao". */
    public String normalizar(String s) {
        // NFD splits each accented letter into its base letter and a combining mark, which the
        // pattern then strips; lowercasing uses the device locale.
        String n = Normalizer.normalize(s.trim().toLowerCase(Locale.getDefault()), Normalizer.Form.NFD);
        return Pattern.compile("\\p{InCombiningDiacriticalMarks}+").matcher(n).replaceAll("");
    }

    static void onCategoryItemClick(KidsContentActivity a, AdapterView<?> parent, View view, int position, long id) {
        // A click also moves the focus to the grid, unlike a plain selection.
        a.selecionarCategoria(position, true);
    }

    static void onContentItemClick(KidsContentActivity a, AdapterView<?> parent, View view, int position, long id) {
        // Grid positions index exibidos directly, because the adapter always mirrors it.
        if (position < 0 || position >= a.exibidos.size()) return;
        Object item = a.exibidos.get(position).item;
        Intent intent;
        // Dispatch by item type; anything that is neither a channel nor a series is treated as a
        // movie.
        if (item instanceof LiveItem) {
            LiveItem l = (LiveItem) item;
            intent = new Intent(a, KidsLivePlayerActivity.class);
            intent.putExtra("url", l.getUrl());
            intent.putExtra("title", l.getNome());
        } else if (item instanceof SeriesItem) {
            SeriesItem si = (SeriesItem) item;
            intent = new Intent(a, SeriesDetailsActivity.class);
            intent.putExtra("serie", si.getNome());
            intent.putExtra("poster", si.getLogo());
            intent.putExtra("category", si.getCategory());
            intent.putExtra("series_id", si.getSeriesId());
        } else {
            MovieItem m = (MovieItem) item;
            intent = new Intent(a, MovieDetailsActivity.class);
            intent.putExtra("title", m.getNome());
            intent.putExtra("logo", m.getLogo());
            intent.putExtra("url", m.getUrl());
            intent.putExtra("category", m.getCategory());
            intent.putExtra("movie_id", m.getMovieId());
        }
        a.startActivity(intent);
    }

    static void searchTodosInBackground(KidsContentActivity a, String query, int token) {
        int total = 0;
        List<KidsEntry> page = new ArrayList<>();
        try {
            // If counting fails, total stays 0, and applySearchResults then marks the end after
            // the first page.
            total = a.repo.countSearchKidsMovies(query) + a.repo.countSearchKidsSeries(query);
        } catch (Exception ignored) {
        }
        try {
            // A new search starts both database offsets at zero before the first page.
            a.ioOffsetFilmes = 0;
            a.ioOffsetSeries = 0;
            page = a.proximaPaginaDb(query);
        } catch (Exception ignored) {
        }
        // The token and query go with the page so the main thread can drop it if the search
        // changed meanwhile.
        a.handler.post(new FirstPageRunnable(token, a, query, page, total));
    }

    static void loadSearchPageInBackground(KidsContentActivity a, String query) {
        List<KidsEntry> page = new ArrayList<>();
        try {
            // Continues from the offsets that earlier pages of the same search left behind.
            page = a.proximaPaginaDb(query);
        } catch (Exception ignored) {
        }
        a.handler.post(new KidsContentListRunnable(page, a, 1));
    }

    static void applySearchResults(int token, KidsContentActivity a, String query, List items, int total) {
        // The page is dropped when a newer load started or the search text changed.
        if (token != a.loadToken.get() || !query.equals(a.buscaAtual)) return;
        // The count only tells whether more pages follow than this one.
        a.aplicarPrimeiraPagina(items);
        // For example, a total of 45 with a first page of 40 keeps paging, while a total of
        // exactly 40 ends it even though the page was full.
        if (a.exibidos.size() >= total) a.fimDasPaginas = true;
    }

    static void appendSearchPage(List items, KidsContentActivity a) {
        // Dropped if nothing was awaited or the search was cleared meanwhile.
        if (!a.carregandoPagina || a.buscaAtual.isEmpty()) return;
        a.aplicarPaginaSeguinte(items);
    }

    static void loadTodosFirstPageInBackground(KidsContentActivity a, int token) {
        List<KidsEntry> page = new ArrayList<>();
        try {
            a.ioOffsetFilmes = 0;
            a.ioOffsetSeries = 0;
            page = a.proximaPaginaDb(null);
        } catch (Exception ignored) {
        }
        a.handler.post(new KidsListRunnable2(token, a, 0, page));
    }

    static void onFirstPageLoaded(int token, KidsContentActivity a, int position, List items) {
        // Stale if a newer load started, another category was chosen or a search took over.
        if (token != a.loadToken.get() || position != a.categoriaAtual || !a.buscaAtual.isEmpty()) return;
        a.aplicarPrimeiraPagina(items);
    }

    static void loadTodosNextPageInBackground(KidsContentActivity a) {
        List<KidsEntry> page = new ArrayList<>();
        try {
            page = a.proximaPaginaDb(null);
        } catch (Exception ignored) {
        }
        a.handler.post(new KidsContentListRunnable(page, a, 0));
    }

    static void appendPageItems(List items, KidsContentActivity a) {
        if (!a.carregandoPagina || a.categoriaAtual != 0 || !a.buscaAtual.isEmpty()) return;
        a.aplicarPaginaSeguinte(items);
    }

    static void appendMemoryPage(KidsContentActivity a) {
        // Cleared first, so a memory page request never leaves the flag stuck.
        a.carregandoPagina = false;
        if (a.categoriaAtual <= 0 || !a.buscaAtual.isEmpty()) return;
        int from = a.exibidos.size();
        // For example, with 95 entries, the pages are 0 to 40, 40 to 80 and 80 to 95, and the end
        // is set after the last one.
        int to = Math.min(a.memoria.size(), from + PAGE_SIZE);
        // The slice is copied so exibidos holds its own entries, not a view into memoria.
        if (from < to) a.anexar(new ArrayList<>(a.memoria.subList(from, to)));
        a.fimDasPaginas = a.exibidos.size() >= a.memoria.size();
        // Posted only for later pages; for the first page, selecionarCategoria posts its own
        // steps.
        if (from > 0 && from < to) a.gridKids.post(new KidsContentActionRunnable(a, 5));
    }

    static void preloadGridWindow(KidsContentActivity a) {
        // The visible cells and the row after them.
        int cols = a.gridKids.getNumColumns() > 0 ? a.gridKids.getNumColumns() : 5;
        int first = Math.max(0, a.gridKids.getFirstVisiblePosition());
        // For example, first visible 10, 15 children and 5 columns preloads positions 10 to 29.
        a.preload(first, first + Math.max(a.gridKids.getChildCount(), cols) + cols);
    }

    static void preloadGridWindowPaged(KidsContentActivity a) {
        // The page just added.
        a.preload(a.exibidos.size() - a.ultimaPaginaTamanho, a.exibidos.size());
    }

    static void requestGridFocus(KidsContentActivity a) {
        a.gridKids.requestFocus();
    }

    static void requestGridFocusDelayed(KidsContentActivity a) {
        // Waits 120 ms on the main handler before posting step 0.
        a.handler.postDelayed(new KidsContentActionRunnable(a, 0), 120);
    }

    static boolean onHomeKey(KidsContentActivity a, View v, int keyCode, KeyEvent event) {
        // Only key-down events are handled; returning false leaves every other key to the default
        // handling.
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            a.listCategoriasKids.requestFocus();
            return true;
        }
        return false;
    }

    static boolean onSearchKey(KidsContentActivity a, View v, int keyCode, KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            // Down from the search field goes to the first cell, or to the categories when the
            // grid is empty.
            if (a.exibidos.isEmpty()) {
                a.listCategoriasKids.requestFocus();
            } else {
                a.gridKids.setSelection(0);
                requestGridFocus(a);
            }
            return true;
        }
        return false;
    }

    static boolean onCategoryListKey(KidsContentActivity a, View v, int keyCode, KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (!a.exibidos.isEmpty()) {
                a.gridKids.setSelection(0);
                requestGridFocus(a);
            }
            // Right is consumed even with an empty grid, so the focus stays on the list.
            return true;
        }
        // Up from the first row, or with no row selected, goes to the search field.
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP && a.listCategoriasKids.getSelectedItemPosition() <= 0) {
            a.inputBuscarKids.requestFocus();
            return true;
        }
        return false;
    }

    static boolean onGridKey(KidsContentActivity a, View v, int keyCode, KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
        int sel = a.gridKids.getSelectedItemPosition();
        // With no selected cell, the key is left to the default handling.
        if (sel < 0) return false;
        int cols = a.gridKids.getNumColumns() > 0 ? a.gridKids.getNumColumns() : 5;
        // Left from the first column goes back to the categories; up from the first row to the search.
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && sel % cols == 0) {
            a.listCategoriasKids.requestFocus();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP && sel < cols) {
            a.inputBuscarKids.requestFocus();
            return true;
        }
        return false;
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
        /** A MovieItem, SeriesItem or LiveItem. */
        final Object item;

        public KidsEntry(String title, Object item) {
            this.title = title;
            this.item = item;
        }

        public String title() {
            return title;
        }

        String logo() {
            // Anything that is neither a channel nor a series is cast as a movie.
            if (item instanceof LiveItem) return ((LiveItem) item).getLogo();
            if (item instanceof SeriesItem) return ((SeriesItem) item).getLogo();
            return ((MovieItem) item).getLogo();
        }

        /** The grid shows a series as a movie cell: its name and poster. */
        KidsContentAdapter.Item adapterItem() {
            if (item instanceof LiveItem) return new KidsContentAdapter.Item.Live((LiveItem) item);
            if (item instanceof SeriesItem) {
                SeriesItem si = (SeriesItem) item;
                // Built from the series' name, logo, category and series id, with an empty string
                // and null for the remaining arguments.
                return new KidsContentAdapter.Item.Movie(new MovieItem(si.getNome(), si.getLogo(), "", si.getCategory(), si.getSeriesId(), null));
            }
            return new KidsContentAdapter.Item.Movie((MovieItem) item);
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
            // A recycled row is reused and only its text and listener are reset.
            View row = convertView != null
                    ? convertView
                    : LayoutInflater.from(activity).inflate(R.layout.item_list_tv, parent, false);
            TextView text = row.findViewById(R.id.textItem);
            text.setText(items.get(position));
            row.setFocusable(true);
            row.setClickable(true);
            // A new listener is set on every bind so a recycled row reports its current position.
            row.setOnClickListener(new ButtonClickListener(activity, row, position, 2));
            return row;
        }

        static void onCategoryItemClick(KidsContentActivity a, View row, int position, View clicked) {
            // Routes a row click through the list's item-click listener, with the position also as
            // id, so it takes the same path as a D-pad click.
            a.listCategoriasKids.performItemClick(row, position, position);
        }
    }
}
