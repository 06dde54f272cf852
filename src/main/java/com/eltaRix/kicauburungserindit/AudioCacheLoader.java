package com.eltaRix.kicauburungserindit;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's cache file FILENAME into a new map, registers it under that name and
 * broadcasts the outcome with the request's extras. Each request is processed on a background
 * task; the service stops itself when they are all done. AudioCacheSaver and AudioCacheUpdater
 * run the same way.
 */
public class AudioCacheLoader
    extends Service
{
    /**
     * Only touched on the main thread, in onStartCommand and onPostExecute, so it needs no
     * locking.
     */
    private int activeTasks;

    @Override
    public IBinder onBind( Intent intent )
    {
        return null;
    }

    @Override
    public int onStartCommand( final Intent intent, int flags, int startId )
    {
        ++activeTasks;
        new AsyncTask< Void, Void, String >()
        {
            @Override
            protected String doInBackground( Void... params )
            {
                return process( intent );
            }

            @Override
            protected void onPostExecute( String action )
            {
                // the broadcast carries the request's extras
                Intent result = new Intent( action );
                result.addCategory( Intent.CATEGORY_DEFAULT );
                result.putExtras( intent );
                LocalBroadcastManager.getInstance( AudioCacheLoader.this ).sendBroadcast( result );
                // Stops only once the last request has been answered. stopForeground(true) also
                // removes the notification that the subclasses post.
                if ( --activeTasks == 0 )
                {
                    stopForeground( true );
                    stopSelf();
                }
            }
        }.execute();
        // A killed service is not restarted, and requests that were not yet answered are not
        // delivered again.
        return START_NOT_STICKY;
    }

    /**
     * Runs on the background task.
     *  @return (String) The action of the broadcast that reports the outcome.
     */
    String process( Intent request )
    {
        String filename = request.getStringExtra( "com.eltaRix.kicauburungserindit.extra.FILENAME" );
        try
        {
            // A name marked as not found counts as absent even when a file of that name exists
            // again.
            AudioCacheMap map = AudioCacheService.isNotFound( this, filename ) ? null : readMap( filename );
            if ( map == null )
                return "com.eltaRix.kicauburungserindit.AudioCacheLoader.broadcast.FILE_NOT_FOUND";

            AudioCacheService.registerCacheMap( filename, map );
            return "com.eltaRix.kicauburungserindit.AudioCacheLoader.broadcast.LOADED";
        }
        catch ( IOException exc )
        {
            // A malformed line in the file also ends up here, and no map is registered then.
            return "com.eltaRix.kicauburungserindit.AudioCacheLoader.broadcast.ERROR";
        }
    }

    /**
     * Reads the app's file of the given name into a new map.
     *  @return (AudioCacheMap) The map, or null when there is no such file.
     */
    AudioCacheMap readMap( String filename ) throws IOException
    {
        if ( !getFileStreamPath( filename ).exists() )
            return null;

        // A fresh map with no delete listener. On a read error it is dropped without being
        // registered.
        AudioCacheMap map = new AudioCacheMap( null );
        try ( InputStream stream = openFileInput( filename ) )
        {
            map.readFrom( stream );
        }
        return map;
    }
}
