package com.eltaRix.kicauburungserindit;

/**
 * One cached audio item, keyed by its remote URI.
 */
public class CacheItem
{
    public enum Status
    {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public String key;

    /** Name of the local file inside the cache directory; empty while there is none. */
    public String fileName = "";

    public Status status = Status.READY;

    /** Set once the item has been selected (downloaded) so that it is saved with the map. */
    public boolean dirty;

    /**
     * No range is enforced; readFrom accepts any int.
     */
    public int progress;

    public CacheItem( String key )
    {
        this.key = key;
    }

    /**
     * The placeholder returned for unknown keys.
     */
    public static CacheItem empty()
    {
        // A new item on each call that is never stored, so changes made to it are lost.
        return new CacheItem( "" );
    }
}
