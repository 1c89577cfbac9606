package com.zentalia.music;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.webkit.WebView;

import com.zentalia.music.stubs.Device;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

/** Starts MainActivity as Robolectric does and drives it through the interface that its page gets. */
@RunWith(RobolectricTestRunner.class)
public abstract class PageTest
{
  ActivityController<MainActivity> controller;
  MainActivity activity;
  WebView webview;
  MainActivity.WebAppInterface page;
  final File music = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_MUSIC );

  @Before
  public void startActivity()
  {
    Device.start();
    controller = Robolectric.buildActivity( MainActivity.class ).setup();
    activity = controller.get();
    webview = activity.findViewById( R.id.webview );
    page = (MainActivity.WebAppInterface) shadowOf( webview ).getJavascriptInterface( "Android" );
  }

  /** Sends a line as the page does, then lets Android run the services it started. */
  String call( String line ) throws Exception
  {
    String reply = page.callandroid( line );
    Device.run();
    return reply;
  }

  String lastjavascript()
  {
    return shadowOf( webview ).getLastEvaluatedJavascript();
  }

  /** Writes a file under the Music folder and gives its path. */
  String write( String name, byte[] content ) throws Exception
  {
    File file = new File( music, name );
    file.getParentFile().mkdirs();
    Files.write( file.toPath(), content );
    return file.getPath();
  }
}
