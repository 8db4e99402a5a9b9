/*
 * Lets Media3 get its decoder list from PlayerActivityTv, so the TV player's codec choice comes
 * from that one static method.
 */
package com.vellenix.tv;

import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import java.util.List;

/**
 * Passes the MIME type and both flags unchanged to PlayerActivityTv.selectDecoders.
 */
public final class PlayerTvCodecSelector
  implements MediaCodecSelector
{
  @Override
  public final List getDecoderInfos(String mimeType, boolean requiresSecureDecoder, boolean requiresTunnelingDecoder)
    throws MediaCodecUtil.DecoderQueryException
  {
    // Any DecoderQueryException thrown by selectDecoders reaches the caller unchanged.
    return PlayerActivityTv.selectDecoders(mimeType, requiresSecureDecoder, requiresTunnelingDecoder);
  }
}
