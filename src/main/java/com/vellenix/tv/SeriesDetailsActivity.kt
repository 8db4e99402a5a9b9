package com.vellenix.tv

import android.app.Activity
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import okhttp3.OkHttpClient
import java.text.Normalizer
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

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
    lateinit var btnFavHeartSerie: View
    lateinit var seasonScroll: HorizontalScrollView
    lateinit var seasonContainer: LinearLayout
    lateinit var episodesScroll: HorizontalScrollView
    lateinit var episodesContainer: LinearLayout

    var serieName: String = ""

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
        if (poster.isNotBlank()) runLoadPoster(this, poster)
    }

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

    fun resolveEpisodesPreferLocalThenApi(): List<EpisodeItem> {
        TODO()
    }

    fun resolveFocusIndexBest(season: Int, list: List<EpisodeItem>): Int {
        TODO()
    }

    fun montarUrlFinal(url: String): String {
        TODO()
    }

    fun limparNomeSerie(nome: String): String {
        TODO()
    }

    fun abrirPlayer(index: Int) {
        TODO()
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
        buildingEpisodes = true
        io.execute { EpisodesHorizontalLoader(this, season, focus).invoke() }
    }

    /** Posted so the new card has been laid out before its position is read. */
    fun smoothScrollEpisodesToChild(child: View) {
        episodesScroll.post(SeriesDetailsViewRunnable(this, 1, child))
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        io.shutdownNow()
        super.onDestroy()
    }

    companion object {

        @JvmStatic
        fun onButtonClick(v: View, a: SeriesDetailsActivity) {
            TODO()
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
