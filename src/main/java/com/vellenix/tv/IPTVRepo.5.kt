package com.vellenix.tv

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONArray

enum class MovieSort { NAME, RECENTS, YEAR_DESC, YEAR_ASC }
enum class SeriesSort { NAME }

/**
 * Repository over the local IPTVDb tables and the "iptv_prefs" settings. The list methods run
 * their queries on the calling thread. The callback variants start a new thread for each call.
 */
class IPTVRepo(
    private val appCtx: Context
) {
    private val dbHelper = IPTVDb(appCtx)
    private val prefsIptv = appCtx.getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE)
    private val lastTypeByUrl = LinkedHashMap<String, String>()

    fun listFavoriteMovies(): List<MovieItem> {
        val db = dbHelper.readableDatabase
        val out = mutableListOf<MovieItem>()
        val seenNames = mutableSetOf<String>()
        db.rawQuery(
            "SELECT nome, logo, url, category FROM favorites WHERE tipo='movie' ORDER BY criado_em DESC",
            null
        ).use { c ->
            while (c.moveToNext()) {
                // Rows come newest first, so when two favorites share a normKey the newest one is
                // kept.
                val name = c.getString(0).orEmpty()
                val url = c.getString(2).orEmpty()
                if (name.isBlank() || url.isBlank()) continue
                val key = normKey(name)
                if (seenNames.contains(key)) continue
                seenNames.add(key)
                out.add(
                    MovieItem(
                        name = name,
                        logo = c.getString(1).orEmpty(),
                        url = url,
                        category = c.getString(3).orEmpty()
                    )
                )
            }
        }
        return out
    }

    fun listFavoriteSeries(): List<SeriesItem> {
        val db = dbHelper.readableDatabase
        val out = mutableListOf<SeriesItem>()
        val seenNames = mutableSetOf<String>()
        db.rawQuery(
            "SELECT nome, logo, category FROM favorites WHERE tipo='series' ORDER BY nome COLLATE NOCASE",
            null
        ).use { c ->
            while (c.moveToNext()) {
                // There is no blank check here, so rows with an empty name are kept and collapse
                // into a single entry under one key.
                val name = c.getString(0).orEmpty()
                val key = normKey(name)
                if (seenNames.contains(key)) continue
                seenNames.add(key)
                out.add(
                    SeriesItem(
                        name = name,
                        logo = c.getString(1).orEmpty(),
                        category = c.getString(2).orEmpty()
                    )
                )
            }
        }
        return out
    }

    fun listKidsMovieCategories(): List<String> {
        ensureKidsIndexes()
        val db = dbHelper.readableDatabase
        val out = mutableListOf<String>()
        db.rawQuery(
            """
            SELECT DISTINCT category
            FROM movies
            WHERE category<>'' 
            ORDER BY category COLLATE NOCASE
            """.trimIndent(),
            null
        ).use { c ->
            while (c.moveToNext()) {
                val catOriginal = c.getString(0).orEmpty()
                if (catOriginal.isBlank()) continue

                val cat = normKey(catOriginal)
                // This is a substring test on the normalized key. The list below returns
                // catOriginal, because the paged queries match category by exact equality in the
                // IN clause.
                val match = cat.contains("infant") ||
                        cat.contains("anima") ||
                        cat.contains("famil") ||
                        cat.contains("kids") ||
                        cat.contains("kid") ||
                        cat.contains("crianca") ||
                        cat.contains("criancas") ||
                        cat.contains("cartoon") ||
                        cat.contains("desenho")

                if (match) out.add(catOriginal)
            }
        }
        return out.toList()
    }

    fun listKidsMoviesPaged(offset: Int, limit: Int): List<MovieItem> {
        ensureKidsIndexes()
        val cats = listKidsMovieCategories()
        if (cats.isEmpty()) return emptyList()

        // There is one "?" per category, and args must follow the SQL placeholder order: every
        // category, then LIMIT, then OFFSET. With 3 categories the clause is "?,?,?" and args
        // holds 5 values.
        val placeholders = cats.joinToString(",") { "?" }
        val args = ArrayList<String>().apply { addAll(cats) }
        args.add(limit.toString())
        // With limit 20 and offset 40, this returns grouped rows 41 to 60.
        args.add(offset.toString())

        val db = dbHelper.readableDatabase
        // A negative limit makes this constructor throw IllegalArgumentException.
        val out = ArrayList<MovieItem>(limit)
        // GROUP BY gives one row per case-insensitive name. Each MAX is taken per column, so logo,
        // url and movie_id may come from different rows of the same group.
        db.rawQuery(
            """
            SELECT
                name,
                MAX(logo) as logo,
                MAX(url) as url,
                category,
                MAX(movie_id) as movie_id
            FROM movies
            WHERE category IN ($placeholders)
              AND name<>'' AND url<>''
            GROUP BY name COLLATE NOCASE
            ORDER BY name COLLATE NOCASE
            LIMIT ? OFFSET ?
            """.trimIndent(),
            args.toTypedArray()
        ).use { c ->
            while (c.moveToNext()) {
                val name = c.getString(0).orEmpty()
                val logo = c.getString(1).orEmpty()
                val url = c.getString(2).orEmpty()
                val category = c.getString(3).orEmpty()
                val movieId = c.getString(4).orEmpty()
                // SQL "<>''" already drops NULL and empty values. This check also drops names or
                // urls made only of whitespace.
                if (name.isBlank() || url.isBlank()) continue
                out.add(
                    MovieItem(
                        name = name,
                        logo = logo,
                        url = url,
                        category = category,
                        movieId = movieId
                    )
                )
            }
        }
        return out
    }

    fun listKidsSeriesCategories(): List<String> {
        ensureKidsIndexes()
        val db = dbHelper.readableDatabase
        val out = mutableListOf<String>()
        db.rawQuery(
            """
            SELECT DISTINCT category
            FROM series
            WHERE category<>'' 
            ORDER BY category COLLATE NOCASE
            """.trimIndent(),
            null
        ).use { c ->
            while (c.moveToNext()) {
                val catOriginal = c.getString(0).orEmpty()
                if (catOriginal.isBlank()) continue

                val cat = normKey(catOriginal)
                val match = cat.contains("infant") ||
                        cat.contains("anime") ||
                        cat.contains("anima") ||
                        cat.contains("cartoon") ||
                        cat.contains("desenho") ||
                        cat.contains("kids") ||
                        cat.contains("kid") ||
                        cat.contains("crianca") ||
                        cat.contains("criancas") ||
                        cat.contains("famil") ||
                        cat.contains("family") ||
                        cat.contains("infant") ||
                        cat.contains("crunchyroll")

                if (match) out.add(catOriginal)
            }
        }
        return out.toList()
    }

    fun listKidsSeriesPaged(offset: Int, limit: Int): List<SeriesItem> {
        ensureKidsIndexes()
        val cats = listKidsSeriesCategories()
        if (cats.isEmpty()) return emptyList()

        val placeholders = cats.joinToString(",") { "?" }
        val args = ArrayList<String>().apply { addAll(cats) }
        args.add(limit.toString())
        args.add(offset.toString())

        val db = dbHelper.readableDatabase
        val out = ArrayList<SeriesItem>(limit)
        db.rawQuery(
            """
            SELECT
                serie,
                MAX(poster) as poster,
                category,
                MAX(series_id) as series_id
            FROM series
            WHERE category IN ($placeholders)
              AND serie<>'' AND series_id<>''
            GROUP BY serie COLLATE NOCASE
            ORDER BY serie COLLATE NOCASE
            LIMIT ? OFFSET ?
            """.trimIndent(),
            args.toTypedArray()
        ).use { c ->
            while (c.moveToNext()) {
                val name = c.getString(0).orEmpty()
                val poster = c.getString(1).orEmpty()
                val category = c.getString(2).orEmpty()
                val seriesId = c.getString(3).orEmpty()
                // A series needs both a name and a series_id. Rows with a whitespace-only value
                // pass the SQL filter and are dropped here.
                if (name.isBlank() || seriesId.isBlank()) continue
                out.add(
                    SeriesItem(
                        name = name,
                        logo = poster,
                        category = category,
                        seriesId = seriesId
                    )
                )
            }
        }
        return out
    }

    fun listLiveByCategory(category: String): List<LiveItem> {
        val db = dbHelper.readableDatabase
        val out = mutableListOf<LiveItem>()
        // A blank category lists every channel.
        val cursor = if (category.isBlank()) {
            db.rawQuery("SELECT name, logo, url, epg, category FROM live ORDER BY name COLLATE NOCASE", null)
        } else {
            db.rawQuery(
                "SELECT name, logo, url, epg, category FROM live WHERE category=? ORDER BY name COLLATE NOCASE",
                arrayOf(category)
            )
        }

        cursor.use { c ->
            while (c.moveToNext()) {
                val name = c.getString(0).orEmpty()
                // A blank logo is replaced by the bundled default drawable URI, so every returned
                // item carries a logo.
                val logo = c.getString(1).orEmpty().trim().ifBlank {
                    "android.resource://${appCtx.packageName}/${R.drawable.ic_channel_default}"
                }
                val url = c.getString(2).orEmpty()
                val epg = c.getString(3).orEmpty()
                val cat = c.getString(4).orEmpty()                 // ✅ vem do DB
                if (name.isBlank() || url.isBlank()) continue
                out.add(
                    LiveItem(
                        name = name,
                        logo = logo,
                        url = url,
                        epgUrl = epg,
                        category = cat
                    )
                )
            }
        }
        return out
    }

    fun listLiveByCategoryFromApi(category: String, onDone: (List<LiveItem>) -> Unit) {
        thread {
            // Any exception becomes an empty list. onDone runs on this background thread, so
            // callers that touch views must switch threads themselves.
            val out = try {
                listLiveByCategory(category)
            } catch (e: Exception) {
                emptyList()
            }
            onDone(out)
        }
    }

    fun listLiveByCategoryFromDb(category: String, onDone: (List<LiveItem>) -> Unit) {
        thread {
            val out = try {
                listLiveByCategory(category)
            } catch (e: Exception) {
                emptyList()
            }
            onDone(out)
        }
    }
    fun listLiveByNames(names: List<String>): List<LiveItem> {
        val db = dbHelper.readableDatabase
        val out = mutableListOf<LiveItem>()
        val seen = mutableSetOf<String>()
        // This runs one query per requested name and matches any channel whose name contains it.
        // Only the first row SQLite returns is used. Output keeps the input order, minus misses
        // and normKey duplicates.
        for (name in names) {
            db.rawQuery(
                "SELECT name, logo, url, epg FROM live WHERE name LIKE ? COLLATE NOCASE LIMIT 1",
                arrayOf("%$name%")
            ).use { c ->
                if (c.moveToFirst()) {
                    val itemName = c.getString(0).orEmpty()
                    val url = c.getString(2).orEmpty()
                    if (itemName.isBlank() || url.isBlank()) return@use
                    val key = normKey(itemName)
                    if (seen.contains(key)) return@use
                    seen.add(key)
                    out.add(
                        LiveItem(
                            name = itemName,
                            logo = c.getString(1).orEmpty(),
                            url = url,
                            epgUrl = c.getString(3).orEmpty()
                        )
                    )
                }
            }
        }
        return out
    }

    fun listLiveCategories(): List<String> {
        val db = dbHelper.readableDatabase
        val out = mutableListOf<String>()

        // 1) primeiro, tenta a ordenação salva em live_categories_order
        try {
            db.rawQuery("SELECT nome FROM live_categories_order ORDER BY posicao ASC", null).use { c ->
                while (c.moveToNext()) {
                    val n = c.getString(0).orEmpty()
                    if (n.isNotEmpty()) out.add(n)
                }
            }
            // An existing table that yields no non-empty names also falls through to the fallback.
            if (out.isNotEmpty()) return out
        } catch (_: Exception) {
            // tabela pode não existir -> cai no fallback
        }

        // 2) fallback: usa as categorias distintas da live
        return queryList("SELECT DISTINCT category FROM live")
            .filter { it.isNotEmpty() }
    }
    fun listLiveCategoriesFromApi(onDone: (List<String>) -> Unit) {
        thread {
            val out = try {
                listLiveCategories()
            } catch (e: Exception) {
                emptyList()
            }
            onDone(out)
        }
    }

    fun listLiveCategoriesFromDb(onDone: (List<String>) -> Unit) {
        thread {
            val out = try {
                listLiveCategories()
            } catch (e: Exception) {
                emptyList()
            }
            onDone(out)
        }
    }

    fun listLiveCategoriesFromXtream(): List<String> {
        val out = mutableListOf<String>()
        try {
            // All three settings are required. If any is blank, the method returns empty without
            // touching the network.
            val host = prefsIptv.getString("host", "").orEmpty()
            val user = prefsIptv.getString("user", "").orEmpty()
            val pass = prefsIptv.getString("pass", "").orEmpty()
            if (host.isBlank() || user.isBlank() || pass.isBlank()) return emptyList()

            // host must include its scheme. Otherwise URL() throws and the catch returns an empty
            // list.
            val endpoint = "$host/player_api.php?username=$user&password=$pass&action=get_live_categories"
            val conn = URL(endpoint).openConnection() as HttpURLConnection
            conn.requestMethod = "GET"

            // getInputStream throws for HTTP error statuses, and that ends in the same catch.
            val body = conn.inputStream.bufferedReader().readText()
            val arr = JSONArray(body)
            // If an object lacks category_name, getString throws midway, and the categories
            // already added are still returned.
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                out.add(obj.getString("category_name"))
            }
        } catch (_: Exception) {
            // fallback vazio
        }
        return out
    }
    fun listMovieCategories(): List<String> {
        val db = dbHelper.readableDatabase
        val out = mutableListOf<String>()

        try {
            db.rawQuery(
                """
            SELECT nome
            FROM movie_categories_order
            ORDER BY posicao ASC
            """.trimIndent(),
                null
            ).use { c ->
                while (c.moveToNext()) {
                    val n = c.getString(0).orEmpty()
                    if (n.isNotEmpty()) out.add(n)

                }
            }
            // This uses the same rule as listLiveCategories: the saved order is used only when it
            // yields at least one name.
            if (out.isNotEmpty()) return out
        } catch (_: Exception) {
        }
        return queryList("SELECT DISTINCT category FROM movies")
            .filter { it.isNotEmpty() }
    }
}
