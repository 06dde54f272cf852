/*
 * Declares the operations on audio cache items, each addressed by its remote URI: queries of an
 * item's cached state and local path, setters for its dirty flag, status and progress, and
 * requests to download or delete its file.
 */
package com.eltaRix.kicauburungserindit;

import android.app.PendingIntent;

public interface AudioCacheInterface
{
    boolean isCached( String fromUri );

    String getCachePath( String fromUri );

    boolean hasItem( String fromUri );

    CacheItem getCacheItem( String fromUri );

    void setItemDirty( String fromUri, boolean dirty );

    void setItemStatus( String fromUri, CacheItem.Status status );

    void setItemProgress( String fromUri, int progress );

    boolean downloadFile( String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent );

    boolean downloadIfNeeded( String fromUri );

    boolean deleteFile( String fromUri );
}
