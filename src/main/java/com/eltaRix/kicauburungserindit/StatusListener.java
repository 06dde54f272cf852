package com.eltaRix.kicauburungserindit;

public interface StatusListener
{
    /**
     * @param filename (String) The key (remote URI) of the item whose status changed.
     */
    void onStatusChanged( String filename, CacheItem.Status status );
}
