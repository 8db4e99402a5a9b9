/*
 * Forwards list item clicks on the TV player to a channel handler or a category handler, passing
 * view, position and id unchanged.
 */
package com.vellenix.tv;

import android.view.View;
import android.widget.AdapterView;

public final class PlayerTvItemClickListener implements AdapterView.OnItemClickListener {
    public final int selector;
    public final PlayerActivityTv tv;

    public    PlayerTvItemClickListener(int selector, PlayerActivityTv playerActivityTv) {
      this.selector = selector;
        this.tv = playerActivityTv;
    }

    @Override // android.widget.AdapterView.OnItemClickListener
    public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
        // Only selector 0 reaches the channel handler. Any nonzero value goes to
        // onCategoryItemClick.
        if (this.selector != 0) {
            PlayerActivityTv.onCategoryItemClick(this.tv, adapterView, view, position, id);
        } else {
            PlayerActivityTv.onChannelItemClick(this.tv, adapterView, view, position, id);
        }
    }
}
