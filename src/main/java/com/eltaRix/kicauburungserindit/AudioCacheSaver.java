package com.eltaRix.kicauburungserindit;

import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME to the app's file of that name and broadcasts the
 * outcome. It is started with startForegroundService, so it runs in the foreground until its
 * requests are done.
 */
public class AudioCacheSaver
    extends AudioCacheLoader
{
    /**
     * AudioCacheUpdater sets 2, so the two services post separate foreground notifications.
     */
    int notificationId = 1;

    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        // Android requires a service started with startForegroundService to go foreground at once.
        startForeground( notificationId,
            new NotificationCompat.Builder( this, "audio_cache" )
                .setCategory( NotificationCompat.CATEGORY_SERVICE )
                .setSmallIcon( android.R.drawable.stat_notify_sync )
                .build() );

        // The superclass counts the request and leaves the foreground when the last one is done.
        return super.onStartCommand( intent, flags, startId );
    }

    @Override
    String process( Intent request )
    {
        String filename = request.getStringExtra( "com.eltaRix.kicauburungserindit.extra.FILENAME" );
        AudioCacheMap map = AudioCacheService.getCacheMap( filename );
        // With no registered map nothing is written, and any file already there stays as it is.
        if ( map == null )
            return "com.eltaRix.kicauburungserindit.AudioCacheSaver.broadcast.CANCELLED";

        try
        {
            writeMap( filename, map );
            return "com.eltaRix.kicauburungserindit.AudioCacheSaver.broadcast.SAVED";
        }
        catch ( IOException exc )
        {
            return "com.eltaRix.kicauburungserindit.AudioCacheSaver.broadcast.ERROR";
        }
    }

    void writeMap( String filename, AudioCacheMap map ) throws IOException
    {
        // MODE_PRIVATE replaces whatever the file held before.
        try ( OutputStream stream = openFileOutput( filename, MODE_PRIVATE ) )
        {
            map.writeTo( stream );
        }
    }
}
