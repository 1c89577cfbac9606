/*
 * Copies the tree under the music property into the emulated Music folder, keeping relative paths
 * and overwriting files already there, then calls Device.start before building MainActivity and
 * reading the page's Android interface from the WebView shadow. Each command line either drives
 * the activity lifecycle or the device, or goes to callandroid, and Device.run follows every line.
 * The shown counter advances over the shared broadcast list, so each service broadcast is printed
 * once.
 */
package com.zentalia.music.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;

import com.zentalia.music.ForegroundService;
import com.zentalia.music.MainActivity;
import com.zentalia.music.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.List;
import java.util.stream.Stream;

/**
 * The start, with Robolectric as the device: copies the files of -Dmusic=DIR into the Music folder,
 * starts MainActivity, then reads -Dcommands=FILE a line at a time. A line is what the page passes
 * to Android.callandroid, or a device event: !wait MS, !noisy, !focus N, !pause, !resume, !rotate,
 * !back, !destroy. After each line it prints the reply, the service's broadcasts, the JavaScript
 * last run on the page and the device's state.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
  @Test
  public void start() throws Exception
  {
    Path music = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_MUSIC ).toPath();
    if ( System.getProperty( "music" ) != null )
      try ( Stream<Path> files = Files.walk( Paths.get( System.getProperty( "music" ))))
      {
        for ( Path from : (Iterable<Path>) files::iterator )
          if ( Files.isRegularFile( from ))
          {
            Path to = music.resolve( Paths.get( System.getProperty( "music" )).relativize( from ).toString() );
            Files.createDirectories( to.getParent() );
            Files.copy( from, to, StandardCopyOption.REPLACE_EXISTING );
          }
      }

    Device.start();
    ActivityController<MainActivity> controller = Robolectric.buildActivity( MainActivity.class ).setup();
    MainActivity activity = controller.get();
    WebView webview = activity.findViewById( R.id.webview );
    MainActivity.WebAppInterface page = (MainActivity.WebAppInterface) shadowOf( webview ).getJavascriptInterface( "Android" );
    AudioManager audiomanager = activity.getSystemService( AudioManager.class );
    List<Intent> broadcasts = shadowOf( RuntimeEnvironment.getApplication() ).getBroadcastIntents();
    int shown = broadcasts.size();

    for ( String line : Files.readAllLines( Paths.get( System.getProperty( "commands" ))))
    {
      System.out.println( "> " + line );
      String[] event = line.split( " " );
      if ( line.equals( "!pause" )) controller.pause();
      else if ( line.equals( "!resume" )) controller.resume();
      else if ( line.equals( "!back" )) activity.onBackPressed();
      else if ( line.equals( "!destroy" )) controller.pause().stop().destroy();
      else if ( line.equals( "!noisy" )) activity.sendBroadcast( new Intent( AudioManager.ACTION_AUDIO_BECOMING_NOISY ));
      else if ( event[ 0 ].equals( "!wait" )) shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( Long.parseLong( event[ 1 ] )));
      else if ( event[ 0 ].equals( "!focus" )) shadowOf( audiomanager ).getLastAudioFocusRequest().listener.onAudioFocusChange( Integer.parseInt( event[ 1 ] ));
      else if ( line.equals( "!rotate" ))
      {
        Configuration configuration = new Configuration( activity.getResources().getConfiguration() );
        configuration.orientation = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange( configuration );
      }
      else System.out.println( "< " + page.callandroid( line ));
      Device.run();

      for ( ; shown < broadcasts.size() ; shown++ )
        if ( "com.zentalia.music.RESPONSE".equals( broadcasts.get( shown ).getAction() ))
          System.out.println( "  service: " + broadcasts.get( shown ).getStringExtra( "data" ));
      System.out.println( "  page: " + shadowOf( webview ).getLastEvaluatedJavascript() );
      String state = "  device: orientation " + activity.getRequestedOrientation() + ", volume " + audiomanager.getStreamVolume( AudioManager.STREAM_MUSIC );
      if ( ForegroundService.mediaplayer != null )
        state += ", playing " + ForegroundService.mediaplayer.isPlaying() + " at " + ForegroundService.mediaplayer.getCurrentPosition();
      if ( Device.service != null )
      {
        state += ", equalizer";
        for ( short band = 0 ; band < ForegroundService.equalizerbands ; band++ ) state += " " + ForegroundService.equalizer.getBandLevel( band );
        state += ", notification " + shadowOf( Device.service.get() ).getLastForegroundNotificationId();
      }
      System.out.println( state );
    }
  }
}
