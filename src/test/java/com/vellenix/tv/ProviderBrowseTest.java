/*
 * Seeds six titles with their categories into the app's local series table, then opens
 * StreamingBrowseActivity with the provider extras under test and compares the grid's titles in
 * order. Each check polls through await, which runs the main looper until the adapter holds
 * exactly the expected list or 10 s pass. The tests cover which categories each provider shows,
 * how search filters and orders titles, and which extras a tapped series passes on to its details
 * screen.
 */
package com.vellenix.tv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Provider browse (StreamingBrowseActivity) over the local series table, opened as the home's buttons open it. */
@RunWith(RobolectricTestRunner.class)
public class ProviderBrowseTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Written before any activity starts, so the browse screen reads this address.
        app.getSharedPreferences("iptv", 0).edit().putString("server_base", "http://127.0.0.1:9").commit();
        SQLiteDatabase db = new IPTVDb(app).getWritableDatabase();
        // Categories decide which provider shows a title: Netflix shows the two "Netflix Séries"
        // rows, Doramas the Doramas and K-Drama rows, Animes the "Crunchyroll Animes" row; the HBO
        // Max row shows up in no test.
        String[][] rows = {{"A Casa do Lago", "Netflix Séries"}, {"Casa de Papelão", "Netflix Séries"}, {"Trono de Cinzas", "HBO Max"},
                {"Amor em Seul", "Doramas"}, {"K-Drama: Café da Meia-Noite", "K-Drama"}, {"Anime: Clube do Chá", "Crunchyroll Animes"}};
        for (int i = 0; i < rows.length; i++) {
            ContentValues v = new ContentValues();
            v.put("serie", rows[i][0]);
            v.put("category", rows[i][1]);
            // Each row gets its own id, 100 to 105, and an empty poster.
            v.put("series_id", String.valueOf(100 + i));
            v.put("poster", "");
            db.insert("series", null, v);
        }
    }

    private GridView open(Intent i) {
        // The activity stays reachable afterwards through the grid's context.
        return Robolectric.buildActivity(StreamingBrowseActivity.class, i).setup().get().findViewById(R.id.gridSeries);
    }

    private static List<String> titles(GridView g) {
        List<String> out = new ArrayList<>();
        // Titles are read from the adapter, not from child views, so the count does not depend on
        // the grid having been laid out.
        for (int i = 0; i < g.getCount(); i++) out.add(((SeriesItem) g.getAdapter().getItem(i)).getNome());
        return out;
    }

    private static void await(GridView g, List<String> expected) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!titles(g).equals(expected)) {
            // The assertion runs only on timeout, and then fails with the expected and actual
            // lists.
            if (System.currentTimeMillis() > end) assertEquals(expected, titles(g));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The real sleep lets background loading run between looper steps.
            Thread.sleep(20);
        }
    }

    @Test
    public void providerShowsItsSeriesSearchRanksMatchesAndASeriesOpensItsDetails() throws Exception {
        GridView grid = open(new Intent(app, StreamingBrowseActivity.class).putExtra("provider", "Netflix"));
        // In the seeded order, both Netflix titles appear with no search text.
        await(grid, List.of("A Casa do Lago", "Casa de Papelão"));
        StreamingBrowseActivity a = (StreamingBrowseActivity) grid.getContext();
        EditText search = a.findViewById(R.id.edtSearch);
        search.setText("casa");
        // Searching "casa" flips the order: the title that begins with the term comes before the
        // one that only contains it.
        await(grid, List.of("Casa de Papelão", "A Casa do Lago"));
        search.setText("Trono");
        // "Trono" exists, but under another provider, so nothing matches here.
        await(grid, List.of());
        search.setText("papelao");
        // "papelao" without the accent still finds "Papelão".
        await(grid, List.of("Casa de Papelão"));
        // Tapping the only remaining item opens its details with its title and category.
        grid.performItemClick(null, 0, 0);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(SeriesDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Casa de Papelão", next.getStringExtra("serie"));
        assertEquals("Netflix Séries", next.getStringExtra("category"));
    }

    @Test
    public void doramasMergeTheirCategoriesByScoreSearchOnlyMatchesAndAnimesFindAnimeTitles() throws Exception {
        GridView doramas = open(new Intent(app, StreamingBrowseActivity.class).putExtra("provider", "Doramas").putExtra("is_dorama_mode", true));
        // Rows from the Doramas and K-Drama categories are merged into one list, with the K-Drama
        // title first.
        await(doramas, List.of("K-Drama: Café da Meia-Noite", "Amor em Seul"));
        ((StreamingBrowseActivity) doramas.getContext()).<EditText>findViewById(R.id.edtSearch).setText("seul");
        // With search text, only matching titles stay in the merged list.
        await(doramas, List.of("Amor em Seul"));
        await(open(new Intent(app, StreamingBrowseActivity.class).putExtra("provider", "Animes").putExtra("is_anime_mode", true)),
                List.of("Anime: Clube do Chá"));
    }
}
