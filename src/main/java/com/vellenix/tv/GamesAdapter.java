/*
 * Binds a list of football games to rows that show the competition, the two teams, the time and
 * date, and both team crests. Crests load through Glide with RequestOptions that a lazy
 * GlideOptsFactory delegate builds once per adapter. A row whose crest URL is blank hides that
 * image instead of loading it.
 */
package com.vellenix.tv;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.text.StringsKt;

public final class GamesAdapter extends RecyclerView.Adapter<GamesAdapter.GameViewHolder> {
    private final Context context;
    /**
     * Kotlin's lazy uses its synchronized mode by default, so the options are built on the first
     * getGlideOpts call and reused for every later bind of this adapter.
     */
    private final Lazy glideOptsDelegate;
    private final List<FootballGame> jogos;

    public static final class GameViewHolder extends RecyclerView.ViewHolder {
        private final ImageView imgTimeCasa;
        private final ImageView imgTimeFora;
        private final TextView txtCampeonato;
        private final TextView txtData;
        private final TextView txtHora;
        private final TextView txtTimes;

        public GameViewHolder(View view) {
            super(view);
            this.txtCampeonato = view.findViewById(R.id.txtCampeonato);
            this.txtTimes = view.findViewById(R.id.txtTimes);
            this.txtHora = view.findViewById(R.id.txtHora);
            this.txtData = view.findViewById(R.id.txtData);
            this.imgTimeCasa = view.findViewById(R.id.imgTimeCasa);
            this.imgTimeFora = view.findViewById(R.id.imgTimeFora);
        }

        public final ImageView getImgTimeCasa() {
            return this.imgTimeCasa;
        }

        public final ImageView getImgTimeFora() {
            return this.imgTimeFora;
        }

        public final TextView getTxtCampeonato() {
            return this.txtCampeonato;
        }

        public final TextView getTxtData() {
            return this.txtData;
        }

        public final TextView getTxtHora() {
            return this.txtHora;
        }

        public final TextView getTxtTimes() {
            return this.txtTimes;
        }
    }

    public GamesAdapter(Context context, List<FootballGame> list) {
        this.context = context;
        this.jogos = list;
        this.glideOptsDelegate = LazyKt.lazy(GlideOptsFactory.INSTANCE);
    }

    public static void onGameClick(View view) {
        onBindViewHolder$lambda$0(view);
    }

    private final RequestOptions getGlideOpts() {
        return (RequestOptions) this.glideOptsDelegate.getValue();
    }

    @Override
    public int getItemCount() {
        return this.jogos.size();
    }

    @Override
    public void onBindViewHolder(GameViewHolder gameViewHolder, int position) {
        FootballGame footballGame = this.jogos.get(position);
        gameViewHolder.getTxtCampeonato().setText(footballGame.getCampeonato());
        // Joins the two team names, so home "A" and away "B" appear as "A vs B".
        gameViewHolder.getTxtTimes().setText(footballGame.getTimeCasa() + " vs " + footballGame.getTimeFora());
        gameViewHolder.getTxtHora().setText(footballGame.getHoraJogo());
        gameViewHolder.getTxtData().setText(footballGame.getDataJogo());
        // A blank URL, meaning empty or only spaces, skips Glide. The image is cleared so a
        // recycled row does not keep the previous game's crest, and INVISIBLE rather than GONE
        // keeps its space so the row layout does not shift.
        if (!StringsKt.isBlank(footballGame.getImagemCasa())) {
            // Visibility is restored because a recycled holder may have been made invisible by an
            // earlier game that had no crest.
            gameViewHolder.getImgTimeCasa().setVisibility(View.VISIBLE);
            Glide.with(this.context).load(footballGame.getImagemCasa()).apply(getGlideOpts()).into(gameViewHolder.getImgTimeCasa());
        } else {
            gameViewHolder.getImgTimeCasa().setImageDrawable(null);
            gameViewHolder.getImgTimeCasa().setVisibility(View.INVISIBLE);
        }
        // The away crest follows the same rule independently, so one side can show while the other
        // is hidden.
        if (!StringsKt.isBlank(footballGame.getImagemFora())) {
            gameViewHolder.getImgTimeFora().setVisibility(View.VISIBLE);
            Glide.with(this.context).load(footballGame.getImagemFora()).apply(getGlideOpts()).into(gameViewHolder.getImgTimeFora());
        } else {
            gameViewHolder.getImgTimeFora().setImageDrawable(null);
            gameViewHolder.getImgTimeFora().setVisibility(View.INVISIBLE);
        }
        // A new listener is set on each bind, replacing any listener left on the recycled row.
        gameViewHolder.itemView.setOnClickListener(new ClickDispatchListener(0));
    }

    @Override
    public GameViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View inflate = LayoutInflater.from(this.context).inflate(R.layout.item_game, viewGroup, false);
        return new GameViewHolder(inflate);
    }

    // Game items have no click action.
    private static final void onBindViewHolder$lambda$0(View view) {
    }
}
