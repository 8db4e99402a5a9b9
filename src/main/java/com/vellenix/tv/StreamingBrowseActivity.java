/*
 * Shows a D-pad-navigable grid of series posters for one provider named in the launching Intent,
 * with a search field and a row of navigation icons. onCreate reads the extras and wires views,
 * focus styling and key routing. carregarListaSemTravar then runs carregarConteudoPorProvider on a
 * worker thread and applies the result on the main thread through handler. allItems holds
 * everything loaded; items holds the subset on screen, which both the adapter and abrirDetalhes
 * index by position. Search text is debounced and passed to safeFilter, which ranks names with
 * scoreSearch off the main thread; isLoading stops filters and a second load from starting while a
 * load runs.
 */
package com.vellenix.tv;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

import kotlin.concurrent.ThreadsKt;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

public final class StreamingBrowseActivity extends Activity {

    /**
     * Poster grid. Its positions index items, because the adapter is given that list and
     * abrirDetalhes reads items at the same position.
     */
    GridView grid;
    /**
     * Subset currently on screen. Load and filter results clear and refill this list in place on
     * the main thread instead of assigning a new list.
     */
    List<SeriesItem> items;
    /**
     * Full result of the last load. filterInBackground scans it, and a blank query shows it
     * unchanged.
     */
    List<SeriesItem> allItems;
    SeriesPosterAdapter adapter;

    /**
     * Tied to the main looper, so worker threads post UI updates here. The search debounce,
     * delayed focus and border refreshes also queue on it.
     */
    final Handler handler = new Handler(Looper.getMainLooper());

    private IPTVRepo repo;
    /**
     * Set before the load thread starts and cleared on the main thread after the result is
     * applied. While it is true, a second load or any filter request returns immediately.
     */
    boolean isLoading = false;

    /**
     * Server base read in onCreate; the background image URL is built from it.
     */
    private String BASE_URL;

    /**
     * Provider extra from the Intent. onCreate finishes the activity when it is missing or blank,
     * so later code sees a non-blank value.
     */
    private String providerRaw = "";
    /**
     * Either mode flag forces the matching branch in carregarConteudoPorProvider, whatever the
     * provider text says. isDoramaMode also makes scoreSearch add dorama relevance.
     */
    private boolean isDoramaMode = false;
    private boolean isAnimeMode = false;
    /**
     * Extra streaming names queried after providerRaw in dorama mode; an absent extra becomes an
     * empty list.
     */
    private ArrayList<String> providerAliases = new ArrayList<>();

    /**
     * Becomes true the first time the grid is given focus after data arrives, either by the
     * startup focus step or by the first non-empty filter result.
     */
    boolean initialFocusDone = false;

    // debounce da busca
    String lastSearch = "";
    /**
     * Normalized query most recently scheduled. applyFilterResult drops any result whose query
     * differs, so an older, slower filter cannot replace a newer one.
     */
    String pendingQuery = "";

    /**
     * Sets up in this order: read the extras (leaving if the provider is blank), bind views and
     * images, create the lists and adapter, and wire focus styling and key routing. Last, it
     * starts the asynchronous load, whose completion focuses the first poster.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BASE_URL = ApiSessionHelper.INSTANCE.getServerBase(this);
        setContentView(R.layout.activity_streaming_browse);

        repo = new IPTVRepo(this);

        providerRaw = getIntent().getStringExtra("provider");
        if (providerRaw == null) providerRaw = "";
        // finish alone does not stop onCreate; the return is what skips the remaining setup.
        if (StringsKt.isBlank(providerRaw)) {
            finish();
            return;
        }

        isDoramaMode = getIntent().getBooleanExtra("is_dorama_mode", false);

        isAnimeMode = getIntent().getBooleanExtra("is_anime_mode", false);

        ArrayList<String> ali =
                getIntent().getStringArrayListExtra("provider_aliases");
        providerAliases = (ali != null) ? ali : new ArrayList<String>();

        EditText edtSearch =
                findViewById(R.id.edtSearch);

        ImageView imgLogo =
                findViewById(R.id.imgLogo);

        ImageView imgBg =
                findViewById(R.id.imgBg);

        ImageView btnHome =
                findViewById(R.id.btnHome);

        ImageButton btnTV =
                findViewById(R.id.btnTV);

        ImageButton btnFilme =
                findViewById(R.id.btnFilme);

        ImageButton btnSerie =
                findViewById(R.id.btnSerie);

        grid =
                findViewById(R.id.gridSeries);

        // Background image loaded by Glide from the server base and center-cropped into imgBg.
        Glide
                .with(this)
                .load(BASE_URL + "/api/img/fundo.png")
                .centerCrop()
                .into(imgBg);

        int logoRes =
                getIntent()
                        .getIntExtra(
                                "provider_logo_res",
                                0
                        );

        // A logo resource of 0 means the extra was absent, so the default logo is shown.
        if (logoRes != 0) {

            imgLogo.setImageResource(
                    logoRes
            );

        } else {

            imgLogo.setImageResource(
                    R.drawable.logo
            );
        }

        // Both lists exist before the adapter is bound to items, and they are later refilled
        // rather than replaced.
        items = new ArrayList<>();

        allItems = new ArrayList<>();

        adapter = new SeriesPosterAdapter(this);
        adapter.setItems(items);

        grid.setAdapter(adapter);

        // Each view is made focusable so D-pad navigation can land on it.
        grid.setFocusable(true);
        grid.setFocusableInTouchMode(true);

        edtSearch.setFocusable(true);

        edtSearch.setFocusableInTouchMode(true);

        btnHome.setFocusable(true);

        btnHome.setFocusableInTouchMode(true);

        btnTV.setFocusable(true);

        btnTV.setFocusableInTouchMode(true);

        btnFilme.setFocusable(true);

        btnFilme.setFocusableInTouchMode(true);

        btnSerie.setFocusable(true);

        btnSerie.setFocusableInTouchMode(true);

        // These styling calls also install each view's focus-change listener, which swaps between
        // the normal and focused backgrounds.
        aplicarBordaFocoVermelha(edtSearch);
        aplicarBordaFocoIcone(btnHome);
        aplicarBordaFocoIcone(btnTV);
        aplicarBordaFocoIcone(btnFilme);
        aplicarBordaFocoIcone(btnSerie);

        // Clicks and centre/Enter presses on the icon row leave this screen. Home closes it; the
        // others open another screen and close this one.
        btnHome.setOnClickListener(v -> onBackClick(this, v));
        btnHome.setOnKeyListener((v, keyCode, event) -> onBackKey(this, v, keyCode, event));
        btnTV.setOnClickListener(v -> onHomeClick(this, v));
        btnTV.setOnKeyListener((v, keyCode, event) -> onHomeKey(this, v, keyCode, event));
        btnFilme.setOnClickListener(v -> onMoviesClick(this, v));
        btnFilme.setOnKeyListener((v, keyCode, event) -> onMoviesKey(this, v, keyCode, event));
        btnSerie.setOnClickListener(v -> onSeriesClick(this, v));
        btnSerie.setOnKeyListener((v, keyCode, event) -> onSeriesKey(this, v, keyCode, event));

        // The clicked position indexes items, the list the adapter shows.
        grid.setOnItemClickListener(
                (parent, view, position, id) -> onBrowseItemClick(this, parent, view, position, id)
        );

        // Routes centre/Enter on the grid to the selected poster, and UP from the first six
        // positions to the search field.
        grid.setOnKeyListener((v, k, e) -> onGridKey(this, edtSearch, v, k, e));

        // The icons and the search field form a LEFT/RIGHT chain: Home, TV, Filme, Serie, search.
        // DOWN from any of them enters the grid when it has items.
        edtSearch.setOnKeyListener((v, k, e) -> onSearchNavKey(btnSerie, this, v, k, e));

        btnSerie.setOnKeyListener((v, k, e) -> onSeriesNavKey(edtSearch, btnFilme, this, v, k, e));

        btnFilme.setOnKeyListener((v, k, e) -> onMoviesNavKey(btnTV, btnSerie, this, v, k, e));

        btnTV.setOnKeyListener((v, k, e) -> onHomeNavKey(btnFilme, btnHome, this, v, k, e));

        btnHome.setOnKeyListener((v, k, e) -> onBackNavKey(btnTV, this, v, k, e));

        // The watcher hands the search text to the debounce callback, which later calls
        // safeFilter.
        edtSearch.addTextChangedListener(
                new SimpleTextWatcher(new StreamingBrowseActivity$onCreate$16(this))
        );

        // Installed before any data arrives, so posters are styled on selection from the first
        // load on.
        applyGridFocusBorder();

        // The callback runs on the main thread after the load is applied and focuses the first
        // poster.
        carregarListaSemTravar(
                new StreamingBrowseActivity$onCreate$17(this)
        );
    }

    /**
     * Gives an icon a transparent rounded background that becomes a red outline with a 10%
     * enlargement while focused. Sizes are dp times display density, and strokes are truncated to
     * whole pixels. At density 2.625 the focused stroke is (int)10.5 = 10 px and the corner radius
     * is 57.75 px.
     */
    private void aplicarBordaFocoIcone(
            View v
    ) {

        int normalBg =
                Color.parseColor(
                        "#00000000"
                );

        int focusBg =
                Color.parseColor(
                        "#00000000"
                );

        int normalStroke =
                Color.parseColor(
                        "#00000000"
                );

        int focusStroke =
                Color.parseColor(
                        "#FF0000"
                );

        GradientDrawable normal =
                new GradientDrawable();

        normal.setCornerRadius(
                22
                        *
                        getResources()
                                .getDisplayMetrics()
                                .density
        );

        normal.setColor(
                normalBg
        );

        normal.setStroke(
                (int)(
                        0
                                *
                                getResources()
                                        .getDisplayMetrics()
                                        .density
                ),
                normalStroke
        );

        GradientDrawable focus =
                new GradientDrawable();

        focus.setCornerRadius(
                22
                        *
                        getResources()
                                .getDisplayMetrics()
                                .density
        );

        focus.setColor(
                focusBg
        );

        focus.setStroke(
                (int)(
                        4
                                *
                                getResources()
                                        .getDisplayMetrics()
                                        .density
                ),
                focusStroke
        );

        v.setBackground(
                normal
        );

        // Both drawables are created once per icon and captured by the listener, which swaps
        // between them on every focus change.
        v.setOnFocusChangeListener(
                (view,hasFocus)->onIconFocusChange(focus, normal, view, hasFocus)
        );
    }
    /**
     * Styles the search field with a #141414 fill and a 2 dp translucent white outline, which
     * becomes a 3 dp red outline on focus. The fill stays the same in both states, and unlike the
     * icon style the view is not scaled.
     */
    private void aplicarBordaFocoVermelha(
            View v
    ) {

        int bg =
                Color.parseColor(
                        "#141414"
                );

        int stroke =
                Color.parseColor(
                        "#33FFFFFF"
                );

        int focusStroke =
                Color.parseColor(
                        "#FF0000"
                );

        GradientDrawable normal =
                new GradientDrawable();

        normal.setCornerRadius(
                14
                        *
                        getResources()
                                .getDisplayMetrics()
                                .density
        );

        normal.setColor(
                bg
        );

        normal.setStroke(
                (int)(
                        2
                                *
                                getResources()
                                        .getDisplayMetrics()
                                        .density
                ),
                stroke
        );

        GradientDrawable focus =
                new GradientDrawable();

        focus.setCornerRadius(
                14
                        *
                        getResources()
                                .getDisplayMetrics()
                                .density
        );

        focus.setColor(
                bg
        );

        focus.setStroke(
                (int)(
                        3
                                *
                                getResources()
                                        .getDisplayMetrics()
                                        .density
                ),
                focusStroke
        );

        v.setBackground(
                normal
        );

        v.setOnFocusChangeListener(
                (view,hasFocus)->onRedFocusChange(focus, normal, view, hasFocus)
        );
    }

    /**
     * Applies or removes the focused look on one poster cell. Focused means a 5 dp red rounded
     * outline and a 1.06 scale; unfocused means a transparent background and a 1.0 scale. New
     * drawables are built on every call, and any exception is swallowed.
     */
    private void aplicarBordaPosterNoFoco(
            View v,
            boolean hasFocus
    ) {

        try {

            int normalBg =
                    Color.parseColor(
                            "#00000000"
                    );

            int focusBg =
                    Color.parseColor(
                            "#00000000"
                    );

            int normalStroke =
                    Color.parseColor(
                            "#00000000"
                    );

            int focusStroke =
                    Color.parseColor(
                            "#FF0000"
                    );

            GradientDrawable normal =
                    new GradientDrawable();

            normal.setCornerRadius(
                    16
                            *
                            getResources()
                                    .getDisplayMetrics()
                                    .density
            );

            normal.setColor(
                    normalBg
            );

            normal.setStroke(
                    (int)(
                            0
                                    *
                                    getResources()
                                            .getDisplayMetrics()
                                            .density
                    ),
                    normalStroke
            );

            GradientDrawable focus =
                    new GradientDrawable();

            focus.setCornerRadius(
                    16
                            *
                            getResources()
                                    .getDisplayMetrics()
                                    .density
            );

            focus.setColor(
                    focusBg
            );

            focus.setStroke(
                    (int)(
                            5
                                    *
                                    getResources()
                                            .getDisplayMetrics()
                                            .density
                    ),
                    focusStroke
            );

            v.setBackground(
                    hasFocus
                            ? focus
                            : normal
            );

            // Clipping to the outline is turned off, so the content is not cut to the rounded
            // background shape.
            v.setClipToOutline(false);

            v.setScaleX(
                    hasFocus
                            ? 1.06f
                            : 1.00f
            );

            v.setScaleY(
                    hasFocus
                            ? 1.06f
                            : 1.00f
            );

        } catch (Exception ignored) { }
    }

    /**
     * Registers a selection listener on the grid. It replaces any earlier listener, so it can be
     * called again after each load or filter without stacking listeners. On selection, the
     * selected cell gets the focused style and each visible child at another adapter position is
     * reset; exceptions from registering are ignored.
     */
    void applyGridFocusBorder() {

        try {

            grid.setOnItemSelectedListener(
                    new AdapterView.OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(
                                AdapterView<?> parent,
                                View view,
                                int position,
                                long id
                        ) {

                            // A null view skips the highlight, but the other cells are still
                            // reset.
                            if (view != null) {

                                aplicarBordaPosterNoFoco(
                                        view,
                                        true
                                );

                            }

                            for (
                                    int i = 0;
                                    i < grid.getChildCount();
                                    i++
                            ) {

                                View child =
                                        grid.getChildAt(i);

                                // Children are only the visible cells, so adding the first visible
                                // position turns a child index into an adapter position. With the
                                // first visible position at 12, child 3 is position 15.
                                int childPosition =
                                        grid.getFirstVisiblePosition()
                                                + i;

                                if (childPosition != position) {

                                    aplicarBordaPosterNoFoco(
                                            child,
                                            false
                                    );

                                }
                            }
                        }

                        @Override
                        public void onNothingSelected(
                                AdapterView<?> parent
                        ) {
                        }
                    }
            );

        } catch (Exception ignored) {
        }
    }

    // =====================================================
    // Conteúdo por PROVIDER (roda fora da thread principal)
    // - Doramas: junta vários nomes de streaming e termos de busca,
    //   ordenados por relevância
    // - Anime: busca genérica por "anime"
    // =====================================================
    final List<SeriesItem> carregarConteudoPorProvider() {

        // Keyed by normalized name, so a title returned under several streaming names or search
        // terms is kept once, as the first item seen, in first-seen order.
        LinkedHashMap<String, SeriesItem> map = new LinkedHashMap<>();

        final String p =
                normalizeText(providerRaw);

        List<SeriesItem> out;

        // Dorama handling applies when the Intent flag is set or the normalized provider text is
        // one of these names. normalizeText turns hyphens into spaces, so "K-Drama" matches
        // through "k drama".
        final boolean isDoramaLike =
                isDoramaMode
                        || p.equals("dorama")
                        || p.equals("doramas")
                        || p.equals("kdrama")
                        || p.equals("k drama")
                        || p.equals("k-drama");

        if (isDoramaLike) {

            // Insertion-ordered set: the provider text is queried first, then the aliases, then
            // the fixed names. Exact duplicates are queried once, but names that differ only in
            // case or accents are still queried separately.
            LinkedHashSet<String> names = new LinkedHashSet<>();

            names.add(providerRaw);

            names.addAll(providerAliases);

            names.add("Doramas");
            names.add("Dorama");
            names.add("K-Drama");
            names.add("KDrama");
            names.add("KDramas");
            names.add("Coreano");
            names.add("Coreanos");
            names.add("Asiático");
            names.add("Asiáticos");
            names.add("Asian Drama");
            names.add("C-Drama");
            names.add("J-Drama");
            names.add("Romance Coreano");

            for (String n : names) {
                tryStreamingName(map, n);
            }

            // Free-text searches are tried only when no streaming name produced any named item.
            if (map.isEmpty()) {
                trySearchTerm(map, "dorama");
                trySearchTerm(map, "doramas");
                trySearchTerm(map, "kdrama");
                trySearchTerm(map, "k-drama");
                trySearchTerm(map, "coreano");
                trySearchTerm(map, "coreanos");
                trySearchTerm(map, "asiatico");
                trySearchTerm(map, "asiaticos");
                trySearchTerm(map, "asian drama");
                trySearchTerm(map, "c-drama");
                trySearchTerm(map, "j-drama");
            }

            List<SeriesItem> list =
                    new ArrayList<>(
                            map.values()
                    );

            // The arguments are swapped so higher dorama scores sort first. Scores are recomputed
            // on each comparison.
            Comparator<SeriesItem> cmp =
                    (a, b) -> {

                        int s1 =
                                scoreDoramaItem(b);

                        int s2 =
                                scoreDoramaItem(a);

                        return Integer.compare(
                                s1,
                                s2
                        );
                    };

            list.sort(
                    new StreamingBrowseActivity$carregarConteudoPorProvider$$inlined$thenBy$1<>(cmp, this)
            );

            out = new ArrayList<>();

            for (SeriesItem it : list) {

                int sc =
                        scoreDoramaItem(it);

                // With 40 or fewer distinct titles, every title is kept and only reordered. Above
                // 40, titles scoring 0 or less are dropped: with 100 titles, a plain "Amor em
                // Seul" scoring 0 is left out.
                if (sc > 0 || map.size() <= 40) {
                    out.add(it);
                }
            }

        } else if (isAnimeMode || p.equals("anime")) {

            try {
                // Anime mode takes whatever a search for "anime" returns, in the repository's
                // order.
                out = new ArrayList<>(repo.searchSeries("anime"));
            } catch (Exception ignored) {
                // This method runs on the load thread, so the toast is posted to the main looper;
                // the empty list that follows then empties the grid.
                handler.post(() -> Toast.makeText(this, "Erro ao carregar séries", Toast.LENGTH_SHORT).show());
                out = new ArrayList<>();
            }

        } else {

            // For this provider the streaming name is sent with fixed capitalization; any other
            // provider text is sent exactly as received.
            if (p.equals("crunchyroll")) {

                try {
                    out = new ArrayList<>(repo.listSeriesByStreaming("Crunchyroll"));
                } catch (Exception ignored) {
                    handler.post(() -> Toast.makeText(this, "Erro ao carregar séries", Toast.LENGTH_SHORT).show());
                    out = new ArrayList<>();
                }

            } else {

                try {
                    out = new ArrayList<>(repo.listSeriesByStreaming(providerRaw));
                } catch (Exception ignored) {
                    handler.post(() -> Toast.makeText(this, "Erro ao carregar séries", Toast.LENGTH_SHORT).show());
                    out = new ArrayList<>();
                }
            }
        }

        return out;
    }

    /**
     * Scores how strongly a title looks like an Asian drama, all on the normalized name: +200 per
     * matching term in must, +80 per term in boost, and −120 if it contains "anime". Terms can
     * overlap, so "Doramas Coreanos" scores 200 (dorama) + 200 (doramas) + 80 (coreano) + 80
     * (coreanos) = 560.
     */
    private int scoreDoramaItem(SeriesItem it) {

        String n =
                normalizeText(it.getNome());

        if (
                StringsKt.isBlank(n)
        ) {
            // Names that are blank, or made only of symbols, score 0.
            return 0;
        }

        int s = 0;

        List<String> must =
                Arrays.asList(new String[]{
                        "dorama",
                        "doramas",
                        "kdrama",
                        "k drama",
                        "k-drama",
                        "cdrama",
                        "c drama",
                        "c-drama",
                        "jdrama",
                        "j drama",
                        "j-drama"
                });

        List<String> boost =
                Arrays.asList(new String[]{
                        "coreano",
                        "coreanos",
                        "asiatico",
                        "asiaticos",
                        "asia",
                        "romance coreano"
                });

        // Each term is normalized before matching. "k drama" and "k-drama" both become "k drama",
        // so a name containing it collects 400 from these two entries.
        for (String m : must) {
            if (
                    StringsKt.contains(
                            n,
                            normalizeText(m),
                            false
                    )
            ) s += 200;
        }

        // Substrings count separately: "asiaticos" also contains "asiatico" and "asia", earning
        // 240 from this list.
        for (String b : boost) {
            if (
                    StringsKt.contains(
                            n,
                            normalizeText(b),
                            false
                    )
            ) s += 80;
        }

        // penaliza anime
        if (StringsKt.contains(n, "anime", false)) {
            // A title like "Anime K-Drama" nets 400 − 120 = 280.
            s -= 120;
        }

        return s;
    }

    // tentativas por streaming name
    private void tryStreamingName(
            LinkedHashMap<String, SeriesItem> map,
            String streamingName
    ) {

        // Blank names are skipped without a repository call.
        if (
                StringsKt.isBlank(streamingName)
        ) return;

        // Exceptions from the repository, or from reading one item, are swallowed, so one failing
        // name or item does not stop the others.
        try {

            List<SeriesItem>  f =
                    repo.listSeriesByStreaming(streamingName);

            // merge sem duplicar
            if (f == null || f.isEmpty()) return;

            for (SeriesItem it : f) {
                try {
                    String name =
                            StringsKt.trim(it.getNome()).toString();

                    if (
                            StringsKt.isBlank(
                                    name
                            )
                    ) continue;

                    // The key is the normalized, trimmed name. An existing key is not overwritten,
                    // so the first streaming name to return a title decides which item represents
                    // it.
                    String key =
                            normalizeText(name);

                    if (
                            !map.containsKey(
                                    key
                            )
                    ) {
                        map.put(key, it);
                    }

                } catch (Exception ignored) { }
            }

        } catch (Exception ignored) { }
    }

    /**
     * Same merge as tryStreamingName, but the items come from a free-text series search for the
     * term.
     */
    private void trySearchTerm(
            LinkedHashMap<String, SeriesItem> map,
            String term
    ) {

        if (
                StringsKt.isBlank(term)
        ) return;

        try {

            List<SeriesItem> f =
                    repo.searchSeries(term);

            if (f == null
                    ||
                    f.isEmpty()) return;

            for (SeriesItem it : f) {
                try {
                    String name =
                            StringsKt.trim(it.getNome()).toString();

                    if (
                            StringsKt.isBlank(
                                    name
                            )
                    ) continue;

                    String key =
                            normalizeText(name);

                    if (
                            !map.containsKey(
                                    key
                            )
                    ) {
                        map.put(key, it);
                    }

                } catch (Exception ignored) { }
            }

        } catch (Exception ignored) { }
    }

    /**
     * Starts the provider load on a new non-daemon thread with default name and priority. If a
     * load is already running, it returns without starting one and without calling onDone.
     */
    private void carregarListaSemTravar(Function0 onDone) {

        if (isLoading) return;

        // Set on the main thread before the thread starts, so a filter request arriving meanwhile
        // already sees it.
        isLoading = true;

        ThreadsKt.thread(
                true,
                false,
                null,
                null,
                -1,
                new StreamingBrowseActivity$carregarListaSemTravar$1(this, onDone)
        );
    }

    /**
     * Starts one worker thread per call to filter allItems for the query. Requests made while
     * isLoading is set are dropped, not queued.
     */
    final void safeFilter(String query) {

        if (isLoading) return;

        ThreadsKt.thread(
                true,
                false,
                null,
                null,
                -1,
                new StreamingBrowseActivity$safeFilter$1(this, query)
        );
    }

    /**
     * Ranks a title against an already normalized query; 0 means no match. Points add up: 1000 for
     * equality, 500 for a prefix, 250 for containing the query, and 50 per query word found. For
     * "amor em seul" and the query "amor" that gives 500 + 250 + 50 = 800. For the query "amor em
     * seul" itself it gives 1000 + 500 + 250 + 3 × 50 = 1900.
     */
    final int scoreSearch(SeriesItem it, String qNorm) {

        // A blank query matches everything with the minimal score of 1.
        if (
                StringsKt.isBlank(qNorm)
        ) return 1;

        String n =
                normalizeText(it.getNome());

        if (
                StringsKt.isBlank(n)
        ) return 0;

        int sc = 0;

        // match exato/preferencial
        if (n.equals(qNorm)) sc += 1000;
        if (StringsKt.startsWith(n, qNorm, false)) sc += 500;
        if (StringsKt.contains(n, qNorm, false)) sc += 250;

        // tokens (leve)
        List<String> parts =
                StringsKt.split(
                        qNorm,
                        new String[]{" "},
                        false,
                        0
                );

        // Words can hit where the whole query does not: "seul amor" scores 50 + 50 = 100 against
        // "amor em seul".
        for (String t : new ArrayList<>(parts)) {

            if (
                    StringsKt.isBlank(t)
            ) continue;

            if (
                    StringsKt.contains(
                            n,
                            t,
                            false
                    )
            ) sc += 50;

        }

        // em modo dorama, soma a relevância de dorama
        if (isDoramaMode && sc > 0) {

            // Dorama relevance is added only to titles that already matched, and it can lower the
            // total. A 50-point word match on a title containing only "anime" drops to −70, and
            // filterInBackground then drops it as non-positive.
            sc += scoreDoramaItem(it);

        }

        return sc;
    }

    // -------------------- HANDLERS --------------------
    static void onBackClick(StreamingBrowseActivity a, View v) {
        // Closes this screen only; no other activity is started.
        a.finish();
    }

    /**
     * Opens the home screen, then closes this one. Both steps share one try, so if startActivity
     * throws, finish is skipped and this screen stays open. onMoviesClick and onSeriesClick follow
     * the same pattern.
     */
    static void onHomeClick(StreamingBrowseActivity a, View v) {
        try{
            Intent intent=new Intent(a, HomeActivity.class);
            a.startActivity(intent);
            a.finish();
        }catch(Exception e){}
    }

    static void onMoviesClick(StreamingBrowseActivity a, View v) {
        try{
            Intent intent=new Intent(a, MoviesActivity.class);
            a.startActivity(intent);
            a.finish();
        }catch(Exception e){}
    }

    static void onSeriesClick(StreamingBrowseActivity a, View v) {
        try{
            Intent intent=new Intent(a, SeriesActivity.class);
            a.startActivity(intent);
            a.finish();
        }catch(Exception e){}
    }

    /**
     * Only key-down centre or Enter presses act. Key-up events and other keys return false, so the
     * view's default handling still runs. The other three icon key handlers follow the same rule.
     */
    static boolean onBackKey(StreamingBrowseActivity a, View v, int keyCode, KeyEvent event) {
        if(event.getAction()!=KeyEvent.ACTION_DOWN)return false;
        if(keyCode==KeyEvent.KEYCODE_DPAD_CENTER||keyCode==KeyEvent.KEYCODE_ENTER){
            a.finish();
            return true;
        }
        return false;
    }

    static boolean onHomeKey(StreamingBrowseActivity a, View v, int keyCode, KeyEvent event) {
        if(event.getAction()!=KeyEvent.ACTION_DOWN)return false;
        if(keyCode==KeyEvent.KEYCODE_DPAD_CENTER||keyCode==KeyEvent.KEYCODE_ENTER){
            onHomeClick(a, v);
            return true;
        }
        return false;
    }

    static boolean onMoviesKey(StreamingBrowseActivity a, View v, int keyCode, KeyEvent event) {
        if(event.getAction()!=KeyEvent.ACTION_DOWN)return false;
        if(keyCode==KeyEvent.KEYCODE_DPAD_CENTER||keyCode==KeyEvent.KEYCODE_ENTER){
            onMoviesClick(a, v);
            return true;
        }
        return false;
    }

    static boolean onSeriesKey(StreamingBrowseActivity a, View v, int keyCode, KeyEvent event) {
        if(event.getAction()!=KeyEvent.ACTION_DOWN)return false;
        if(keyCode==KeyEvent.KEYCODE_DPAD_CENTER||keyCode==KeyEvent.KEYCODE_ENTER){
            onSeriesClick(a, v);
            return true;
        }
        return false;
    }

    static void onBrowseItemClick(StreamingBrowseActivity a, AdapterView parent, View view, int position, long id) {
        a.abrirDetalhes(position);
    }

    /**
     * Handles key-down only. Centre/Enter opens the selected poster; with no selection (position
     * −1) it falls through and returns false. UP from positions 0 to 5 moves focus to the search
     * field, while UP elsewhere is left to the grid.
     */
    static boolean onGridKey(StreamingBrowseActivity a, EditText edtSearch, View v, int k, KeyEvent e) {

        if(e.getAction()!=
                KeyEvent.ACTION_DOWN)
            return false;

        if(k==
                KeyEvent.KEYCODE_DPAD_CENTER
                ||
                k==
                        KeyEvent.KEYCODE_ENTER){

            int p=
                    a.grid.getSelectedItemPosition();

            if(p>=0){

                a.abrirDetalhes(p);

                return true;
            }
        }

        if(k==KeyEvent.KEYCODE_DPAD_UP){

            int p =
                    a.grid.getSelectedItemPosition();

            if(p >= 0 && p < 6){
                edtSearch.requestFocus();
                return true;
            }
        }

        return false;
    }

    /**
     * LEFT moves to the Serie icon. DOWN and Enter are consumed even when the grid is empty, in
     * which case focus stays on the search field.
     */
    static boolean onSearchNavKey(ImageButton btnSerie, StreamingBrowseActivity a, View v, int k, KeyEvent e) {

        if(e.getAction()!=
                KeyEvent.ACTION_DOWN)
            return false;

        if(k==KeyEvent.KEYCODE_DPAD_LEFT){
            btnSerie.requestFocus();
            return true;
        }

        if(k==
                KeyEvent.KEYCODE_DPAD_DOWN
                ||
                k==
                        KeyEvent.KEYCODE_ENTER){

            if(a.grid.getCount()>0){
                a.grid.requestFocus();
            }

            return true;
        }

        return false;
    }

    /**
     * Serie icon: DOWN enters a non-empty grid, LEFT goes to Filme and RIGHT to the search field.
     * DOWN is consumed even when the grid is empty.
     */
    static boolean onSeriesNavKey(EditText edtSearch, ImageButton btnFilme, StreamingBrowseActivity a, View v, int k, KeyEvent e) {

        if(e.getAction()!=
                KeyEvent.ACTION_DOWN)
            return false;

        if(k==KeyEvent.KEYCODE_DPAD_DOWN){
            if(a.grid.getCount()>0){
                a.grid.requestFocus();
            }
            return true;
        }

        if(k==KeyEvent.KEYCODE_DPAD_LEFT){
            btnFilme.requestFocus();
            return true;
        }

        if(k==KeyEvent.KEYCODE_DPAD_RIGHT){
            edtSearch.requestFocus();
            return true;
        }

        return false;
    }

    /**
     * Filme icon: LEFT goes to TV, RIGHT to Serie, and DOWN to the grid when it has items.
     */
    static boolean onMoviesNavKey(ImageButton btnTV, ImageButton btnSerie, StreamingBrowseActivity a, View v, int k, KeyEvent e) {

        if(e.getAction()!=
                KeyEvent.ACTION_DOWN)
            return false;

        if(k==KeyEvent.KEYCODE_DPAD_DOWN){
            if(a.grid.getCount()>0){
                a.grid.requestFocus();
            }
            return true;
        }

        if(k==KeyEvent.KEYCODE_DPAD_LEFT){
            btnTV.requestFocus();
            return true;
        }

        if(k==KeyEvent.KEYCODE_DPAD_RIGHT){
            btnSerie.requestFocus();
            return true;
        }

        return false;
    }

    /**
     * TV icon: LEFT goes to Home, RIGHT to Filme, and DOWN to the grid when it has items.
     */
    static boolean onHomeNavKey(ImageButton btnFilme, ImageView btnHome, StreamingBrowseActivity a, View v, int k, KeyEvent e) {

        if(e.getAction()!=
                KeyEvent.ACTION_DOWN)
            return false;

        if(k==KeyEvent.KEYCODE_DPAD_DOWN){
            if(a.grid.getCount()>0){
                a.grid.requestFocus();
            }
            return true;
        }

        if(k==KeyEvent.KEYCODE_DPAD_LEFT){
            btnHome.requestFocus();
            return true;
        }

        if(k==KeyEvent.KEYCODE_DPAD_RIGHT){
            btnFilme.requestFocus();
            return true;
        }

        return false;
    }

    /**
     * The Home icon sits at the left end of the chain, so only RIGHT (to TV) and DOWN are handled;
     * LEFT falls through to default handling.
     */
    static boolean onBackNavKey(ImageButton btnTV, StreamingBrowseActivity a, View v, int k, KeyEvent e) {

        if(e.getAction()!=
                KeyEvent.ACTION_DOWN)
            return false;

        if(k==KeyEvent.KEYCODE_DPAD_DOWN){
            if(a.grid.getCount()>0){
                a.grid.requestFocus();
            }
            return true;
        }

        if(k==KeyEvent.KEYCODE_DPAD_RIGHT){
            btnTV.requestFocus();
            return true;
        }

        return false;
    }

    /**
     * Shared by all four icons. Each listener passes the drawables created for its own icon, so
     * two views never share a drawable instance.
     */
    static void onIconFocusChange(GradientDrawable focus, GradientDrawable normal, View view, boolean hasFocus) {

        view.setBackground(
                hasFocus
                        ? focus
                        : normal
        );

        view.setScaleX(
                hasFocus
                        ? 1.10f
                        : 1.00f
        );

        view.setScaleY(
                hasFocus
                        ? 1.10f
                        : 1.00f
        );
    }

    /**
     * Swaps only the search field's background, with no scaling.
     */
    static void onRedFocusChange(GradientDrawable focus, GradientDrawable normal, View view, boolean hasFocus) {

        view.setBackground(
                hasFocus
                        ? focus
                        : normal
        );
    }

    /**
     * Opens the details screen for the series at a position in items. Positions outside the list,
     * including −1, are ignored.
     */
    private void abrirDetalhes(int pos) {

        if (pos < 0 || pos >= items.size()) return;

        SeriesItem it =
                items.get(
                        pos
                );

        // The title, poster, category and series id, as the series screen passes them.
        startActivity(
                new Intent(
                        StreamingBrowseActivity.this,
                        SeriesDetailsActivity.class
                ).putExtra(
                        "serie",
                        it.getNome()
                ).putExtra("poster", it.getLogo()).putExtra("category", it.getCategory()).putExtra("series_id", it.getSeriesId())
        );

    }

    /**
     * Builds the comparison key used for names and queries in this class. Null or blank input
     * gives "". Otherwise the text is trimmed, lower-cased and stripped of accents, every
     * character outside a–z, 0–9 and space becomes a space, runs of whitespace collapse, and the
     * ends are trimmed. Example: "  Ação K-Drama! " → "ação k-drama!" → "acao k-drama!" → "acao k
     * drama " → "acao k drama".
     */
    final String normalizeText(String s) {

        if (
                s == null || StringsKt.isBlank(s)
        ) return "";

        // NFD splits accented letters such as "ç" into a base letter plus a combining mark, which
        // the next step removes.
        String t =
                Normalizer.normalize(
                        StringsKt.trim(s).toString().toLowerCase(),
                        Normalizer.Form.NFD
                );

        t = t.replaceAll(
                "\\p{InCombiningDiacriticalMarks}+",
                ""
        );

        // Letters outside a–z, such as Korean or Japanese characters, become spaces. A name
        // written only in them therefore normalizes to "" and scores 0.
        t = t.replaceAll(
                "[^a-z0-9 ]",
                " "
        );

        t = t.replaceAll(
                "\\s+",
                " "
        );

        return t.trim();
    }
}
