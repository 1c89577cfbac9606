package com.zentalia.music.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.zentalia.music.ForegroundService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/**
 * Device stand-in: the part of Android that Robolectric leaves to its caller. It serves MediaStore
 * (MediaStoreProvider) and runs ForegroundService as Android would: each intent that the app started
 * goes to the running service, or to a new one when none runs; a service that stopped itself is
 * destroyed.
 */
public class Device
{
  public static ServiceController<ForegroundService> service;
  private static int startid;

  public static void start()
  {
    service = null;
    Robolectric.setupContentProvider( MediaStoreProvider.class, "media" );
  }

  /** Runs the service intents started so far and the main looper, as Android would after a command. */
  public static void run()
  {
    ShadowApplication application = shadowOf( RuntimeEnvironment.getApplication() );
    Intent intent;
    while ( true )
    {
      shadowOf( Looper.getMainLooper() ).idle();
      if ( service != null && shadowOf( service.get() ).isStoppedBySelf() )
      {
        service.destroy();
        service = null;
      }
      if (( intent = application.getNextStartedService() ) == null ) return;
      if ( service == null ) service = Robolectric.buildService( ForegroundService.class, intent ).create();
      service.withIntent( intent ).startCommand( 0, ++startid );
    }
  }
}
