/*
 * Relays focus changes from views on the series details screen to one of two handlers, chosen by
 * the integer given at construction, and passes the activity, view and focus flag through
 * unchanged.
 */
package com.vellenix.tv;

import android.view.View;

public final class FocusDispatchListener implements View.OnFocusChangeListener {
   /**
    * Fixed at construction: 0 picks the episode handler, and any other value picks the season
    * handler.
    */
   public final int $id;
   public final SeriesDetailsActivity activity;

   public FocusDispatchListener(SeriesDetailsActivity activity, int id) {
      this.$id = id;
      this.activity = activity;
   }

   // Encaminha a mudança de foco para episódios (id 0) ou temporadas.
   @Override
   public final void onFocusChange(View view, boolean hasFocus) {
      switch ($id) {
         case 0:
            EpisodesHorizontalLoader.Companion.onEpisodeFocusChange(activity, view, hasFocus);
            break;
         default:
            SeasonsLoader.Companion.onSeasonFocusChange(activity, view, hasFocus);
            break;
      }
   }
}
