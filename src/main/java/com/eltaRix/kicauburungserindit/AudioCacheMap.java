/*
 * Keeps cache items in a concurrent map keyed by remote URI. Writes create an item on first use;
 * reads of unknown keys answer with placeholders and add nothing. File names resolve against an
 * AudioCache folder on external storage. Replacing a name deletes the old file on an AsyncTask and
 * reports the result to deleteListener. Status changes go to cacheItemListener. mergeFrom copies
 * items between maps, and writeTo and readFrom convert the map to and from its tab-separated text.
 */
package com.eltaRix.kicauburungserindit;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cached audio items by key (remote URI). Its text form, written by AudioCacheSaver and
 * AudioCacheUpdater and read by AudioCacheLoader, is one line per item: key, file name, status,
 * dirty flag and progress, separated by tabs.
 */
public class AudioCacheMap
{
    /**
     * Called after the background deletion started by setFileName ends, with the old absolute
     * path. Success is also true when the file had already gone by the time the task ran.
     */
    public interface DeleteListener
    {
        void onDeleted( String key, String path, boolean success );
    }

    /** Shared placeholder; listeners are never attached to it. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap( null );

    /**
     * Called only when setStatus actually changes an item's status; setting the same status again
     * sends nothing.
     */
    public StatusListener cacheItemListener;

    public DeleteListener deleteListener;

    /**
     * ConcurrentHashMap lets writeTo, mergeFrom and isFileNameTaken iterate while other threads
     * add items. It rejects null keys, which is why find checks for null before looking up.
     */
    private final Map< String, CacheItem > items = new ConcurrentHashMap<>();

    public AudioCacheMap( DeleteListener deleteListener )
    {
        this.deleteListener = deleteListener;
    }

    public boolean isCached( String key )
    {
        CacheItem item = find( key );
        // Cached needs both the dirty flag and a file name. setFileName clears dirty, so an item
        // with a fresh name counts as cached only once setDirty(key, true) follows.
        return ( item != null ) && item.dirty && ( item.fileName.length() > 0 );
    }

    public String getPath( String key )
    {
        CacheItem item = find( key );
        if ( ( item == null ) || ( item.fileName.length() == 0 ) )
            return "";
        // The directory is computed again on each call, so the path is never stored in the item.
        return new File( getCacheDirectory(), item.fileName ).getPath();
    }

    public boolean containsItem( String key )
    {
        return find( key ) != null;
    }

    public CacheItem getItem( String key )
    {
        CacheItem item = find( key );
        // An unknown key gets a new placeholder whose key is empty. Changes made to that
        // placeholder are not kept in the map.
        return ( item != null ) ? item : CacheItem.empty();
    }

    public void setDirty( String key, boolean dirty )
    {
        // Every setter goes through obtain, so setting any field of an unknown key creates its
        // item, with status READY.
        obtain( key ).dirty = dirty;
    }

    public void setStatus( String key, CacheItem.Status status )
    {
        CacheItem item = obtain( key );
        if ( item.status != status )
        {
            item.status = status;
            // The field is read into a local once, so the null check and the call see the same
            // listener.
            StatusListener listener = cacheItemListener;
            if ( listener != null )
                listener.onStatusChanged( key, status );
        }
    }

    public void setProgress( String key, int progress )
    {
        obtain( key ).progress = progress;
    }

    public String getCacheDirectory()
    {
        return new File( Environment.getExternalStorageDirectory(), "AudioCache" ).getPath();
    }

    /**
     * Gives a file name that no item of this map uses and no file in the cache directory has.
     */
    public String generateFileName( String key )
    {
        // Example: a key whose hashCode is 255 gives "ff". If "ff" is taken, the loop tries
        // "ff_1", then "ff_2", and so on. A negative hash code gives eight hex digits, because
        // toHexString treats it as unsigned.
        String base = Integer.toHexString( key.hashCode() );
        String filename = base;
        for ( int number = 1; isFileNameTaken( filename ); ++number )
            filename = base + "_" + number;
        return filename;
    }

    /**
     * Gives the item a new file name. The file it had is no longer its cached copy: it is deleted,
     * and the outcome is reported to the delete listener.
     */
    public void setFileName( final String key, String filename )
    {
        CacheItem item = obtain( key );
        if ( !filename.equals( item.fileName ) )
        {
            // The old path must be read before fileName changes, since getPath resolves the
            // current name.
            final String oldPath = getPath( key );
            item.fileName = filename;
            // No file has been downloaded under the new name yet, so the item stops counting as
            // cached.
            item.dirty = false;
            // An item that had no name yet gives an empty path, and then nothing is deleted.
            if ( ( oldPath.length() > 0 ) && new File( oldPath ).exists() )
            {
                new FileDeleteTask( ( boolean success ) ->
                {
                    DeleteListener listener = deleteListener;
                    if ( listener != null )
                        listener.onDeleted( key, oldPath, success );
                } ).execute( oldPath );
            }
        }
    }

    /**
     * Brings the other map's selections into this one: the items this map lacks, and the other
     * map's dirty items over this map's.
     */
    public void mergeFrom( AudioCacheMap other )
    {
        for ( CacheItem item : other.items.values() )
        {
            // A dirty item from the other map replaces this map's item; a clean one only fills a
            // key this map lacks. Copies are stored, so the two maps never share CacheItem
            // objects.
            if ( item.dirty || !items.containsKey( item.key ) )
                items.put( item.key, copy( item ) );
        }
    }

    public void writeTo( OutputStream stream ) throws IOException
    {
        // The writer is flushed but not closed, so the caller keeps ownership of the stream and
        // closes it.
        Writer writer = new OutputStreamWriter( stream, StandardCharsets.UTF_8 );
        for ( CacheItem item : items.values() )
        {
            writer.write( item.key + "\t" + item.fileName + "\t" + item.status.name() + "\t"
                + item.dirty + "\t" + item.progress + "\n" );
        }
        writer.flush();
    }

    public void readFrom( InputStream stream ) throws IOException
    {
        BufferedReader reader
            = new BufferedReader( new InputStreamReader( stream, StandardCharsets.UTF_8 ) );
        String line;
        while ( ( line = reader.readLine() ) != null )
        {
            // The limit of -1 keeps trailing empty fields, so a line with an empty file name still
            // splits into five fields.
            String[] fields = line.split( "\t", -1 );
            // A line with fewer than five fields, an unknown status name or a non-numeric progress
            // throws here. Items read before the bad line stay in the map.
            try
            {
                CacheItem item = new CacheItem( fields[ 0 ] );
                item.fileName = fields[ 1 ];
                item.status = CacheItem.Status.valueOf( fields[ 2 ] );
                item.dirty = Boolean.parseBoolean( fields[ 3 ] );
                item.progress = Integer.parseInt( fields[ 4 ] );
                items.put( item.key, item );
            }
            catch ( RuntimeException exc )
            {
                throw new IOException( "Malformed cache line: " + line, exc );
            }
        }
    }

    private CacheItem find( String key )
    {
        return ( key != null ) ? items.get( key ) : null;
    }

    private CacheItem obtain( String key )
    {
        // computeIfAbsent creates the item atomically, so two threads setting fields of the same
        // new key work on one item.
        return items.computeIfAbsent( key, CacheItem::new );
    }

    private boolean isFileNameTaken( String filename )
    {
        for ( CacheItem item : items.values() )
        {
            // Names held by items are checked before the disk, so a name whose file has not been
            // written yet still counts as taken.
            if ( item.fileName.equals( filename ) )
                return true;
        }
        return new File( getCacheDirectory(), filename ).exists();
    }

    private static CacheItem copy( CacheItem item )
    {
        CacheItem copy = new CacheItem( item.key );
        copy.fileName = item.fileName;
        copy.status = item.status;
        copy.dirty = item.dirty;
        copy.progress = item.progress;
        return copy;
    }
}
