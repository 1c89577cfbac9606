/*
 * Checks the music service end to end: each test sends M commands through the page interface and
 * lets Device start or destroy ForegroundService as Android would. It then reads the result from
 * the service's static player, wake lock and equalizer, from Device.service, and from the last
 * androidserviceresponse call on the page. Time is virtual and moves only in pass. Each track's
 * length comes from its byte count through ShadowDeviceMediaPlayer, so every position in the
 * replies can be worked out exactly.
 */
package com.zentalia.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.zentalia.music.stubs.Device;

import org.junit.Before;
import org.junit.Test;

import java.time.Duration;

public class ForegroundServiceTest extends PageTest
{
  /**
   * These are a 160000-byte and a 32000-byte track; at the stub's 16 bytes a millisecond they last
   * 10000 ms and 2000 ms, the durations the replies report.
   */
  String ten, two;
  AudioManager audiomanager;

  @Before
  public void makeTracks() throws Exception
  {
    ten = write( "Rock/ten.mp3", new byte[ 160000 ] );
    two = write( "Rock/two.mp3", new byte[ 32000 ] );
    audiomanager = (AudioManager) activity.getSystemService( Context.AUDIO_SERVICE );
  }

  /**
   * The e field carries the tone (with e0 a later ME leaves the bands at 0) and the h field comes
   * back in the MQ reply. Each backtick-separated entry is index|path|start ms|0, and its index
   * and start reappear in the playing reply.
   */
  void play( String list ) throws Exception
  {
    call( "MPe0`hRock`" + list );
  }

  /**
   * Advances the main looper's clock so timed player events fall due, then lets Device run the
   * intents they queued and destroy a service that stopped itself.
   */
  void pass( int ms )
  {
    shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( ms ));
    Device.run();
  }

  @Test
  public void playStartsTheForegroundServiceAndPlaysFromThePosition() throws Exception
  {
    play( "0|" + ten + "|2000|0" );
    assertEquals( 3001, shadowOf( Device.service.get() ).getLastForegroundNotificationId() );
    assertTrue( ForegroundService.wakelock.isHeld() );
    assertTrue( ForegroundService.mediaplayer.isPlaying() );
    assertEquals( "androidserviceresponse(\"playing,0,2000,10000\");", lastjavascript() );
  }

  @Test
  public void playFailsWithoutFocusOrFile() throws Exception
  {
    // The first play makes Device.service hold a service. The commands after it call service
    // directly and skip Device.run, so the service is not destroyed between them.
    play( "0|" + ten + "|0|0" );
    ForegroundService service = Device.service.get();
    assertEquals( "failedload", service.service( "MP0|" + music + "/missing.mp3|0|0" ));
    service.service( "MZ" );
    // This is set just before the request it must refuse, after MZ has closed the player, so the
    // next MP fails on focus rather than on loading.
    shadowOf( audiomanager ).setNextFocusRequestResponse( AudioManager.AUDIOFOCUS_REQUEST_FAILED );
    assertEquals( "failedfocus", service.service( "MP0|" + ten + "|0|0" ));
  }

  @Test
  public void theEndOfATrackPlaysTheNextAndTheEndOfTheListCloses() throws Exception
  {
    // Starting at 9000 ms leaves 1000 ms of ten, so after 1100 ms entry 1 plays from 0 for 2000
    // ms; 2100 ms more passes the end of two and of the list.
    play( "0|" + ten + "|9000|0`1|" + two + "|0|0" );
    pass( 1100 );
    assertEquals( "androidserviceresponse(\"playing,1,0,2000\");", lastjavascript() );
    pass( 2100 );
    assertEquals( "androidserviceresponse(\"complete\");", lastjavascript() );
    // At the end of the list the player is released, Device has destroyed the stopped service, and
    // the stored track holds highlightfile=-1.
    assertNull( ForegroundService.mediaplayer );
    assertNull( Device.service );
    assertTrue( call( "N" ).contains( "highlightfile=-1" ));
  }

  @Test
  public void aTrailingBacktickRepeatsTheEntry() throws Exception
  {
    // From 1500 ms, two has 500 ms left, so 600 ms crosses its end; the empty entry after the
    // backtick starts entry 3 again from 0 instead of closing.
    play( "3|" + two + "|1500|0`" );
    pass( 600 );
    assertEquals( "androidserviceresponse(\"playing,3,0,2000\");", lastjavascript() );
    assertTrue( ForegroundService.mediaplayer.isPlaying() );
  }

  @Test
  public void statusWhilePlayingAndClosed() throws Exception
  {
    call( "MI" );
    assertEquals( "androidserviceresponse(\"closed\");", lastjavascript() );
    assertNull( Device.service );
    play( "0|" + ten + "|0|0" );
    pass( 1000 );
    call( "MI" );
    assertEquals( "androidserviceresponse(\"playing,0,1000,10000\");", lastjavascript() );
    call( "MQ" );
    assertEquals( "androidserviceresponse(\"isplaying`Rock\");", lastjavascript() );
  }

  @Test
  public void saveTrackThenPauseCloses() throws Exception
  {
    play( "2|" + ten + "|3000|0" );
    // MU stores the track, and N reads it back with the duration, the index as highlightfile and
    // the position as playtime.
    call( "MU" );
    assertEquals( "P\nduration=10000\nhighlightfile=2\nplaytime=3000\nN", call( "N" ));
    call( "MZ" );
    assertEquals( "androidserviceresponse(\"closed\");", lastjavascript() );
    assertNull( ForegroundService.mediaplayer );
    assertFalse( ForegroundService.wakelock.isHeld() );
    assertNull( Device.service );
  }

  @Test
  public void toneSetsTheBandLevelsOnlyWhenOn() throws Exception
  {
    play( "0|" + ten + "|0|0" );
    call( "ME1000|4000|10|0|-10" );
    assertEquals( 0, ForegroundService.equalizer.getBandLevel( (short) 0 ));
    call( "MZ" );

    call( "MPe1000|4000|10|0|-10`hRock`0|" + ten + "|0|0" );
    ForegroundService service = Device.service.get();
    assertTrue( ForegroundService.equalizer.getEnabled() );
    // The expected level is the service's own tone at the band's centre in Hz
    // (ShadowDeviceEqualizer's 60000 mHz is 60 Hz) times half the 1500 mB top. So this checks only
    // the mapping to levels; the > 600 check on band 4, at 14000 Hz, is the fixed bound.
    assertEquals( Math.round( service.tone( 60, 1000, 4000, 10, 0, -10 ) * 1500 / 2 ), ForegroundService.equalizer.getBandLevel( (short) 0 ));
    call( "ME100|200|0|0|10" );
    assertEquals( Math.round( service.tone( 14000, 100, 200, 0, 0, 10 ) * 1500 / 2 ), ForegroundService.equalizer.getBandLevel( (short) 4 ));
    assertTrue( ForegroundService.equalizer.getBandLevel( (short) 4 ) > 600 );
  }

  @Test
  public void volumeMovesByTheScaledStepWithinItsRange() throws Exception
  {
    // Play keeps the volume at 7. With a top of 15, MV10 adds 5 to reach 12, MV30 stops at 15 and
    // MV-30 lands on 0.
    audiomanager.setStreamVolume( AudioManager.STREAM_MUSIC, 7, 0 );
    play( "0|" + ten + "|0|0" );
    assertEquals( 7, audiomanager.getStreamVolume( AudioManager.STREAM_MUSIC ));
    call( "MV10" );
    assertEquals( 12, audiomanager.getStreamVolume( AudioManager.STREAM_MUSIC ));
    call( "MV30" );
    assertEquals( 15, audiomanager.getStreamVolume( AudioManager.STREAM_MUSIC ));
    call( "MV-30" );
    assertEquals( 0, audiomanager.getStreamVolume( AudioManager.STREAM_MUSIC ));
  }

  @Test
  public void seekMovesThePlayer() throws Exception
  {
    play( "0|" + ten + "|0|0" );
    // The stub reads a pending seek as its target, so no time has to pass before the check.
    call( "MR5000" );
    assertEquals( 5000, ForegroundService.mediaplayer.getCurrentPosition() );
  }

  @Test
  public void focusLossPausesOrClosesAndNoiseCloses() throws Exception
  {
    play( "0|" + ten + "|0|0" );
    AudioManager.OnAudioFocusChangeListener listener = shadowOf( audiomanager ).getLastAudioFocusRequest().listener;
    listener.onAudioFocusChange( AudioManager.AUDIOFOCUS_LOSS_TRANSIENT );
    assertFalse( ForegroundService.mediaplayer.isPlaying() );
    listener.onAudioFocusChange( AudioManager.AUDIOFOCUS_GAIN );
    assertTrue( ForegroundService.mediaplayer.isPlaying() );
    listener.onAudioFocusChange( AudioManager.AUDIOFOCUS_LOSS );
    // The listener was called directly, not through call, so Device.run must deliver the closed
    // reply and destroy the stopped service.
    Device.run();
    assertEquals( "androidserviceresponse(\"closed\");", lastjavascript() );
    assertNull( ForegroundService.mediaplayer );

    play( "0|" + ten + "|4000|0" );
    activity.sendBroadcast( new Intent( AudioManager.ACTION_AUDIO_BECOMING_NOISY ));
    Device.run();
    assertEquals( "androidserviceresponse(\"closed\");", lastjavascript() );
    // The noisy close saved position 4000 as playtime without any MU.
    assertTrue( call( "N" ).contains( "playtime=4000" ));
  }

  @Test
  public void fileHelpersAppendRewriteAndRead() throws Exception
  {
    play( "0|" + ten + "|0|0" );
    ForegroundService service = Device.service.get();
    // A missing file reads as empty. addfile returns 0 and puts a newline before each text, giving
    // \none\ntwo after two appends, while putfile replaces the content.
    assertEquals( "", service.getfile( service, "log.txt" ));
    assertEquals( 0, service.addfile( service, "one", "log.txt" ));
    service.addfile( service, "two", "log.txt" );
    assertEquals( "\none\ntwo", service.getfile( service, "log.txt" ));
    assertEquals( 0, service.putfile( service, "new", "log.txt" ));
    assertEquals( "new", service.getfile( service, "log.txt" ));
  }
}
