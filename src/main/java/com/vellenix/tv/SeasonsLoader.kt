/*
 * Loads the episode list, works out the distinct seasons and builds one focusable button per
 * season in seasonContainer. buildSeasons stores the episodes in activity.lastEpisodesCache, the
 * list that EpisodesHorizontalLoader filters, and posts populateSeasons to activity.handler.
 * populateSeasons picks an initial season and passes it to selecionarSeasonUI. The button handlers
 * record the chosen button in lastSelectedSeasonBtn and set lastFocusWasSeason.
 */
package com.vellenix.tv

import android.graphics.Color
import android.view.KeyEvent
import android.view.View
import android.widget.Button

internal class SeasonsLoader(
    private val activity: SeriesDetailsActivity
) : Function0<Unit> {

    override fun invoke() {
        buildSeasons()
    }

    fun buildSeasons() {
        val episodes: List<EpisodeItem> = activity.resolveEpisodesPreferLocalThenApi()

        // Overwrites the shared cache before populateSeasons is posted.
        activity.lastEpisodesCache = episodes

        // Each positive season is kept once and then sorted ascending: seasons 2, 1, 2, 0 give [1,
        // 2]; a list with no positive seasons gives no buttons.
        val seasonSet = LinkedHashSet<Int>()
        for (item in episodes) {
            if (item.season > 0) {
                seasonSet.add(item.season)
            }
        }

        val seasons = seasonSet
            .toList()
            .sorted()

        activity.handler.post { populateSeasons(activity, seasons) }
    }

    companion object {

        fun onSeasonFocusChange(activity: SeriesDetailsActivity, v: View, hasFocus: Boolean) {
            if (hasFocus) {
                activity.lastFocusWasSeason = true
                activity.lastSelectedSeasonBtn = v
            }
        }

        /**
         * Click and center or enter both record this button as the last selected season and select
         * season s; onSeasonKey consumes only ACTION_DOWN of those keys.
         */
        fun onSeasonClick(activity: SeriesDetailsActivity, btn: Button, s: Int, v: View) {
            activity.lastFocusWasSeason = true
            activity.lastSelectedSeasonBtn = btn
            activity.selecionarSeasonUI(s, true)
        }

        fun onSeasonKey(
            activity: SeriesDetailsActivity,
            btn: Button,
            s: Int,
            v: View,
            keyCode: Int,
            e: KeyEvent
        ): Boolean {
            if (e.action != KeyEvent.ACTION_DOWN) return false
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                activity.lastFocusWasSeason = true
                activity.lastSelectedSeasonBtn = btn
                activity.selecionarSeasonUI(s, true)
                return true
            }
            return false
        }

        fun populateSeasons(activity: SeriesDetailsActivity, seasons: List<Int>) {
            // The list and the container are both cleared first, so a repeat call replaces the
            // buttons instead of appending to them.
            activity.seasonsList.clear()
            activity.seasonContainer.removeAllViews()

            activity.seasonsList.addAll(seasons)

            for (season in activity.seasonsList) {
                val btn = Button(activity).apply {
                    // The label is T plus the season padded to two digits, so season 3 gives T03.
                    text = "T" + season.toString().padStart(2, '0')
                    background = activity.getDrawable(R.drawable.season_selector)
                    isAllCaps = false
                    setTextColor(Color.WHITE)
                    setPadding(22, 8, 22, 8)
                    textSize = 12f
                    isFocusable = true
                    isFocusableInTouchMode = true
                    setOnFocusChangeListener { v, hasFocus -> onSeasonFocusChange(activity, v, hasFocus) }
                    setOnClickListener { v -> onSeasonClick(activity, this, season, v) }
                    setOnKeyListener { v, keyCode, e -> onSeasonKey(activity, this, season, v, keyCode, e) }
                }

                activity.seasonContainer.addView(btn)
            }

            // The order of preference is the saved last season number, then
            // carregarUltimaSeasonCache, each used only if positive and present in seasonsList;
            // otherwise the first season, or -1 when there are none.
            val seasonToSelect: Int = run {
                val last = activity.prefs.getInt(activity.keyLastSeasonNum(), -1)
                if (last > 0 && last in activity.seasonsList) return@run last

                val cached = activity.carregarUltimaSeasonCache()
                if (cached > 0 && cached in activity.seasonsList) return@run cached

                activity.seasonsList.firstOrNull() ?: -1
            }

            // With no seasons, focus goes to btnFavHeartSerie; didInitialFocus is set in both
            // branches.
            if (seasonToSelect > 0) {
                activity.selecionarSeasonUI(seasonToSelect, true)
                activity.didInitialFocus = true
            } else {
                activity.btnFavHeartSerie.requestFocus()
                activity.didInitialFocus = true
            }
        }
    }
}
