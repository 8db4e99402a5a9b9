package com.vellenix.tv;

import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import java.util.List;

/**
 * Passes the key and both flags unchanged to PlayerActivityTv.selectDecoders.
 */
public final class PlayerTvListProvider
  implements MediaCodecSelector
{
  @Override
  public final List getDecoderInfos(String key, boolean firstFlag, boolean secondFlag)
    throws MediaCodecUtil.DecoderQueryException
  {
    return PlayerActivityTv.selectDecoders(key, firstFlag, secondFlag);
  }
}
