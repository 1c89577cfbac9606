/*
 * Checks MainActivity's side of the page interface by reading the reply callandroid gives for each
 * command line. It also reads the JavaScript the activity runs on the page for service broadcasts
 * and lifecycle events. Folders, playlists and MediaStore albums are built from files written
 * under the Music folder, which MediaStoreProvider scans again on every query.
 */
package com.zentalia.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Looper;

import org.junit.Test;

import java.util.Arrays;
import java.util.TreeSet;

public class MainActivityTest extends PageTest
{
  @Test
  public void startLoadsThePageAndPassesServiceRepliesToIt()
  {
    // The page loads from the app's assets, receives the Android interface, and all five
    // permissions are requested together in this order.
    assertEquals( "file:///android_asset/music.htm", shadowOf( webview ).getLastLoadedUrl() );
    assertNotNull( page );
    assertEquals( "[" + Manifest.permission.READ_MEDIA_AUDIO + ", " + Manifest.permission.POST_NOTIFICATIONS + ", " + Manifest.permission.ACCESS_MEDIA_LOCATION + ", " + Manifest.permission.FOREGROUND_SERVICE + ", " + Manifest.permission.WAKE_LOCK + "]",
        Arrays.toString( shadowOf( activity ).getLastRequestedPermission().requestedPermissions ));

    // A service reply arrives as a RESPONSE broadcast, and the main looper must idle to deliver
    // it. Its quotes are escaped, so say "hi" stays one JavaScript string argument.
    activity.sendBroadcast( new Intent( "com.zentalia.music.RESPONSE" ).putExtra( "data", "say \"hi\"" ));
    shadowOf( Looper.getMainLooper() ).idle();
    assertEquals( "androidserviceresponse(\"say \\\"hi\\\"\");", lastjavascript() );
  }

  @Test
  public void orientationAndClose() throws Exception
  {
    assertEquals( "SP", call( "SP" ));
    assertEquals( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation() );
    assertEquals( "SL", call( "SL" ));
    assertEquals( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation() );
    assertEquals( "SU", call( "SU" ));
    assertEquals( ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation() );

    assertFalse( activity.isFinishing() );
    // O gives an empty reply and finishes the activity.
    assertEquals( "", call( "O" ));
    assertTrue( activity.isFinishing() );
  }

  @Test
  public void settingsVolumeAndTrackAreStoredAndReadBack() throws Exception
  {
    // Before anything is stored, Z and N answer x, the same reply an unknown command gets.
    assertEquals( "x", call( "Z" ));
    assertEquals( "x", call( "N" ));
    assertEquals( "writegood", call( "Rview=folders" ));
    assertEquals( "writegood", call( "C4" ));
    // Each write answers writegood. Z and Y give back the whole stored line including its letter,
    // and the track comes back without the final newline it was written with.
    assertEquals( "writegood", call( "P\nduration=0\nhighlightfile=2\nplaytime=0\nN\n" ));
    assertEquals( "Rview=folders", call( "Z" ));
    assertEquals( "C4", call( "Y" ));
    assertEquals( "P\nduration=0\nhighlightfile=2\nplaytime=0\nN", call( "N" ));
  }

  @Test
  public void albumsAndTheirTracksComeFromMediaStore() throws Exception
  {
    // The stub makes Artist/Album album 1, Loose album 2 with an unknown artist shown as ?, and
    // Other/Artist/Album album 3, also named Artist / Album. The reply lists that name once with
    // id 1, and id 1's tracks are only one and two.
    write( "Artist/Album/one.mp3", new byte[ 16 ] );
    write( "Artist/Album/two.mp3", new byte[ 16 ] );
    write( "Loose/three.mp3", new byte[ 16 ] );
    write( "Other/Artist/Album/four.mp3", new byte[ 16 ] );
    assertEquals( "Artist / Album|1`? / Loose|2", call( "A" ));
    assertEquals( "1001 - one|content://media/external/audio/media/1`1002 - two|content://media/external/audio/media/2", call( "AArtist / Album|1" ));
    assertEquals( "no tracks found", call( "A? / None|9" ));
  }

  @Test
  public void foldersListOnlyThoseHoldingMusic() throws Exception
  {
    // Only folders holding a music file that isn't hidden are listed: Jazz and Rock, not Empty or
    // .Hidden. They are compared as a set, so their order doesn't matter, and FRock drops .b.mp3
    // and notes.txt.
    String track = write( "Rock/a.mp3", new byte[ 16 ] );
    write( "Rock/.b.mp3", new byte[ 16 ] );
    write( "Rock/notes.txt", new byte[ 16 ] );
    write( "Jazz/c.flac", new byte[ 16 ] );
    write( "Empty/notes.txt", new byte[ 16 ] );
    write( ".Hidden/d.mp3", new byte[ 16 ] );
    assertEquals( "[Jazz, Rock]", new TreeSet<>( Arrays.asList( call( "F" ).split( "`" ))).toString() );
    assertEquals( "a.mp3|" + track, call( "FRock" ));
    assertEquals( "", call( "FNone" ));
  }

  @Test
  public void playlistsAreNumberedUnlessSorted() throws Exception
  {
    // The Music folder is empty here, so delete succeeds and L answers empty with no folder at
    // all; write recreates it.
    assertTrue( music.delete() );
    assertEquals( "", call( "L" ));
    // sorted is already in order, so its entries carry no numbers; the #EXTM3U line is skipped and
    // the spaces around b.mp3 are trimmed. mixed is out of order, so its entries get a four-wide
    // number and notes.txt is dropped. empty and .hidden are not listed, and paths resolve against
    // the Music folder whether or not the file exists.
    write( "sorted.m3u", "#EXTM3U\nA.mp3\n  b.mp3  \n".getBytes() );
    write( "mixed.m3u", "Rock/b.mp3\nRock/a.mp3\nnotes.txt".getBytes() );
    write( "empty.m3u", "#x.mp3\nnotes.txt".getBytes() );
    write( ".hidden.m3u", "a.mp3".getBytes() );
    String folder = music.getPath() + "/";
    assertEquals( "[mixed, sorted]", new TreeSet<>( Arrays.asList( call( "L" ).split( "`" ))).toString() );
    assertEquals( " - A.mp3|" + folder + "A.mp3` - b.mp3|" + folder + "b.mp3", call( "Lsorted" ));
    assertEquals( "   1 - Rock/b.mp3|" + folder + "Rock/b.mp3`   2 - Rock/a.mp3|" + folder + "Rock/a.mp3", call( "Lmixed" ));
  }

  @Test
  public void localPlayerLoadsAndGivesTheDuration() throws Exception
  {
    // 160000 bytes at 16 bytes a millisecond gives MD 10000, while a missing file makes ML answer
    // 4 instead of an empty string.
    String track = write( "Rock/a.mp3", new byte[ 160000 ] );
    assertEquals( "", call( "MK" ));
    assertEquals( "", call( "ML" + track ));
    assertEquals( "10000", call( "MD" ));
    assertEquals( "4", call( "ML" + music + "/missing.mp3" ));
    assertEquals( "", call( "MH" ));
  }

  @Test
  public void unknownCommandGivesX() throws Exception
  {
    assertEquals( "x", call( "Qq" ));
  }

  @Test
  public void activityEventsCallThePage()
  {
    // Each lifecycle event calls its own page function, and destroy is reached through pause and
    // stop in Android's order.
    controller.pause();
    assertEquals( "androidlosefocus();", lastjavascript() );
    controller.resume();
    assertEquals( "androidgainfocus();", lastjavascript() );
    Configuration landscape = new Configuration( activity.getResources().getConfiguration() );
    landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
    controller.configurationChange( landscape );
    assertEquals( "androidreshapescreen();", lastjavascript() );
    activity.onBackPressed();
    assertEquals( "androidbackkey();", lastjavascript() );
    controller.pause().stop().destroy();
    assertEquals( "androiddestroy();", lastjavascript() );
  }
}
