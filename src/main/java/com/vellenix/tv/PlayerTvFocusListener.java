/*
 * Forwards focus changes to PlayerActivityTv. Selector 0 goes to the side-browser handler, and
 * every other value goes to applyFocusRedBorder.
 */
package com.vellenix.tv;

import android.view.View;

public final class PlayerTvFocusListener
  implements View.OnFocusChangeListener
{
  public final int selector;
  public final PlayerActivityTv tv;
  
  public PlayerTvFocusListener(int selector, PlayerActivityTv playerActivityTv)
  {
    this.selector = selector;
    this.tv = playerActivityTv;
  }
  
  public final void onFocusChange(View view, boolean hasFocus)
  {
    switch (this.selector) {
    case 0: 
      PlayerActivityTv.onSideBrowserFocusChange(this.tv, view, hasFocus);
      break;
    default: 
      PlayerActivityTv.applyFocusRedBorder(this.tv, view, hasFocus);
    }
  }
}
