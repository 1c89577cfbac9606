/*
 * Hosts a WebView page loaded from the app's assets and links it to Android. The page calls
 * callandroid through the "Android" object with a command string, and gets a string back. The
 * first one or two characters of the command pick the action: read or write three small text files
 * in the app's external files directory, list albums and tracks from MediaStore, list folders and
 * .m3u playlists under the shared Music folder, drive the static MediaPlayer, or forward player
 * commands to ForegroundService. Replies from the service arrive as "com.zentalia.music.RESPONSE"
 * broadcasts and are passed to the page's androidserviceresponse function, and lifecycle events
 * also call named page functions. Lists come back as entries separated by backticks, each with "|"
 * between its display text and its id or path.
 */
package com.zentalia.music;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Scanner;

public class MainActivity extends AppCompatActivity
{
/**
 * Shared player that MK creates; MK must have run before MH, ML or MD use it.
 */
public static MediaPlayer mediaplayer;
/**
 * Registered in onCreate and unregistered in onDestroy, so each registration has a matching
 * unregister.
 */
public static MainActivityReceiver mainactivityreceiver;

  @Override
  protected void onCreate( Bundle savedInstanceState )
  {
    super.onCreate( savedInstanceState );
    setContentView( R.layout.activity_main );

    //all missing permissions are asked for in one request, as a request made while another is pending is dropped
    ArrayList<String> permissions = new ArrayList<String>();

    //for Android API 32 or lower, check manually if we have been granted permission to read shared storage
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2)
    {
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    //for Android API 33 or higher, check manually if we have been granted permission to read audio files
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
    {
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_AUDIO) != PackageManager.PERMISSION_GRANTED)
        permissions.add(Manifest.permission.READ_MEDIA_AUDIO);
    }

    //for Android API 33 or higher, check manually if we have been granted permission to display the music notification
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
    {
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
        permissions.add(Manifest.permission.POST_NOTIFICATIONS);
    }

    //for Android API 29 or higher, check manually if we have been granted permission to access location metadata inside media files (and foreground service)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
    {
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_MEDIA_LOCATION) != PackageManager.PERMISSION_GRANTED)
        permissions.add(Manifest.permission.ACCESS_MEDIA_LOCATION);
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.FOREGROUND_SERVICE) != PackageManager.PERMISSION_GRANTED)
        permissions.add(Manifest.permission.FOREGROUND_SERVICE);
    }

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WAKE_LOCK) != PackageManager.PERMISSION_GRANTED)
      permissions.add(Manifest.permission.WAKE_LOCK);
    // Nothing is requested when every permission checked above is already held.
    if (permissions.size() > 0)
      ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]), 1);

    //we need to be able to receive commands from the foreground service
    IntentFilter intentfilter = new IntentFilter();
    intentfilter.addAction("com.zentalia.music.RESPONSE");
    mainactivityreceiver = new MainActivityReceiver();
    // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out, so only this app's service
    // reaches the page.
    ContextCompat.registerReceiver (this, mainactivityreceiver, intentfilter, ContextCompat.RECEIVER_NOT_EXPORTED);

    //load the user interface
    WebView webview = findViewById( R.id.webview );
    WebSettings websettings = webview.getSettings();
    websettings.setJavaScriptEnabled( true );
    // The page reaches the bridge as a global named Android, for example
    // Android.callandroid("SP").
    webview.addJavascriptInterface( new WebAppInterface( this ), "Android" );
    webview.setBackgroundColor( Color.BLACK );
    webview.loadUrl( "file:///android_asset/music.htm" );
  }

  public class WebAppInterface
  {
  Context mContext;

    WebAppInterface( Context c ) { mContext = c; }

  @SuppressLint("SdCardPath")
  @JavascriptInterface
  public String callandroid( String line ) throws FileNotFoundException
  {
  String response = "";
  Cursor cursor;

    if ( line.charAt( 0 ) == "O".charAt( 0 ) )                               //O = close app
      finish();

    else if ( line.charAt( 0 ) == "S".charAt( 0 ) )                          //S = change screen orientation
    {
      // The command is echoed back as the reply.
      response = line;
      if ( line.charAt( 1 ) == "P".charAt( 0 ) )            //SP
        setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
      else if ( line.charAt( 1 ) == "L".charAt( 0 ) )       //SL
        setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
      else                                                  //SU
        setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_SENSOR );
    }

    else if ( line.charAt( 0 ) == "Z".charAt( 0 ) || line.charAt( 0 ) == "Y".charAt( 0 ) || line.charAt( 0 ) == "N".charAt( 0 ) )     //read the settings (Z = settings, Y = volume, N = track)
    {
      String filename = "ZentaliaMusicSettings.txt";
      if ( line.charAt( 0 ) == "Y".charAt( 0 ) ) filename = "ZentaliaMusicVolume.txt";
      if ( line.charAt( 0 ) == "N".charAt( 0 ) ) filename = "ZentaliaMusicTrack.txt";
      // Z/Y/N read the same files that R/C/P write, so the two branches must keep the same file
      // names.
      File f = new File( getExternalFilesDir(null), filename );

      try
      {
        InputStream instream = new FileInputStream( f );
        InputStreamReader inputreader = new InputStreamReader( instream );
        BufferedReader buffreader = new BufferedReader( inputreader );

        boolean first = true;
        StringBuilder stringbuilder = new StringBuilder( );
        String line2;
        // Lines are joined with "\n" and no trailing newline, so a one-line file comes back
        // unchanged.
        while (( line2 = buffreader.readLine() ) != null )
        {
          if (first)
            first = false;
          else
            stringbuilder.append( "\n" );
          stringbuilder.append( line2 );
        }
        instream.close();
        response = stringbuilder.toString();
      }
      catch ( FileNotFoundException e ) { response = "x"; }
      catch ( IOException e ) { }
    }

    else if ( line.charAt( 0 ) == "C".charAt( 0 ) || line.charAt( 0 ) == "R".charAt( 0 ) || line.charAt( 0 ) == "P".charAt( 0 ) )     //write current volume / track (C=Volume, R=Settings, P=Track)
    {
    File f;

      String filename = "ZentaliaMusicSettings.txt";
      if ( line.charAt( 0 ) == "C".charAt( 0 ) ) filename = "ZentaliaMusicVolume.txt";
      if ( line.charAt( 0 ) == "P".charAt( 0 ) ) filename = "ZentaliaMusicTrack.txt";
      f = new File( getExternalFilesDir(null), filename );
      // The reply stays "writebad" unless every write step completes.
      response = "writebad";
      try
      {
        FileOutputStream fout = new FileOutputStream( f );
        if (!f.exists()) f.createNewFile();
        // The whole command, its first letter included, replaces the file's content, so writing
        // "C75" makes a later "Y" read back "C75".
        fout.write( line.getBytes() );
        fout.flush();
        fout.close();
        response = "writegood";
      }
      catch ( IOException e ) { }
    }

    else if ( line.charAt( 0 ) == "A".charAt( 0 ) )                          //list all Albums or list all songs in an Album (A = Artist / Album)
    {
      String query;
      line = line.substring( 1 );
      String[] projection = { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ARTIST };

      // With no argument, albums are listed as "`artist / album|id" entries.
      if ( line.length() == 0 )
      {
        cursor = getContentResolver().query( MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, projection, null, null, null );
        if ( cursor == null ) { response = "null"; }
        else if ( !cursor.moveToFirst() ) { response = "no albums found"; }
        else
        {
          do
          {
            int columnalbum  = cursor.getColumnIndex( MediaStore.Audio.Media.ALBUM );
            int columnartist = cursor.getColumnIndex( MediaStore.Audio.Media.ARTIST );
            int columnid     = cursor.getColumnIndex( MediaStore.Audio.Media._ID );

            query = "`" + cursor.getString( columnartist ) + " / " + cursor.getString( columnalbum ) + "|";
            // indexOf > 0 covers any position, since position 0 is the backtick, so an artist such
            // as "<unknown>" is shown as "?".
            if ( query.toUpperCase().indexOf( "UNKNOWN" ) > 0 ) query = "`? / " + cursor.getString( columnalbum ) + "|";

            // An artist / album pair already in the reply is skipped, so each pair is listed once
            // under its first id.
            if ((  response + "|`" ).indexOf( query ) < 0 )
            {
              query = "`" + cursor.getString( columnartist ) + " / ";
              if ( query.toUpperCase().indexOf( "UNKNOWN" ) > 0 ) query = "`? / ";
              response += query + cursor.getString( columnalbum ) + "|" + cursor.getString( columnid );
            }
          } while ( cursor.moveToNext() );

          // Drops the leading backtick; at least one entry exists here because the first row is
          // never a duplicate.
          response = response.substring( 1 );
        }
        if ( cursor != null ) cursor.close();
      }
      else
      {
        // The argument is "display|albumid" and only the text after the first "|" is used; with no
        // "|" the whole argument is taken as the id.
        line = line.substring( line.indexOf( "|" ) + 1 );
        String whereclause = MediaStore.Audio.Media.ALBUM_ID + "=?";
        String[] reqargs = new String[]{ line };
        cursor = getContentResolver().query( MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.TRACK, MediaStore.Audio.Media.ALBUM_ID }, whereclause, reqargs, null );
        if ( cursor == null ) { response = "null"; }
        else if ( !cursor.moveToFirst() ) { response = "no tracks found"; }
        else
        {
          do
          {
            int title = cursor.getColumnIndex( MediaStore.Audio.Media.TITLE );
            int track = cursor.getColumnIndex( MediaStore.Audio.Media.TRACK );
            int columnid = cursor.getColumnIndex( MediaStore.Audio.Media._ID );
            String trackid = cursor.getString( columnid );
            Uri uri = Uri.withAppendedPath( MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, trackid );

            // Gives a four-digit sort key: TRACK 2005 becomes (3005 % 1000) + 1000 = 1005, and
            // TRACK 7 becomes 1007, so the entry reads "`1005 - Title|content uri".
            query = "`" + (((cursor.getShort( track ) + 1000 ) % 1000) + 1000) + " - " + cursor.getString( title ) + "|";
            // Rows with the same number and title are listed only once.
            if (( response + "|" ).indexOf(query) < 0)
              response += query + uri.toString();
          } while ( cursor.moveToNext() );
          if (response.length() > 0) response = response.substring( 1 );
        }
        if ( cursor != null ) cursor.close();
      }
    }

    else if ( line.charAt( 0 ) == "F".charAt( 0 ) )                          //list all folders in Music folder OR list all songs in a folder (F = Folder)
    {
      line = line.substring( 1 );
      // Music folder is cut from the app's files path, e.g.
      // "/storage/emulated/0/Android/data/com.zentalia.music/files" gives
      // "/storage/emulated/0/Music"; the path must contain "/Android/data/".
      String folder = getExternalFilesDir(null).toString();
      folder = folder.substring( 0, folder.indexOf( "/Android/data/" ) ) + "/Music";
      // For a folder request, the folder name is the text before the first "|", or the whole
      // argument.
      if ( line.length() > 0 ) folder = folder + "/" + line.substring( 0, ( line + "|").indexOf( "|" ) );
      File dir = new File( folder, "" );
      File[] dirs = dir.listFiles();
      response = "";
      // An unreadable or missing folder gives a null listing, and the reply stays empty.
      for (int i = 0 ; dirs != null && i < dirs.length ; i++)
      {
        // Names starting with a dot are skipped.
        if ( dirs[ i ].getName().charAt( 0 ) == ".".charAt( 0 ) ) continue;
        // Inside a subfolder, music files are listed as "`name|full path".
        if ( line.length() > 0 && dirs[ i ].isFile() && isMusic( dirs[ i ].getName() )) response += ( "`" + dirs[ i ].getName() + "|" + folder + "/" + dirs[ i ].getName());
        else if ( line.length() == 0 && dirs[ i ].isDirectory())
        {
          // At the top level, only subfolders with at least one music file directly inside are
          // listed, and the break keeps each name to one entry.
          File dir2 = new File( folder + "/" + dirs[ i ].getName(), "" );
          File[] dirs2 = dir2.listFiles();
          for (int j = 0 ; dirs2 != null && j < dirs2.length ; j++)
            if ( dirs2[ j ].isFile() && isMusic( dirs2[ j ].getName() ))
              { response += ( "`" + dirs[ i ].getName() ); break; }
        }
      }
      if ( response.length() > 0 ) response = response.substring( 1 );
    }

    else if ( line.charAt( 0 ) == "L".charAt( 0 ) )                          //list all Playlists OR list all songs in a Playlist (L = List)
    {
      line = line.substring( 1 );
      if ( line.length() == 0 )
      {
        String folder = getExternalFilesDir(null).toString();
        folder = folder.substring( 0, folder.indexOf( "/Android/data/" ) ) + "/Music";
        File dir = new File( folder, "" );
        File[] dirs = dir.listFiles();
        // Lists the top-level .m3u files that hold at least one music entry, each shown without
        // its four-character ".m3u".
        for (int i = 0 ; dirs != null && i < dirs.length ; i++)
          if ( dirs[ i ].getName().charAt( 0 ) != ".".charAt( 0 ) && isM3u( dirs[ i ].getName() ) && !isM3uEmpty( folder + "/" + dirs[ i ].getName() ) )
            response += ( "`" + dirs[ i ].getName().substring( 0, dirs[ i ].getName().length() - 4 ) );
      }
      else
      {
        String folder = getExternalFilesDir(null).toString();
        folder = folder.substring( 0, folder.indexOf( "/Android/data/" ) ) + "/Music/";

        FileInputStream instream = null;
        try
        { instream = new FileInputStream( folder + line + ".m3u" ); }
        catch ( FileNotFoundException e )
        { return ""; }

        Scanner scanner;
        try
        { scanner = new Scanner( instream ); }
        catch ( Exception e )
        { return ""; }

        folder = folder.substring( 0, folder.indexOf( "/Music/" ) + 7 );
        // Counting from 10000 makes each number five digits before padding.
        int n = 10000;
        boolean sorted = true;
        response = "";
        String previousline = "";
        while( scanner.hasNextLine() )
        {
          line = scanner.nextLine().trim();
          // Lines starting with "#" are m3u directives, not tracks.
          if ( isMusic( line ) && line.indexOf( "#" ) != 0 )
          {
            // The comparison is case-insensitive against the previous line, which is updated for
            // every line read, comments included.
            if ( previousline.toUpperCase().compareTo( line.toUpperCase() ) > 0 ) sorted = false;
            n++;
            // Right-aligns the number to four characters: 10001 becomes "z10001", and "z1000" is
            // replaced to give "   1"; 10012 gives "  12", 10123 gives " 123" and 11234 gives
            // "1234".
            String query = ( "z" + Integer.toString( n )).replace( "z1000", "   " ).replace( "z100", "  " ).replace( "z10", " " ).replace( "z1", "" );
            // Each entry path is taken as relative to the Music folder.
            response += ( "`" + query + " - " + line + "|" + folder + line );
          }
          previousline = line;
        }
        scanner.close();
        //an alphabetically ordered playlist is shown without track numbers
        if ( sorted )
          response = response.replaceAll( "`.... - ", "` - " );
      }
      if ( response.length() > 0 ) response = response.substring( 1 );
    }

    else if ( new String( "MIMPMZMEMVMRMQMU" ).indexOf( line.substring( 0, 2 )) >= 0 )    //send command to media player (MI MP MZ ME MV MR MQ MU)
    {
      //pass the command on to the foreground service
      Intent serviceintent = new Intent( MainActivity.this, ForegroundService.class);
      // The full command, prefix included, goes in the "data" extra.
      serviceintent.putExtra( "data", line );
      startService( serviceintent );
    }

    else if ( line.charAt( 0 ) == "M".charAt( 0 ) )                          //create, release or load MediaPlayer
    {
      if ( line.charAt( 1 ) == "K".charAt( 0 ) )                 //create MediaPlayer  MK
        mediaplayer = new MediaPlayer();

      else if ( line.charAt( 1 ) == "H".charAt( 0 ) )            //release MediaPlayer MH
        mediaplayer.release();

      else if ( line.charAt( 1 ) == "L".charAt( 0 ) )            //load MediaPlayer    ML
      {
      // Reset first so a player that already has a source can take a new one.
      mediaplayer.reset();
      // Starts at "4" so an IOException from setDataSource, which sets nothing, still reports 4;
      // an empty reply means setDataSource succeeded.
      response = "4";
        try                                   //response: 1=IllegalArgumentException 2=SecurityException  3=IllegalStateException  4=IOException
        { mediaplayer.setDataSource( getApplicationContext(), Uri.parse( line.substring( 2 ) ) ); response = ""; }
        catch ( IllegalArgumentException e )  { response = "1";  }
        catch ( SecurityException e )         { response = "2";  }
        catch ( IllegalStateException e )     { response = "3";  }
        catch ( IOException e )               { }

        // prepare runs only after setDataSource succeeded, and it blocks until the player is
        // ready.
        if ( response.length() == 0 )
          try                                    //response: 5=IllegalStateException  6=IOException
          { mediaplayer.prepare(); }
          catch ( IllegalStateException e )
          { response = "5"; }
          catch ( IOException e )
          { response = "6"; }
      }

      else if ( line.charAt( 1 ) == "D".charAt( 0 ) )            //get song duration   MD
        response = String.valueOf( mediaplayer.getDuration() );

    }

    else                                                                     //unknown command
      response = "x";

    return response;
  }
  }

  //check if the file is a music file
  public boolean isMusic( String line )
  {
    // The ".-" prefix keeps a dot in the string, so a name without one yields an extension
    // starting with "-" that never matches; "a.b.mp3" gives " mp3 " and "song" gives " -song ".
    line = ".-" + line;
    String extension = new String( " " + line.substring( line.lastIndexOf( "." ) + 1 ) + " " );
    // The spaces around each entry stop partial matches such as "mp" or "p3". Matching is
    // case-sensitive, so "song.MP3" is not counted.
    String extensions = new String( " wav mp3 ogg mkv mid imy ota xmf mxmf flac 3gp mp4 m4a aac " );
    return extensions.indexOf( extension ) >= 0;
  }

  //check if the file is a playlist
  public boolean isM3u( String line )
  {
    line = ".-" + line;
    String extension = new String( " " + line.substring( line.lastIndexOf( "." ) + 1 ) + " " );
    // Uses the same dot-and-space matching as isMusic, with only lowercase "m3u" accepted.
    String extensions = new String( " m3u " );
    return extensions.indexOf( extension ) >= 0;
  }

  //check if the m3u playlist file contains no musical entries i.e. is empty
  public boolean isM3uEmpty( String filepathname )
  {
    // A file that can't be opened counts as empty, so such playlists are left out of the list.
    FileInputStream instream = null;
    try
    { instream = new FileInputStream( filepathname ); }
    catch ( FileNotFoundException e )
    { return true; }

    Scanner scanner;
    try
    { scanner = new Scanner( instream ); }
    catch ( Exception e )
    { return true; }

    String line;
    while( scanner.hasNextLine() )
    {
      line = scanner.nextLine();
      // Stops at the first music line that is not a "#" directive.
      if ( isMusic( line ) && line.indexOf( "#" ) != 0 ) { scanner.close(); return false; }
    }
    scanner.close();
    return true;
  }

  @Override
  protected void onPause()       { super.onPause();  ((WebView) findViewById( R.id.webview )).evaluateJavascript( "androidlosefocus();", null ); }

  @Override
  protected void onResume()      { super.onResume(); ((WebView) findViewById( R.id.webview )).evaluateJavascript( "androidgainfocus();", null ); }

  @Override
  public void onConfigurationChanged( Configuration newConfig )
  {
    super.onConfigurationChanged( newConfig );
    ((WebView) findViewById( R.id.webview )).evaluateJavascript( "androidreshapescreen();", null );
  }

  @Override
  public void onBackPressed()    { ((WebView) findViewById( R.id.webview )).evaluateJavascript( "androidbackkey();", null ); }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
    ((WebView) findViewById( R.id.webview )).evaluateJavascript( "androiddestroy();", null );
    // Unregisters the receiver registered in onCreate.
    unregisterReceiver ( mainactivityreceiver );
  }

  public class MainActivityReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      // A broadcast without "data" makes String.valueOf give "null", so the page receives that
      // text; JSONObject.quote escapes quotes, backslashes and newlines so the JavaScript string
      // literal stays valid.
      String data = intent.getStringExtra( "data" );
      //pass the data as an escaped string literal
      ((WebView) findViewById( R.id.webview )).evaluateJavascript( "androidserviceresponse(" + JSONObject.quote( String.valueOf( data ) ) + ");", null );
    }
  }

}
