/*
 * Binds a mixed list of movie and live items to rows that show a title and a Glide-loaded logo.
 * getView reuses a recycled row when one is offered and otherwise inflates item_kids_content.
 * setItems swaps in a new list and tells observers, so the attached view redraws from the new
 * data.
 */
package com.vellenix.tv

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners

class KidsContentAdapter(
        private val act: Activity,
        items: List<Item>) : BaseAdapter() {

    private var items: List<Item> = items

    /**
     * Lets one adapter list hold both content kinds while getView picks the binding per kind.
     */
    sealed class Item {
        data class Movie(val item: MovieItem) : Item()
        data class Live(val item: LiveItem) : Item()

        /**
         * Gives an identity prefixed by kind, so a movie and a live item with the same url still
         * differ: "m:" + url versus "l:" + url.
         */
        fun key(): String {
            return when (this) {
                is Movie ->
                    "m:" + item.url
                is Live ->
                    "l:" + item.url
            }
        }
    }

    override fun getCount(): Int = items.size

    /**
     * An out-of-range position returns null instead of throwing.
     */
    override fun getItem(position: Int): Item? = items.getOrNull(position)

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(
            position: Int, convertView: View?, parent: ViewGroup): View {
        val v =
            convertView
                ?: LayoutInflater.from(act).inflate(
                    R.layout.item_kids_content, parent, false)
        val thumb =
            v.findViewById<ImageView>(
                R.id.imgKidsThumb)
        val title =
            v.findViewById<TextView>(
                R.id.txtKidsTitle)

        val item = items[position]
        when (item) {
            is Item.Movie -> {
                title.text = item.item.nome
                Glide
                    .with(act)
                    .load(item.item.logo)
                    .transform(
                        RoundedCorners(18))
                    .into(thumb)
            }
            is Item.Live -> {
                title.text = item.item.nome
                // Unlike movies, live logos also get fitCenter, so the whole logo stays visible.
                Glide
                    .with(act)
                    .load(item.item.logo)
                    .transform(
                        RoundedCorners(18))
                    .fitCenter()
                    .into(thumb)
            }
        }

        return v
    }

    fun setItems(newItems: List<Item>) {
        // Copies the incoming list, so later changes to the caller's list don't reach the adapter
        // until the next setItems.
        items = newItems.toList()
        notifyDataSetChanged()
    }
}
