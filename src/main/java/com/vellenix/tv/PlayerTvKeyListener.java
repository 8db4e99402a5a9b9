/*
 * Sends key events from TV player views to one of seven PlayerActivityTv handlers by selector. It
 * returns the handler's boolean, which tells Android whether the key was consumed or should keep
 * dispatching.
 */
package com.vellenix.tv;

import android.view.KeyEvent;
import android.view.View;

public final class PlayerTvKeyListener
  implements View.OnKeyListener
{
  public final int selector;
  public final PlayerActivityTv tv;
  
  public PlayerTvKeyListener(int selector, PlayerActivityTv playerActivityTv)
  {
    this.selector = selector;
    this.tv = playerActivityTv;
  }
  
  public final boolean onKey(View view, int keyCode, KeyEvent event)
  {
    boolean handled;
    switch (this.selector) {
    case 0: 
      handled = PlayerActivityTv.onRootKey(this.tv, view, keyCode, event);
      break;
    case 1: 
      handled = PlayerActivityTv.onChannelListKey(this.tv, view, keyCode, event);
      break;
    case 2: 
      handled = PlayerActivityTv.onCategoryListKey(this.tv, view, keyCode, event);
      break;
    case 3: 
      handled = PlayerActivityTv.onSeekBarKey(this.tv, view, keyCode, event);
      break;
    case 4: 
      handled = PlayerActivityTv.onControlsKey(this.tv, view, keyCode, event);
      break;
    case 5: 
      handled = PlayerActivityTv.onSideBrowserKey(this.tv, view, keyCode, event);
      break;
    // Selectors 6 and above, and negative ones, reach onSearchKey. A new key handler needs its own
    // case before default.
    default:
      handled = PlayerActivityTv.onSearchKey(this.tv, view, keyCode, event);
    }
    return handled;
  }
}
