package com.eltaRix.kicauburungserindit;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: the item KEY is set
 * as downloaded to PATH in the map of AUDIO_CACHE_FILENAME, which is then written to its file.
 * Runs in the foreground like AudioCacheSaver.
 */
public class AudioCacheUpdater
    extends AudioCacheSaver
{
    public AudioCacheUpdater()
    {
        // Differs from AudioCacheSaver's 1, so each service keeps its own notification.
        notificationId = 2;
    }

    @Override
    String process( Intent request )
    {
        String filename = request.getStringExtra( "com.eltaRix.kicauburungserindit.extra.AUDIO_CACHE_FILENAME" );
        String key = request.getStringExtra( "com.eltaRix.kicauburungserindit.extra.KEY" );
        String path = request.getStringExtra( "com.eltaRix.kicauburungserindit.extra.PATH" );
        try
        {
            // the registered map of the file, else the file itself, else a new map
            AudioCacheMap map = AudioCacheService.getCacheMap( filename );
            if ( map == null )
                map = readMap( filename );
            if ( map == null )
                map = new AudioCacheMap( null );

            // Must come before setDirty, because a new file name clears dirty and deletes the
            // item's old file.
            map.setFileName( key, new File( path ).getName() );
            map.setStatus( key, CacheItem.Status.DOWNLOADED );
            map.setDirty( key, true );

            // When the map is the registered one, the change is in memory as well as in the file.
            writeMap( filename, map );
            return "com.eltaRix.kicauburungserindit.AudioCacheUpdater.broadcast.SAVED";
        }
        catch ( IOException exc )
        {
            return "com.eltaRix.kicauburungserindit.AudioCacheUpdater.broadcast.ERROR";
        }
    }
}
