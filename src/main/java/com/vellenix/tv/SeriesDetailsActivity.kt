package com.vellenix.tv

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.text.Normalizer
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import kotlin.concurrent.thread

/**
 * Details of one series: poster, TMDB backdrop and overview, season buttons and a row of episode
 * cards. SeasonsLoader, EpisodesHorizontalLoader, TmdbDetailsBackdropTask and PosterFallbackTask
 * do the loading; this class holds their views, state and prefs keys.
 */
class SeriesDetailsActivity : Activity() {

    val TMDB_KEY = "YOUR_TMDB_API_KEY"

    val handler = Handler(Looper.getMainLooper())
    val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(7L, TimeUnit.SECONDS)
        .readTimeout(10L, TimeUnit.SECONDS)
        .build()
    /** The player's file, so both read and write the same per-episode and last-played keys. */
    lateinit var prefs: SharedPreferences
    private val io: ExecutorService = Executors.newSingleThreadExecutor()

    val posterOptions: RequestOptions = RequestOptions().transform(RoundedCorners(24)).dontAnimate()
    val backdropOptions: RequestOptions = RequestOptions().centerCrop().dontAnimate()
    val epCoverOptions: RequestOptions = RequestOptions().fitCenter().dontAnimate()

    lateinit var imgBackdrop: ImageView
    lateinit var imgSeriePoster: ImageView
    lateinit var txtSerieOverview: TextView
    lateinit var ratingBar: RatingBar
    lateinit var txtAudio: TextView
    lateinit var loadingMeta: View
    lateinit var btnFavHeartSerie: ImageButton
    lateinit var seasonScroll: HorizontalScrollView
    lateinit var seasonContainer: LinearLayout
    lateinit var episodesScroll: HorizontalScrollView
    lateinit var episodesContainer: LinearLayout

    var serieName: String = ""
    private var posterUrl: String = ""
    private var categoria: String = ""
    private var seriesId: String = ""
    /** The season whose episode row is shown; abrirPlayer's index is within it. */
    private var seasonAtual: Int = -1
    /** The stream host from the backend's get_dns.php, read on the worker before the cards are built. */
    @Volatile
    private var dns: String = ""

    /** Written on the loader's worker thread and read on the next one. */
    @Volatile
    var lastEpisodesCache: List<EpisodeItem> = emptyList()
    val seasonsList = ArrayList<Int>()
    var lastSelectedSeasonBtn: View? = null
    var lastFocusWasSeason = false
    var buildingEpisodes = false
    var didInitialFocus = false
    var tmdbSerieBackdrop: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_series_details)
        prefs = getSharedPreferences("series_cache", MODE_PRIVATE)

        imgBackdrop = findViewById(R.id.imgBackdrop)
        imgSeriePoster = findViewById(R.id.imgSeriePoster)
        txtSerieOverview = findViewById(R.id.txtSerieOverview)
        ratingBar = findViewById(R.id.ratingBar)
        txtAudio = findViewById(R.id.txtAudio)
        loadingMeta = findViewById(R.id.loadingMeta)
        btnFavHeartSerie = findViewById(R.id.btnFavHeartSerie)
        seasonScroll = findViewById(R.id.seasonScroll)
        seasonContainer = findViewById(R.id.seasonContainer)
        episodesScroll = findViewById(R.id.episodesScroll)
        episodesContainer = findViewById(R.id.episodesContainer)

        serieName = intent.getStringExtra("serie") ?: intent.getStringExtra("title") ?: ""
        val poster = intent.getStringExtra("poster") ?: intent.getStringExtra("logo") ?: ""
        posterUrl = poster
        categoria = intent.getStringExtra("category") ?: ""
        seriesId = intent.getStringExtra("series_id") ?: intent.getStringExtra("tmdb_id") ?: ""
        if (poster.isNotBlank()) runLoadPoster(this, poster) else thread { PosterFallbackTask(this)() }

        btnFavHeartSerie.setImageResource(if (IPTVRepo(this).isFavorite("series", chaveFavorito())) R.drawable.ic_heart_on else R.drawable.ic_heart_off)
        btnFavHeartSerie.setOnClickListener(ClickListener(4, this))

        io.execute { SeasonsLoader(this)() }
        thread { TmdbDetailsBackdropTask(this, serieName)() }
    }

    /** The series' favourite row is keyed like its continue-watching row in SeriesActivity. */
    private fun chaveFavorito(): String = "SERIE:${serieName.trim()}|${categoria.trim()}"

    /**
     * Same key as SeriesPlayerActivity.serieKey: the trimmed name without accents, lowercased and
     * hashed.
     */
    private fun serieKey(): String {
        val norm = Normalizer.normalize(serieName.trim(), Normalizer.Form.NFD)
        val ascii = Pattern.compile("\\p{InCombiningDiacriticalMarks}+").matcher(norm).replaceAll("")
        return ascii.lowercase(Locale.ROOT).hashCode().toString()
    }

    fun keyLastUrl(): String = "series_last_url_" + serieKey()

    fun keyLastSeasonNum(): String = "series_last_seasonnum_" + serieKey()

    fun keyLastUrlPerSeason(season: Int): String = "series_last_url_s${season}_" + serieKey()

    /** The last season with a known number that the player saved for this series, or -1. */
    fun carregarUltimaSeasonCache(): Int = prefs.getInt("series_last_season_" + serieKey(), -1)

    /** Episodes are compared and sorted on the trimmed URL without its query string. */
    fun cleanUrl(url: String): String = url.trim().substringBefore('?')

    /**
     * Runs on the worker. The episodes of the catalogue's episodes table by name; without any,
     * those of the panel's series info (get_series_info by series id, else by the id the name
     * resolves to), kept in the series info cache, which answers when the panel doesn't.
     */
    fun resolveEpisodesPreferLocalThenApi(): List<EpisodeItem> {
        dns = buscarDns()
        val repo = IPTVRepo(this)
        val local = try { repo.listEpisodesAllBySerie(serieName) } catch (_: Exception) { emptyList() }
        if (local.isNotEmpty()) return local

        val id = seriesId.ifBlank { repo.getSeriesIdByName(serieName).orEmpty() }
        if (id.isBlank()) return emptyList()
        val iptv = getSharedPreferences("iptv", MODE_PRIVATE)
        val host = iptv.getString("host", "") ?: ""
        val user = iptv.getString("user", "") ?: ""
        val pass = iptv.getString("pass", "") ?: ""
        val json = try {
            val req = Request.Builder()
                .url("$host/player_api.php?username=$user&password=$pass&action=get_series_info&series_id=$id").build()
            val body = http.newCall(req).execute().use { it.body?.string().orEmpty() }
            JSONObject(body).getJSONObject("episodes")
            repo.saveSeriesInfoCache(id, body)
            body
        } catch (_: Exception) {
            repo.getSeriesInfoCache(id)
        }

        val out = ArrayList<EpisodeItem>()
        try {
            val episodes = JSONObject(json).getJSONObject("episodes")
            for (key in episodes.keys()) {
                val arr = episodes.getJSONArray(key)
                for (i in 0 until arr.length()) {
                    val ep = arr.getJSONObject(i)
                    val ext = ep.optString("container_extension", "").ifBlank { "mp4" }
                    val url = ep.optString("direct_source", "")
                        .ifBlank { "$host/series/$user/$pass/${ep.optString("id")}.$ext" }
                    val logo = ep.optJSONObject("info")?.optString("movie_image", "") ?: ""
                    out.add(EpisodeItem(ep.optInt("season", key.toIntOrNull() ?: 0), ep.optInt("episode_num", 0), url, logo, ep.optString("title", "")))
                }
            }
        } catch (_: Exception) {}
        return out
    }

    /** The dns of get_dns.php for this device's MAC, without its trailing '/'; "" when refused. */
    private fun buscarDns(): String {
        return try {
            val mac = UserDB(this).get()?.get("mac") ?: return ""
            val req = Request.Builder()
                .url(ApiSessionHelper.INSTANCE.getServerBase(this) + "/api/get_dns.php")
                .post(FormBody.Builder().add("mac", mac).build()).build()
            val obj = JSONObject(http.newCall(req).execute().use { it.body?.string().orEmpty() })
            if (!obj.optBoolean("ok", false)) "" else obj.optString("dns", "").trim().trimEnd('/')
        } catch (_: Exception) {
            ""
        }
    }

    /**
     * The card to focus: the season's last played episode (its own key, else the series' last
     * when it was in this season), else the first one not watched, else the first.
     */
    fun resolveFocusIndexBest(season: Int, list: List<EpisodeItem>): Int {
        val ultimos = listOf(
            prefs.getString(keyLastUrlPerSeason(season), "") ?: "",
            if (prefs.getInt(keyLastSeasonNum(), -1) == season) prefs.getString(keyLastUrl(), "") ?: "" else ""
        )
        for (ultimo in ultimos) {
            if (ultimo.isBlank()) continue
            val i = list.indexOfFirst { montarUrlFinal(it.url) == ultimo }
            if (i >= 0) return i
        }
        return maxOf(0, list.indexOfFirst { !isEpisodeWatched(it) })
    }

    /** The player's rewrite (SeriesPlayerActivity.montarUrlFinal): the dns, then the URL's path. */
    fun montarUrlFinal(url: String): String {
        val d = dns
        if (d.isBlank()) return url
        val path = Uri.parse(url).encodedPath ?: return url
        return d + path
    }

    fun limparNomeSerie(nome: String): String = Top10SeriesAdapter.limparNomeTmdb(nome)

    /**
     * index is in the season's row as EpisodesHorizontalLoader built it (same filter, duplicates
     * dropped, sorted by season, episode and URL); the player gets that row as its playlist.
     */
    fun abrirPlayer(index: Int) {
        val dedup = LinkedHashMap<String, EpisodeItem>()
        for (item in lastEpisodesCache) {
            if (seasonAtual > 0 && item.season != seasonAtual) continue
            val key = if (item.season > 0 && item.episode > 0) "${item.season}_${item.episode}" else "u_" + cleanUrl(item.url)
            dedup.putIfAbsent(key, item)
        }
        val list = dedup.values.sortedWith(
            CarregarEpisodiosThenByUrlComparator(AbrirPlayerThenByEpisodeComparator(AbrirPlayerSeasonComparator()), this)
        )
        val item = list.getOrNull(index) ?: return
        val i = Intent(this, SeriesPlayerActivity::class.java)
        i.putStringArrayListExtra("playlist", ArrayList(list.map { it.url }))
        i.putStringArrayListExtra("titles", ArrayList(list.map { it.title }))
        i.putExtra("index", index)
        i.putExtra("serie_name", serieName)
        i.putExtra("serie_cover", posterUrl)
        i.putExtra("season", item.season)
        i.putExtra("episode", item.episode)
        startActivity(i)
    }

    /** The player marks an episode done under its final URL. */
    fun isEpisodeWatched(item: EpisodeItem): Boolean =
        prefs.getBoolean("series_done_" + montarUrlFinal(item.url), false)

    /** Saved position over saved duration, 0 to 100; 0 while no duration is known. */
    fun getEpisodePercent(item: EpisodeItem): Int {
        val url = montarUrlFinal(item.url)
        val dur = prefs.getLong("series_dur_$url", 0L)
        if (dur <= 0L) return 0
        val pos = prefs.getLong("series_pos_$url", 0L)
        return (pos * 100L / dur).toInt().coerceIn(0, 100)
    }

    /**
     * Marks the chosen season's button and builds that season's episode row on the worker.
     */
    fun selecionarSeasonUI(season: Int, focus: Boolean) {
        for (i in 0 until seasonContainer.childCount) {
            seasonContainer.getChildAt(i).isSelected = seasonsList.getOrNull(i) == season
        }
        seasonAtual = season
        buildingEpisodes = true
        io.execute { EpisodesHorizontalLoader(this, season, focus).invoke() }
    }

    /** Posted so the new card has been laid out before its position is read. */
    fun smoothScrollEpisodesToChild(child: View) {
        episodesScroll.post(SeriesDetailsViewRunnable(this, 1, child))
    }

    /** Back from the player: the shown season's cards are built again with their new marks. */
    override fun onResume() {
        super.onResume()
        if (seasonAtual > 0) selecionarSeasonUI(seasonAtual, true)
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        io.shutdownNow()
        super.onDestroy()
    }

    companion object {

        /** The heart (ClickListener case 4): adds or removes the series from the favourites. */
        @JvmStatic
        fun onFavoriteClick(v: View, a: SeriesDetailsActivity) {
            val fav = IPTVRepo(a).toggleFavorite("series", a.serieName, a.posterUrl, a.chaveFavorito(), a.categoria)
            a.btnFavHeartSerie.setImageResource(if (fav) R.drawable.ic_heart_on else R.drawable.ic_heart_off)
        }

        /** Focus goes to the last season button, else the first one, else the favourite button. */
        @JvmStatic
        fun runInitialFocus(a: SeriesDetailsActivity) {
            if (a.didInitialFocus) return
            val target = a.lastSelectedSeasonBtn ?: a.seasonContainer.getChildAt(0) ?: a.btnFavHeartSerie
            target.requestFocus()
            a.didInitialFocus = true
        }

        @JvmStatic
        fun runLoadBackdrop(a: SeriesDetailsActivity, url: String) {
            Glide.with(a).load(url).apply(a.backdropOptions).into(a.imgBackdrop)
        }

        @JvmStatic
        fun runLoadPoster(a: SeriesDetailsActivity, url: String) {
            Glide.with(a).load(url).apply(a.posterOptions).into(a.imgSeriePoster)
        }

        /** Scrolls the season row so the view sits in its middle. */
        @JvmStatic
        fun runSmoothScrollSeason(v: View, a: SeriesDetailsActivity) {
            a.seasonScroll.smoothScrollTo(maxOf(0, v.left - (a.seasonScroll.width - v.width) / 2), 0)
        }

        /** Scrolls the episode row so the card sits in its middle. */
        @JvmStatic
        fun runSmoothScrollEpisodes(v: View, a: SeriesDetailsActivity) {
            a.episodesScroll.smoothScrollTo(maxOf(0, v.left - (a.episodesScroll.width - v.width) / 2), 0)
        }
    }
}
