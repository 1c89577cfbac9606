package com.zentalia.music.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Device stand-in: MediaStore (authority "media") for the music files in the Music folder and the
 * folders below it. Each folder holding music is an album named after it; its parent folder under
 * Music, where there is one, is the artist, else the artist is unknown; a track's number is its
 * place in its folder. Answers Audio.Albums and Audio.Media with the query's projection and its
 * "column=?" selection, joined by AND.
 */
public class MediaStoreProvider extends ContentProvider
{
  @Override
  public boolean onCreate() { return true; }

  @Override
  public Cursor query( Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder )
  {
    List<Map<String, Object>> albums = new ArrayList<>();
    List<Map<String, Object>> tracks = new ArrayList<>();
    File music = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_MUSIC );
    scan( music, music, albums, tracks );

    List<Map<String, Object>> rows = uri.getPathSegments().contains( "albums" ) ? albums : tracks;
    String[] columns = projection != null ? projection : rows.isEmpty() ? new String[]{ MediaStore.Audio.Media._ID } : rows.get( 0 ).keySet().toArray( new String[ 0 ] );
    String id = uri.getLastPathSegment();
    // Only column=? tests joined by AND are read here, compared as strings, and sortOrder is
    // ignored so rows come in scan order; MediaStore takes full SQL selections and applies the
    // sort order.
    String[] clauses = selection != null ? selection.split( "(?i) and " ) : new String[ 0 ];
    MatrixCursor cursor = new MatrixCursor( columns );
    for ( Map<String, Object> row : rows )
    {
      boolean match = !id.matches( "[0-9]+" ) || id.equals( String.valueOf( row.get( MediaStore.Audio.Media._ID )));
      for ( int i = 0 ; i < clauses.length ; i++ )
        match &= selectionArgs[ i ].equals( String.valueOf( row.get( clauses[ i ].replace( "=?", "" ).trim() )));
      if ( !match ) continue;
      Object[] values = new Object[ columns.length ];
      for ( int i = 0 ; i < columns.length ; i++ ) values[ i ] = row.get( columns[ i ] );
      cursor.addRow( values );
    }
    return cursor;
  }

  private static void scan( File dir, File music, List<Map<String, Object>> albums, List<Map<String, Object>> tracks )
  {
    File[] files = dir.listFiles();
    if ( files == null ) return;
    Arrays.sort( files );
    File parent = dir.getParentFile();
    String artist = parent.getPath().startsWith( music.getPath() + "/" ) ? parent.getName() : MediaStore.UNKNOWN_STRING;
    int track = 0;
    for ( File file : files )
    {
      if ( !file.isFile() || !file.getName().matches( ".+\\.(mp3|ogg|wav|flac|m4a|mid|3gp|mp4|mkv)" )) continue;
      if ( track == 0 )
      {
        Map<String, Object> album = new LinkedHashMap<>();
        album.put( MediaStore.Audio.Albums._ID, albums.size() + 1 );
        album.put( MediaStore.Audio.Albums.ALBUM, dir.getName() );
        album.put( MediaStore.Audio.Albums.ARTIST, artist );
        albums.add( album );
      }
      Map<String, Object> row = new LinkedHashMap<>();
      row.put( MediaStore.Audio.Media._ID, tracks.size() + 1 );
      row.put( MediaStore.Audio.Media.TITLE, file.getName().substring( 0, file.getName().lastIndexOf( "." )));
      row.put( MediaStore.Audio.Media.TRACK, ++track );
      row.put( MediaStore.Audio.Media.ALBUM_ID, albums.size() );
      row.put( MediaStore.Audio.Media.ALBUM, dir.getName() );
      row.put( MediaStore.Audio.Media.ARTIST, artist );
      row.put( MediaStore.Audio.Media.DATA, file.getPath() );
      tracks.add( row );
    }
    for ( File file : files )
      if ( file.isDirectory() ) scan( file, music, albums, tracks );
  }

  /**
   * getType, insert, delete and update do nothing here and give null or 0, unlike MediaStore,
   * which gives MIME types and changes its rows.
   */
  @Override
  public String getType( Uri uri ) { return null; }

  @Override
  public Uri insert( Uri uri, ContentValues values ) { return null; }

  @Override
  public int delete( Uri uri, String selection, String[] selectionArgs ) { return 0; }

  @Override
  public int update( Uri uri, ContentValues values, String selection, String[] selectionArgs ) { return 0; }
}
