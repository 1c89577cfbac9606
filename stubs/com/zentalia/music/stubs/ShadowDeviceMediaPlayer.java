package com.zentalia.music.stubs;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Device stand-in: media for MediaPlayer. A file that exists, or a MediaStore content uri of one,
 * plays with a duration from its size at 128 kbit/s; a missing one fails in setDataSource, and the
 * duration of a player with no source reads 0. A seek under way reads as its target.
 */
@Implements(MediaPlayer.class)
public class ShadowDeviceMediaPlayer extends ShadowMediaPlayer
{
  @Implementation
  @Override
  protected void setDataSource( Context context, Uri uri ) throws IOException
  {
    File file = new File( String.valueOf( uri.getPath() ));
    if ( "content".equals( uri.getScheme() ))
    {
      file = new File( "" );
      Cursor cursor = context.getContentResolver().query( uri, new String[]{ MediaStore.Audio.Media.DATA }, null, null, null );
      if ( cursor != null && cursor.moveToFirst() ) file = new File( cursor.getString( 0 ));
      if ( cursor != null ) cursor.close();
    }
    if ( !file.isFile() ) throw new FileNotFoundException( uri.toString() );
    // 128 kbit/s is 16 bytes a millisecond.
    addMediaInfo( DataSource.toDataSource( context, uri ), new MediaInfo( (int) ( file.length() / 16 ), 0 ));
    super.setDataSource( context, uri );
  }

  @Implementation
  @Override
  protected int getDuration()
  {
    return getMediaInfo() == null ? 0 : super.getDuration();
  }

  /** As on a device, a seek that is still under way reads as its target. */
  @Implementation
  @Override
  protected int getCurrentPosition()
  {
    return getPendingSeek() >= 0 ? getPendingSeek() : super.getCurrentPosition();
  }
}
