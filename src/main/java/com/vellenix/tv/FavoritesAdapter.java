/*
 * Shows a mixed list of favorite movies, series and live channels as poster tiles and starts the
 * matching screen when a tile is clicked. onCreateViewHolder inflates a poster layout into a
 * Holder. onBindViewHolder picks the item's type with instanceof, loads its logo through Glide and
 * attaches a MultiClickListener that carries the adapter, a kind number and the item. The three
 * public static on…ItemClick methods forward to the per-type handlers at the bottom, and each
 * handler builds an Intent from the item and starts an activity from the adapter's context.
 */
package com.vellenix.tv;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.List;

import kotlin.text.StringsKt;

public final class FavoritesAdapter extends RecyclerView.Adapter<FavoritesAdapter.Holder> {
    private final Context ctx;
    /**
     * Typed as Object because one list holds MovieItem, SeriesItem and LiveItem entries side by
     * side.
     */
    private final List<Object> lista;

    public static final class Holder extends RecyclerView.ViewHolder {
        private final ImageView img;
        private final View view;

        public Holder(View view2) {
            super(view2);
            this.view = view2;
            View findViewById = view2.findViewById(R.id.imgPoster);
            // The cast requires imgPoster in the inflated layout to be an ImageView; any other
            // view type there throws ClassCastException when the holder is created.
            this.img = (ImageView) findViewById;
        }

        public final ImageView getImg() {
            return this.img;
        }

        public final View getView() {
            return this.view;
        }
    }

    public FavoritesAdapter(Context context, List<? extends Object> list) {
        this.ctx = context;
        // The unchecked cast keeps the caller's own list rather than a copy, so later changes to
        // that list show up here, but RecyclerView redraws only after a notify call.
        this.lista = (List<Object>) list;
    }

    public static void onLiveItemClick(FavoritesAdapter adapter, LiveItem item, View view) {
        onBindViewHolder$lambda$2(adapter, item, view);
    }

    public static void onSeriesItemClick(FavoritesAdapter adapter, SeriesItem item, View view) {
        onBindViewHolder$lambda$1(adapter, item, view);
    }

    public static void onMovieItemClick(FavoritesAdapter adapter, MovieItem item, View view) {
        onBindViewHolder$lambda$0(adapter, item, view);
    }

    @Override
    public int getItemCount() {
        return this.lista.size();
    }

    @Override
    public void onBindViewHolder(Holder holder, int i) {
        Object obj = this.lista.get(i);
        if (obj instanceof MovieItem) {
            Glide.with(this.ctx).load(((MovieItem) obj).getLogo()).into(holder.getImg());
            // Movie, series and live items get kind numbers 3, 4 and 5 together with the item
            // itself, and a fresh listener is set on every bind, so a recycled holder acts on its
            // current item.
            holder.getView().setOnClickListener(new MultiClickListener(this, 3, (MovieItem) obj));
        } else if (obj instanceof SeriesItem) {
            Glide.with(this.ctx).load(((SeriesItem) obj).getLogo()).into(holder.getImg());
            holder.getView().setOnClickListener(new MultiClickListener(this, 4, (SeriesItem) obj));
        } else if (obj instanceof LiveItem) {
            Glide.with(this.ctx).load(((LiveItem) obj).getLogo()).into(holder.getImg());
            holder.getView().setOnClickListener(new MultiClickListener(this, 5, (LiveItem) obj));
        }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is passed
        // only so the layout params are resolved against it.
        View inflate = LayoutInflater.from(this.ctx).inflate(R.layout.item_poster, viewGroup, false);
        return new Holder(inflate);
    }

    private static final void onBindViewHolder$lambda$0(FavoritesAdapter favoritesAdapter, MovieItem movieItem, View view) {
        // Looks the movie up again to get a playable URL; nothing happens without one.
        MovieItem movieByNameLike = new IPTVRepo(favoritesAdapter.ctx).getMovieByNameLike(movieItem.getNome());
        if (movieByNameLike == null) {
            return;
        }
        if (StringsKt.isBlank(movieByNameLike.getUrl())) {
            return;
        }
        // The extras come from the looked-up copy, not from the favorite entry, and "cover"
        // receives the same logo value as "logo".
        Intent intent = new Intent(favoritesAdapter.ctx, PlayerActivity.class);
        intent.putExtra("url", movieByNameLike.getUrl());
        intent.putExtra("title", movieByNameLike.getNome());
        intent.putExtra("logo", movieByNameLike.getLogo());
        intent.putExtra("cover", movieByNameLike.getLogo());
        // FLAG_ACTIVITY_NEW_TASK is required when ctx is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        favoritesAdapter.ctx.startActivity(intent);
    }

    private static final void onBindViewHolder$lambda$1(FavoritesAdapter favoritesAdapter, SeriesItem seriesItem, View view) {
        // Series are not looked up again: the stored name, the logo as "poster" and the category
        // go straight to the details screen.
        Intent intent = new Intent(favoritesAdapter.ctx, SeriesDetailsActivity.class);
        intent.putExtra("serie", seriesItem.getNome());
        intent.putExtra("poster", seriesItem.getLogo());
        intent.putExtra("category", seriesItem.getCategory());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        favoritesAdapter.ctx.startActivity(intent);
    }

    private static final void onBindViewHolder$lambda$2(FavoritesAdapter favoritesAdapter, LiveItem liveItem, View view) {
        // Only the channel name is passed, under "play_channel", with no URL or logo.
        Intent intent = new Intent(favoritesAdapter.ctx, LiveActivity.class);
        intent.putExtra("play_channel", liveItem.getNome());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        favoritesAdapter.ctx.startActivity(intent);
    }
}
