package com.eltaRix.kicauburungserindit;

/**
 * AudioCacheMap calls this only when a status really changes.
 */
public interface StatusListener
{
    /**
     * @param fromUri (String) The key (remote URI) of the item whose status changed.
     */
    void onStatusChanged( String fromUri, CacheItem.Status status );
}
