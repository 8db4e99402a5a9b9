/*
 * Builds the horizontal row of episode cards for one season of SeriesDetailsActivity.
 * buildEpisodes reads activity.lastEpisodesCache, filters it by season, drops duplicates, sorts it
 * and picks a focus index. It then posts populateEpisodes to activity.handler, so the views are
 * created in that posted task and not by the caller. populateEpisodes replaces every child of
 * episodesContainer with one card per episode, and it marks watched or resumable episodes using
 * the activity's watched state, saved progress and preferences. Card listeners send focus, click
 * and key events back into the activity, and buildingEpisodes is cleared once building finishes or
 * fails.
 */
package com.vellenix.tv

import android.graphics.Color
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.bumptech.glide.Glide

/**
 * Works as a plain function object: invoking it runs buildEpisodes for the given season, and a
 * season of 0 or below means no season filter.
 */
internal class EpisodesHorizontalLoader(
    private val activity: SeriesDetailsActivity,
    private val season: Int,
    private val requestFocusAfterBuild: Boolean
) : Function0<Unit> {

    override fun invoke() {
        buildEpisodes()
    }

    fun buildEpisodes() {
        val base: List<EpisodeItem> = activity.lastEpisodesCache

        // With a positive season only exact matches are kept, so episodes without a season drop
        // out; with 0 or below every cached episode is kept.
        val filtered: List<EpisodeItem> =
            if (season > 0) {
                base.filter { it.season == season }
            } else {
                base
            }

        val dedup = LinkedHashMap<String, EpisodeItem>(512)

        // Episodes with a valid season/episode pair are keyed by it, the rest by their cleaned URL
        for (item in filtered) {
            // The first occurrence wins: two entries for season 1 episode 2 both map to key 1_2,
            // and the later one is dropped even if its URL differs.
            if (item.season > 0 && item.episode > 0) {
                val key = "${item.season}_${item.episode}"
                if (!dedup.containsKey(key)) {
                    dedup[key] = item
                }
                continue
            }
            // Items without a positive season and episode fall back to a URL key, so raw URLs that
            // clean to the same value collapse into one card.
            val key = "u_" + activity.cleanUrl(item.url)
            if (!dedup.containsKey(key)) {
                dedup[key] = item
            }
        }

        // The order is season, then episode, then cleaned URL, so when unfiltered, season-0 items
        // come before season 1, and items with equal numbers still get a fixed order.
        val list = dedup.values
            .toList()
            .sortedWith(
                compareBy<EpisodeItem> { it.season }
                    .thenBy { it.episode }
                    .thenBy { activity.cleanUrl(it.url) }
            )

        // The index is clamped to the list bounds; for an empty list lastIndex is -1, so the range
        // becomes 0..0 and the index is 0, and populateEpisodes guards that case with its
        // childCount check.
        val focusIdx = activity.resolveFocusIndexBest(season, list).coerceIn(0, maxOf(0, list.lastIndex))

        // The list and focusIdx are captured as computed here; the views are built later in the
        // task posted to activity.handler.
        activity.handler.post { populateEpisodes(activity, list, focusIdx, requestFocusAfterBuild, season) }
    }

    companion object {

        /**
         * Cards are added in list order, so a child's index in episodesContainer equals its list
         * index, and focusIndex points straight at a card.
         */
        fun populateEpisodes(
            activity: SeriesDetailsActivity,
            list: List<EpisodeItem>,
            focusIndex: Int,
            requestFocus: Boolean,
            season: Int
        ) {
            try {
                activity.episodesContainer.removeAllViews()

                list.forEachIndexed { index, item ->
                    val card = FrameLayout(activity)
                    val cardParams = LinearLayout.LayoutParams(210, ViewGroup.LayoutParams.WRAP_CONTENT)
                    cardParams.marginEnd = 12
                    card.layoutParams = cardParams
                    card.isFocusable = true
                    card.isFocusableInTouchMode = true
                    card.background = null
                    card.clipToOutline = false

                    val content = LinearLayout(activity)
                    content.orientation = LinearLayout.VERTICAL
                    content.layoutParams = FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    content.setPadding(10, 8, 10, 10)
                    content.background = activity.getDrawable(R.drawable.btn_premium_soft_dark)

                    val cover = ImageView(activity)
                    val coverParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 96)
                    coverParams.topMargin = 2
                    coverParams.bottomMargin = 2
                    cover.layoutParams = coverParams
                    cover.scaleType = ImageView.ScaleType.FIT_CENTER
                    cover.adjustViewBounds = true

                    val title = TextView(activity)
                    val titleParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    titleParams.topMargin = 6
                    title.layoutParams = titleParams
                    title.setTextColor(Color.WHITE)
                    title.textSize = 11.5f
                    title.maxLines = 1
                    title.ellipsize = TextUtils.TruncateAt.END
                    // The label pads the episode number to two digits: episode 7 gives E07, and
                    // episode 123 stays E123.
                    title.text = "E" + item.episode.toString().padStart(2, '0')

                    val watched = activity.isEpisodeWatched(item)

                    val watchedBadge = TextView(activity)
                    val watchedParams = FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    watchedParams.leftMargin = 10
                    watchedParams.topMargin = 8
                    watchedBadge.layoutParams = watchedParams
                    watchedBadge.setPadding(10, 4, 10, 4)
                    watchedBadge.textSize = 10f
                    watchedBadge.setTextColor(Color.WHITE)
                    watchedBadge.setBackgroundColor(Color.parseColor("#CC00C853"))
                    watchedBadge.text = "ASSISTIDO"
                    watchedBadge.visibility = if (watched) View.VISIBLE else View.GONE

                    // Resume detection compares the URL built by montarUrlFinal from item.url with
                    // the last URL saved for this season and with the global last URL; the global
                    // one counts only when the stored last season equals this season.
                    val lastUrlSeason = activity.prefs.getString(activity.keyLastUrlPerSeason(season), "") ?: ""
                    val lastUrl = activity.prefs.getString(activity.keyLastUrl(), "") ?: ""
                    val lastSeason = activity.prefs.getInt(activity.keyLastSeasonNum(), -1)
                    val url = activity.montarUrlFinal(item.url)

                    // Unwatched episode that was the last one played in this season
                    val resume = !watched && (url == lastUrlSeason || (url == lastUrl && lastSeason == season))

                    // Both badges sit at the same offset, but at most one is attached below, and
                    // resume already excludes watched episodes.
                    val resumeBadge = TextView(activity)
                    val resumeParams = FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    resumeParams.leftMargin = 10
                    resumeParams.topMargin = 8
                    resumeBadge.layoutParams = resumeParams
                    resumeBadge.setPadding(10, 4, 10, 4)
                    resumeBadge.textSize = 10f
                    resumeBadge.setTextColor(Color.WHITE)
                    resumeBadge.setBackgroundColor(Color.parseColor("#CCFF2B2B"))
                    resumeBadge.text = "CONTINUAR"
                    resumeBadge.visibility = if (resume) View.VISIBLE else View.GONE

                    val action = TextView(activity)
                    val actionParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    actionParams.topMargin = 2
                    action.layoutParams = actionParams
                    action.setTextColor(0xB3FFFFFF.toInt())
                    action.textSize = 10.5f
                    action.maxLines = 1
                    action.ellipsize = TextUtils.TruncateAt.END
                    action.text = if (resume) "Continuar" else "Assistir"

                    val bar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal)
                    val barParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 6)
                    barParams.topMargin = 8
                    bar.layoutParams = barParams
                    bar.max = 100
                    bar.progressDrawable = bar.resources.getDrawable(R.drawable.ep_progress_red, activity.theme)
                    bar.progress = 0
                    bar.visibility = View.GONE

                    // A failed cover load is ignored, so the card is still added without an image.
                    try {
                        Glide.with(activity).load(R.drawable.capa_ep).apply(activity.epCoverOptions).into(cover)
                    } catch (e: Exception) {}

                    // If the episode is watched or at 100 or more, the bar is shown full. If it is
                    // unwatched at 1..99, the bar shows that value, so 45 fills 45 of 100. At 0 or
                    // below the bar is hidden.
                    val percent = activity.getEpisodePercent(item)
                    if (!watched && percent < 100) {
                        if (percent in 1..99) {
                            bar.visibility = View.VISIBLE
                            bar.progress = percent
                        } else {
                            bar.visibility = View.GONE
                            bar.progress = 0
                        }
                    } else {
                        bar.visibility = View.VISIBLE
                        bar.progress = 100
                    }

                    // Each listener captures index, the card's position in the sorted,
                    // deduplicated list, and that is the value abrirPlayer receives rather than a
                    // position in lastEpisodesCache.
                    card.setOnFocusChangeListener { v, hasFocus -> onEpisodeFocusChange(activity, v, hasFocus) }
                    card.setOnClickListener { v -> onEpisodeClick(activity, index, v) }
                    card.setOnKeyListener { v, keyCode, e -> onEpisodeKey(activity, index, v, keyCode, e) }

                    content.addView(cover)
                    content.addView(title)
                    content.addView(action)
                    content.addView(bar)
                    card.addView(content)

                    if (watched) {
                        card.addView(watchedBadge)
                    } else if (resume) {
                        card.addView(resumeBadge)
                    }

                    activity.episodesContainer.addView(card)
                }

                // When cards exist, focus moves to the chosen card and the row scrolls to it, but
                // only if requested; with no cards, focus goes to the last selected season button
                // if there is one.
                if (activity.episodesContainer.childCount > 0) {
                    val child = activity.episodesContainer.getChildAt(focusIndex)
                    if (requestFocus) {
                        child?.requestFocus()
                        if (child != null) {
                            activity.smoothScrollEpisodesToChild(child)
                        }
                    }
                } else {
                    activity.lastSelectedSeasonBtn?.requestFocus()
                }
            } catch (e: Exception) {
                // Any exception while building leaves the row with the cards added so far and
                // sends focus to the last season button.
                activity.lastSelectedSeasonBtn?.requestFocus()
            } finally {
                // Cleared in finally, so the flag is reset whether building completed or threw.
                activity.buildingEpisodes = false
            }
        }

        /**
         * Clears lastFocusWasSeason, which the season handlers set to true. A focused card gets
         * the border drawable with padding 3, a card losing focus goes back to no background and
         * padding 0, and any exception is swallowed.
         */
        fun onEpisodeFocusChange(activity: SeriesDetailsActivity, v: View, hasFocus: Boolean) {
            try {
                if (hasFocus) {
                    activity.lastFocusWasSeason = false
                    v.background = activity.getDrawable(R.drawable.ep_focus_border_red_round)
                    v.setPadding(3, 3, 3, 3)
                } else {
                    v.background = null
                    v.setPadding(0, 0, 0, 0)
                }
            } catch (e: Exception) {}
        }

        /**
         * This is the same action as the center or enter path in onEpisodeKey.
         */
        fun onEpisodeClick(activity: SeriesDetailsActivity, i: Int, v: View) {
            activity.abrirPlayer(i)
        }

        /**
         * Only ACTION_DOWN of DPAD_CENTER or ENTER is consumed and calls abrirPlayer(i); any other
         * key or action returns false, so default navigation goes ahead.
         */
        fun onEpisodeKey(activity: SeriesDetailsActivity, i: Int, v: View, keyCode: Int, e: KeyEvent): Boolean {
            if (e.action != KeyEvent.ACTION_DOWN) return false
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                activity.abrirPlayer(i)
                return true
            }
            return false
        }
    }
}
