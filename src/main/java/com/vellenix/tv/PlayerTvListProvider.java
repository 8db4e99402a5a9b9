package com.vellenix.tv;

import java.util.List;

/**
 * Passes the key and both flags unchanged to PlayerActivityTv.selectDecoders.
 */
public final class PlayerTvListProvider
  implements b0.r_2
{
  @Override
  public final List c(String key, boolean firstFlag, boolean secondFlag)
    throws b0.v_2
  {
    return PlayerActivityTv.selectDecoders(key, firstFlag, secondFlag);
  }
}
