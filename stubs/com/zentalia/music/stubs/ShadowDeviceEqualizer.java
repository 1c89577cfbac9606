package com.zentalia.music.stubs;

import android.media.audiofx.Equalizer;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;

/**
 * Device stand-in: the equalizer of a device with five bands and a level range of -1500..1500
 * millibel. Robolectric's own knows only the band count; the levels set on it are kept by
 * ShadowAudioEffect.
 */
@Implements(Equalizer.class)
public class ShadowDeviceEqualizer extends ShadowEqualizer
{
  /** Centre frequencies in milliHertz, as getCenterFreq gives them. */
  static final int[] CENTERFREQ = { 60000, 230000, 910000, 3600000, 14000000 };

  @Override
  protected Optional<ByteBuffer> getDefaultParameter( ByteBuffer param )
  {
    param.order( ByteOrder.nativeOrder() );
    int kind = param.getInt( 0 );
    if ( kind == Equalizer.PARAM_LEVEL_RANGE )
      return Optional.of( ByteBuffer.allocate( 4 ).order( ByteOrder.nativeOrder() ).putShort( 0, (short) -1500 ).putShort( 2, (short) 1500 ));
    if ( kind == Equalizer.PARAM_BAND_LEVEL )
      return Optional.of( ByteBuffer.allocate( 2 ));
    if ( kind == Equalizer.PARAM_CENTER_FREQ )
      return Optional.of( ByteBuffer.allocate( 4 ).order( ByteOrder.nativeOrder() ).putInt( 0, CENTERFREQ[ param.getInt( 4 ) ] ));
    return super.getDefaultParameter( param );
  }
}
