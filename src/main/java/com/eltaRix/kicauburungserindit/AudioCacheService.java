/*
 * Keeps a cache of downloaded audio files, keyed by source URI, in an AudioCacheMap, and
 * coordinates separate services that download files, load and save cache maps by cache-file name,
 * and update cache files that are not currently selected. Requests arrive either as start intents
 * in onStartCommand or as calls through the AudioCacheInterface methods reached via onBind.
 * Results come back as local broadcasts to four inner receivers, which update item status, the
 * pending-download set and the download counter, then rebroadcast AudioCache events to clients.
 * Shared state includes the current map and file name, one in-flight save and load name, and
 * activity and save timestamps that decide whether a save is due. onCreate must register the
 * receivers before any request; onDestroy unregisters them and saves unsaved changes.
 */
package com.eltaRix.kicauburungserindit;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get this instance through ServiceBinder, so bound calls and start commands share
 * one cacheMap, one counter and one set of receivers.
 */
public class AudioCacheService
    extends Service
    implements AudioCacheInterface
{
    /**
     * Name of the selected cache file, or empty when none is selected. It is the fallback target
     * for SAVE_CACHE and LOAD_CACHE. downloadFile stamps it on each download so
     * FileDownloaderReceiver can tell whether a result still belongs to the selected file.
     */
    String currentFileName = "";

    //==============================================================================================
    // BEGIN variables
    //==============================================================================================

    private static Map< String, AudioCacheMap > audioCacheMaps;

    /**
     * Given to every AudioCacheMap this service builds, including maps adopted from the registry.
     * It turns the map's deletion outcome into a DELETED broadcast with key and path, or an ERROR
     * broadcast with a formatted message.
     */
    private AudioCacheMap.DeleteListener deleteListener
        = ( String key, String path, boolean success ) ->
        {
            if ( success )
                broadcastDeleted( key, path );
            else
                broadcastErrorMessage( key, getString( R.string.unable_to_delete_file, path ) );
        };

    /**
     * Field initializers run in textual order, so deleteListener is already assigned here.
     * Declaring this field above it would hand the map a null listener.
     */
    AudioCacheMap cacheMap = new AudioCacheMap( deleteListener );

    /**
     * Attached to the active map in onCreate, selectCacheFile and the loader receiver. Each item
     * status change passes through here, so every such change also marks the cache as modified.
     */
    private StatusListener cacheItemListener
        = ( String fromUri, CacheItem.Status status ) ->
    {
        // Moving lastActivityTime past lastSaveTime is what makes hasUnsavedChanges true, so any
        // status change schedules a later save.
        lastActivityTime = System.currentTimeMillis();

        broadcastStatusChange( fromUri, status );

        // Optional extra observer, called after the broadcast has gone out.
        if ( this.statusListener != null )
            this.statusListener.onStatusChanged( fromUri, status );
    };

    /**
     * Obtained in onCreate; every receiver registration and every outgoing broadcast goes through
     * it, so broadcasts stay inside this process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Each receiver field is null while unregistered. onCreate registers only when the field is
     * null, and onDestroy unregisters and nulls it, so a receiver is never registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheSaverReceiver saverReceiver;

    private AudioCacheLoaderReceiver loaderReceiver;

    private AudioCacheUpdaterReceiver updaterReceiver;

    private StatusListener statusListener;

    /**
     * Used by the PROGRESS handler to repost the foreground notification under the same id that
     * startForeground used.
     */
    private NotificationManager notificationManager;

    /**
     * Built once by createNotificationBuilder and reused, so content text and progress set on it
     * persist into later builds.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Cache file whose save is in flight, or empty. startSaving will not start a second save under
     * the same name, and the saver receiver ignores outcomes for any other name.
     */
    private String savingFileName;

    /**
     * Value of lastActivityTime that the most recent confirmed save covered.
     */
    private long lastSaveTime;

    /**
     * Snapshot of lastActivityTime taken when the current save started; it becomes lastSaveTime
     * only on SAVED. Example: activity at 1000, save starts (snapshot 1000), a status change at
     * 1500, then SAVED sets lastSaveTime to 1000 < 1500, so the later change still counts as
     * unsaved.
     */
    private long savingActivityTime;

    /**
     * Time of the last change to cache state, from status changes, a completed load or a merge.
     */
    private long lastActivityTime;

    /**
     * Cache file to load once the in-flight save ends, whether by SAVED, CANCELLED or ERROR; it is
     * cleared once its load starts.
     */
    private String queuedFileName = "";

    /**
     * Cache file whose load is in flight, or empty. loadCache skips a repeat request for this
     * name, and the loader receiver ignores outcomes for other names.
     */
    private String loadingFileName;

    private int activeDownloadCount;

    /**
     * URIs whose downloads are outstanding. It is reset to null whenever it becomes empty, so both
     * null and empty mean nothing is pending.
     */
    private Set< String > pendingDownloads;

    //==============================================================================================
    // END variables
    //==============================================================================================


    public static void registerCacheMap( String filename, AudioCacheMap cacheMap )
    {
        // Null or empty names are ignored. The registry is created on first use and is static, so
        // registered maps outlive this service instance.
        if ( ( filename != null ) && ( filename.length() > 0 ) )
        {
            if ( audioCacheMaps == null )
                audioCacheMaps = new ConcurrentHashMap<>();
            if ( audioCacheMaps != null )
            {
                // A null map removes the entry instead of storing it, because ConcurrentHashMap
                // rejects null values.
                if ( cacheMap != null )
                {
                    audioCacheMaps.put( filename, cacheMap );
                }
                else
                {
                    audioCacheMaps.remove( filename );
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when nothing
     * is registered under the name.
     */
    public static AudioCacheMap getCacheMap( String filename )
    {
        if ( ( filename != null ) && ( filename.length() > 0 ) )
        {
            if ( audioCacheMaps != null )
                return audioCacheMaps.get( filename );
        }

        return null;
    }

    /**
     * Name of the private SharedPreferences file that holds the not-found flags.
     */
    private static final String CACHE_FILENAME = "AudioCacheService";


    /**
     * Flags are stored per cache file under this prefix; for a file "a.cache" the key is
     * "notfound_a.cache".
     */
    private static final String KEY_NOTFOUND_PREFIX = "notfound_";

    /**
     * Callers must pass a non-null filename. An empty name returns false without reading
     * preferences, and an unflagged name also reads as false.
     */
    static boolean isNotFound( Context context, String filename )
    {
        if ( filename.length() > 0 )
        {
            SharedPreferences cachePrefs
                = context.getSharedPreferences( CACHE_FILENAME, MODE_PRIVATE );
            if ( cachePrefs != null )
            {
                return cachePrefs.getBoolean( KEY_NOTFOUND_PREFIX + filename, false );
            }
        }

        return false;
    }

    /**
     * Sets the flag that isNotFound reads. Null or empty names are ignored.
     */
    private static void markNotFound( Context context, String filename )
    {
        if ( ( filename != null ) && ( filename.length() > 0 ) )
        {
            SharedPreferences cachePrefs
                = context.getSharedPreferences( CACHE_FILENAME, MODE_PRIVATE );
            if ( cachePrefs != null )
            {
                SharedPreferences.Editor editor = cachePrefs.edit();
                if ( editor != null )
                {
                    editor.putBoolean( KEY_NOTFOUND_PREFIX + filename, true );

                    // apply updates the in-memory preferences at once and writes to disk
                    // asynchronously, so an isNotFound call that follows immediately already sees
                    // true.
                    editor.apply();
                }
            }
        }
    }

    /**
     * A new binder wrapping this service is created for each bind.
     */
    @Override
    public IBinder onBind( Intent intent )
    {
        return new ServiceBinder< AudioCacheService >( this );
    }

    /**
     * Creates the notification channel before any startForeground call can need it, then prepares
     * the map and registers the four receivers.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance( this );

        notificationManager
            = (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE );

        // The channel id "audio_cache" must match the id passed to the builder in
        // createNotificationBuilder. Low importance, no badge, lights or vibration, and hidden on
        // the lock screen keep the download notification quiet.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
        {
            NotificationChannel channel
                = new NotificationChannel( "audio_cache",
                    getString( R.string.audio_manager_notification_channel ),
                    NotificationManager.IMPORTANCE_LOW );
            channel.setLockscreenVisibility( Notification.VISIBILITY_SECRET );
            channel.setShowBadge( false );
            channel.enableLights( false );
            channel.enableVibration( false );

            notificationManager.createNotificationChannel( channel );
        }

        // A missing map or the EMPTY instance is replaced with a fresh map, so the listener below
        // is never attached to EMPTY.
        if ( ( cacheMap == null ) || ( cacheMap == AudioCacheMap.EMPTY ) )
        {
            cacheMap = new AudioCacheMap( deleteListener );
        }
        // The constructor only receives deleteListener; status changes are wired separately here.
        cacheMap.cacheItemListener = cacheItemListener;

        // register downloader broadcast receiver
        if ( downloaderReceiver == null )
        {
            // These five FileDownloader outcomes drive item status, progress notifications and the
            // download counter in FileDownloaderReceiver.
            IntentFilter intentFilter = new IntentFilter( "com.eltaRix.kicauburungserindit.FileDownloader.broadcast.DOWNLOADED" );
            intentFilter.addAction( "com.eltaRix.kicauburungserindit.FileDownloader.broadcast.DOWNLOADING" );
            intentFilter.addAction( "com.eltaRix.kicauburungserindit.FileDownloader.broadcast.PROGRESS" );
            intentFilter.addAction( "com.eltaRix.kicauburungserindit.FileDownloader.broadcast.CANCELLED" );
            intentFilter.addAction( "com.eltaRix.kicauburungserindit.FileDownloader.broadcast.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

            // Only local broadcasts reach these receivers, since they are registered through
            // LocalBroadcastManager.
            downloaderReceiver = new FileDownloaderReceiver();
            if ( downloaderReceiver != null )
                localBroadcastManager.registerReceiver( downloaderReceiver, intentFilter );
        }

        // register saver broadcast receiver
        if ( saverReceiver == null )
        {
            IntentFilter intentFilter = new IntentFilter( "com.eltaRix.kicauburungserindit.AudioCacheSaver.broadcast.SAVED" );
            intentFilter.addAction( "com.eltaRix.kicauburungserindit.AudioCacheSaver.broadcast.CANCELLED" );
            intentFilter.addAction( "com.eltaRix.kicauburungserindit.AudioCacheSaver.broadcast.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

            saverReceiver = new AudioCacheSaverReceiver();
            if ( saverReceiver != null )
            {
                localBroadcastManager.registerReceiver( saverReceiver, intentFilter );

                // Registration starts with no save in flight; the same is done for loads below.
                savingFileName = "";
            }
        }

        // register loader broadcast receiver
        if ( loaderReceiver == null )
        {
            IntentFilter intentFilter = new IntentFilter( "com.eltaRix.kicauburungserindit.AudioCacheLoader.broadcast.LOADED" );
            intentFilter.addAction( "com.eltaRix.kicauburungserindit.AudioCacheLoader.broadcast.FILE_NOT_FOUND" );
            intentFilter.addAction( "com.eltaRix.kicauburungserindit.AudioCacheLoader.broadcast.CANCELLED" );
            intentFilter.addAction( "com.eltaRix.kicauburungserindit.AudioCacheLoader.broadcast.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

            loaderReceiver = new AudioCacheLoaderReceiver();
            if ( loaderReceiver != null )
            {
                localBroadcastManager.registerReceiver( loaderReceiver, intentFilter );

                loadingFileName = "";
            }
        }

        // register updater broadcast receiver
        if ( updaterReceiver == null )
        {
            // Outcomes of AudioCacheUpdater, which handles downloads that finished for a cache
            // file other than the current one.
            IntentFilter intentFilter = new IntentFilter( "com.eltaRix.kicauburungserindit.AudioCacheUpdater.broadcast.SAVED" );
            intentFilter.addAction( "com.eltaRix.kicauburungserindit.AudioCacheUpdater.broadcast.CANCELLED" );
            intentFilter.addAction( "com.eltaRix.kicauburungserindit.AudioCacheUpdater.broadcast.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if ( updaterReceiver != null )
            {
                localBroadcastManager.registerReceiver( updaterReceiver, intentFilter );
            }
        }
    }

    /**
     * Receivers are unregistered first, so no late broadcast can touch state that is being torn
     * down. Any save started here reports to nobody, because the saver receiver is already gone.
     */
    @Override
    public void onDestroy()
    {
        // unregister broadcast receivers
        if ( downloaderReceiver != null )
        {
            localBroadcastManager.unregisterReceiver( downloaderReceiver );
            downloaderReceiver = null;
        }
        if ( saverReceiver != null )
        {
            localBroadcastManager.unregisterReceiver( saverReceiver );
            saverReceiver = null;
            savingFileName = "";
        }
        if ( loaderReceiver != null )
        {
            localBroadcastManager.unregisterReceiver( loaderReceiver );
            loaderReceiver = null;
            loadingFileName = "";
        }
        if ( updaterReceiver != null )
        {
            localBroadcastManager.unregisterReceiver( updaterReceiver );
            updaterReceiver = null;
        }

        // savingFileName was cleared above, so this starts a save even if one for the same file
        // was already in flight. The map stays reachable by the saver through the static registry.
        saveCurrentIfChanged();

        if ( cacheMap != null )
        {
            // Registered maps outlive the service, so their callbacks are detached here to stop
            // them reaching this instance.
            cacheMap.cacheItemListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    /**
     * Only defers to the superclass; the cache map is not trimmed on low memory.
     */
    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action and expects an intent with a non-null action.
     * START_NOT_STICKY means the system does not recreate the service after killing it just to
     * redeliver commands.
     */
    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        // process intent
        String action = intent.getAction();
        if ( action.equals( "com.eltaRix.kicauburungserindit.AudioCache.action.START" ) )
        {
            // service starting...
        }
        else if ( action.equals( "com.eltaRix.kicauburungserindit.AudioCache.action.SAVE_CACHE" ) )
        {
            // When no name is given and currentFileName is empty, filename stays null or empty,
            // and startSaving then does nothing.
            String filename = intent.getStringExtra( "com.eltaRix.kicauburungserindit.extra.FILENAME" );
            if ( ( filename == null ) || ( filename.length() == 0 ) )
            {
                // no filename to save given; use current file
                if ( ( currentFileName != null ) && ( currentFileName.length() > 0 ) )
                {
                    filename = currentFileName;
                }
            }
            // With ONLY_IF_CHANGED set, a save is skipped when no activity has happened since the
            // last confirmed save.
            boolean onlyIfChanged = intent.getBooleanExtra( "com.eltaRix.kicauburungserindit.extra.ONLY_IF_CHANGED", false );
            if ( !onlyIfChanged || hasUnsavedChanges() )
                saveCache( filename );
        }
        else if ( action.equals( "com.eltaRix.kicauburungserindit.AudioCache.action.LOAD_CACHE" ) )
        {
            String filename = intent.getStringExtra( "com.eltaRix.kicauburungserindit.extra.FILENAME" );
            if ( ( filename == null ) || ( filename.length() == 0 ) )
            {
                // no filename to load given; use current file
                if ( ( currentFileName != null ) && ( currentFileName.length() > 0 ) )
                {
                    filename = currentFileName;
                }
            }
            // loadCache ignores a null or empty name and a name already loading.
            loadCache( filename );
        }
        else if ( action.equals( "com.eltaRix.kicauburungserindit.AudioCache.action.SET_ITEM" ) )
        {
            // nothing to do
        }
        else if ( action.equals( "com.eltaRix.kicauburungserindit.AudioCache.action.DOWNLOAD" ) )
        {
            // FROM_URI is the cache key. AUTOPLAY and AUTOPLAY_INTENT are carried through to the
            // downloader and fired when the file arrives.
            String fromUri = intent.getStringExtra( "com.eltaRix.kicauburungserindit.extra.FROM_URI" );
            boolean overwrite = intent.getBooleanExtra( "com.eltaRix.kicauburungserindit.extra.OVERWRITE", false );
            boolean autoplay = intent.getBooleanExtra( "com.eltaRix.kicauburungserindit.extra.AUTOPLAY", false );
            PendingIntent autoplayIntent
                = intent.getParcelableExtra( "com.eltaRix.kicauburungserindit.extra.AUTOPLAY_INTENT" );
            downloadFile( fromUri, overwrite, autoplay, autoplayIntent );
        }
        else if ( action.equals( "com.eltaRix.kicauburungserindit.AudioCache.action.DELETE" ) )
        {
            String fromUri = intent.getStringExtra( "com.eltaRix.kicauburungserindit.extra.FROM_URI" );
            deleteFile( fromUri );
        }

        // Commands are not redelivered if the process dies.
        return START_NOT_STICKY;
    }

    /**
     * Only defers to the superclass; removing the task does not stop downloads or trigger a save
     * here.
     */
    @Override
    public void onTaskRemoved( Intent rootIntent )
    {
        super.onTaskRemoved( rootIntent );
    }

    /**
     * Returning true makes the system call onRebind, not onBind, when clients bind again.
     */
    @Override
    public boolean onUnbind( Intent intent )
    {
        // Return the ability to accept rebinding
        return true;
    }

    /**
     * These accessors delegate to the active map and fall back to false, "", or CacheItem.empty()
     * when cacheMap is null, which it is after onDestroy.
     */
    @Override
    public boolean isCached( final String fromUri )
    {
        if ( cacheMap != null )
            return cacheMap.isCached( fromUri );
        return false;
    }

    @Override
    public String getCachePath( final String fromUri )
    {
        if ( cacheMap != null )
            return cacheMap.getPath( fromUri );
        return "";
    }

    @Override
    public boolean hasItem( final String fromUri )
    {
        if ( cacheMap != null )
            return cacheMap.containsItem( fromUri );
        return false;
    }

    @Override
    public CacheItem getCacheItem( final String fromUri )
    {
        if ( cacheMap != null )
            return cacheMap.getItem( fromUri );
        return CacheItem.empty();
    }

    /**
     * Setters are silently dropped when there is no active map. Status changes that do land
     * trigger cacheItemListener.
     */
    @Override
    public void setItemDirty( String fromUri, final boolean dirty )
    {
        if ( cacheMap != null )
            cacheMap.setDirty( fromUri, dirty );
    }

    @Override
    public void setItemStatus( String fromUri, final CacheItem.Status status )
    {
        if ( cacheMap != null )
            cacheMap.setStatus( fromUri, status );
    }

    @Override
    public void setItemProgress( String fromUri, int progress )
    {
        if ( cacheMap != null )
            cacheMap.setProgress( fromUri, progress );
    }

    /**
     * Returns true when the URI is already pending, is already cached with its file present, or a
     * download was started. It returns false for a missing map, a null or empty URI, or when
     * ConnectivityChecker reports no connection. Every path that returns without starting a
     * download undoes the counter increment below.
     */
    @Override
    public boolean downloadFile( final String fromUri, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent )
    {
        // Checked before the increment, so repeated requests for a pending URI cannot raise the
        // counter twice.
        if ( isDownloadPending( fromUri ) )
            return true;

        // Content text is cleared because the shared builder may still hold the name from a
        // previous download.
        Notification notification
            = createNotificationBuilder()
                .setContentText( "" )
                .build();

        // Every increment here must be matched by exactly one decrement in a DOWNLOADED, CANCELLED
        // or ERROR handler, or below when no download is started. Those handlers are in
        // FileDownloaderReceiver and AudioCacheUpdaterReceiver. The service leaves the foreground
        // state only when the count falls back to zero.
        ++activeDownloadCount;

        // The service enters the foreground before the decision is made. PROGRESS updates reuse
        // this id, so they replace this notification.
        startForeground( R.id.audio_download_notification, notification );

        if ( ( cacheMap != null ) && ( fromUri != null ) && ( fromUri.length() > 0 ) )
        {
            // get item from cache
            if ( !overwrite && cacheMap.isCached( fromUri ) )
            {
                String path = cacheMap.getPath( fromUri );
                File file = new File( path );
                // The map can report an item as cached while its file is gone. In that case
                // control falls through to a fresh download.
                if ( file.exists() )
                {
                    // already in cache...

                    // ensure cache status is correctly set to 'ready'
                    cacheMap.setStatus( fromUri, CacheItem.Status.READY );

                    // broadcast results so clients can retrieve file
                    Intent intent = new Intent();
                    intent.setAction( "com.eltaRix.kicauburungserindit.AudioCache.broadcast.ALREADY_IN_CACHE" );
                    intent.addCategory( Intent.CATEGORY_DEFAULT );
                    intent.putExtra( "com.eltaRix.kicauburungserindit.extra.FROM_URI", fromUri );
                    intent.putExtra( "com.eltaRix.kicauburungserindit.extra.TO_PATH", path );
                    localBroadcastManager.sendBroadcast( intent );

                    // No download was started for this request, so its increment is undone here.
                    --activeDownloadCount;
                    if ( activeDownloadCount <= 0 )
                    {
                        activeDownloadCount = 0;
                        stopForeground( true );
                    }

                    return true;
                }
            }

            // check for internet connection
            if ( ConnectivityChecker.isConnected() )
            {
                // set status to 'queued'
                cacheMap.setStatus( fromUri, CacheItem.Status.QUEUED );

                // create cache directory if one doesn't already exist
                File cacheDir = new File( cacheMap.getCacheDirectory() );
                // mkdirs returns false when the directory already exists; the result is ignored
                // because only existence matters.
                cacheDir.mkdirs();

                // generate file name
                String filename = cacheMap.generateFileName( fromUri );

                // set new file name
                cacheMap.setFileName( fromUri, filename );

                // create download intent
                Intent downloadIntent = new Intent( this, FileDownloader.class );
                // setFileName has just run, so getPath already yields the newly generated file
                // name. Reordering these calls would send the old path.
                downloadIntent.putExtra( "com.eltaRix.kicauburungserindit.extra.FROM_URI", fromUri );
                downloadIntent.putExtra( "com.eltaRix.kicauburungserindit.extra.TO_PATH", cacheMap.getPath( fromUri ) );
                downloadIntent.putExtra( "com.eltaRix.kicauburungserindit.extra.ACCEPT_HEADER", "audio/*" ); // MediaType.AUDIO wildcard
                downloadIntent.putExtra( "com.eltaRix.kicauburungserindit.extra.AUTOPLAY", autoplay );
                // Records which cache file was selected when the request was made. If the user
                // switches files before the result arrives, FileDownloaderReceiver routes the
                // result to AudioCacheUpdater.
                downloadIntent.putExtra( "com.eltaRix.kicauburungserindit.extra.AUDIO_CACHE_FILENAME", currentFileName );
                downloadIntent.putExtra( "com.eltaRix.kicauburungserindit.extra.TIMESTAMP", System.currentTimeMillis() );
                if ( autoplayIntent != null )
                    downloadIntent.putExtra( "com.eltaRix.kicauburungserindit.extra.AUTOPLAY_INTENT", autoplayIntent );

                // The downloader is always told not to overwrite. The overwrite argument only
                // decides whether an existing cached copy is reused above.
                downloadIntent.putExtra( "com.eltaRix.kicauburungserindit.extra.OVERWRITE", false );

                ArrayList< String > unacceptables = new ArrayList<>();
                unacceptables.add( "text/html" );
                downloadIntent.putStringArrayListExtra( "com.eltaRix.kicauburungserindit.extra.UNACCEPTABLE_MIME_TYPES", unacceptables );

                // start download and add to pending download set
                startService( downloadIntent );
                // The DOWNLOADING broadcast adds the URI again; a set ignores the duplicate.
                addPendingDownload( fromUri );

                return true;
            }
        }

        // Reached for a null map, a null or empty URI, or no connection.
        --activeDownloadCount;
        if ( activeDownloadCount <= 0 )
        {
            activeDownloadCount = 0;
            stopForeground( true );
        }

        return false;
    }

    /**
     * Reuses a cached copy if one exists and does not autoplay.
     */
    @Override
    public boolean downloadIfNeeded( final String fromUri )
    {
        return downloadFile( fromUri, false, false, null );
    }

    /**
     * Returns true only when ConnectivityChecker reports a connection and the item is cached, even
     * if the path turns out empty or the file is already missing. The actual removal is
     * asynchronous, and its outcome arrives through the task listener.
     */
    @Override
    public boolean deleteFile( final String fromUri )
    {
        if ( ( cacheMap != null ) && ( fromUri != null ) && ( fromUri.length() > 0 ) )
        {
            if ( ConnectivityChecker.isConnected() )
            {
                // only cached items can be deleted
                if ( cacheMap.isCached( fromUri ) )
                {
                    // delete file from file system
                    final String path = cacheMap.getPath( fromUri );
                    if ( ( path != null ) && ( path.length() > 0 ) )
                    {
                        File file = new File( path );
                        if ( file.exists() )
                        {
                            // On success the item is returned to READY and not dirty, and clients
                            // get DELETED with the path. On failure they get ERROR with a
                            // formatted message.
                            FileDeleteTask deleteTask
                                = new FileDeleteTask( new FileDeleteTask.Listener() {
                                    @Override
                                    public void onDeleted( boolean success )
                                    {
                                        if ( success )
                                        {
                                            // clear dirty flag and reset status
                                            cacheMap.setDirty( fromUri, false );
                                            cacheMap.setStatus( fromUri, CacheItem.Status.READY );

                                            // broadcast results
                                            broadcastDeleted( fromUri, path );
                                        }
                                        else
                                        {
                                            String errorMsg = getString( R.string.unable_to_delete_file, path );

                                            broadcastErrorMessage( fromUri, errorMsg );
                                        }
                                    }
                                } );
                            deleteTask.execute( new String[] { path } );
                        }
                        else
                        {
                            // if file already doesn't exist, consider it a success

                            // clear dirty flag and reset status
                            cacheMap.setDirty( fromUri, false );
                            // This path sends no DELETED broadcast; clients only see the status
                            // change.
                            cacheMap.setStatus( fromUri, CacheItem.Status.READY );
                        }
                    }

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Starts saving the current cache map to the given cache file.
     *  @param filename (String) The name of the selected cache file.
     */
    void saveCache( final String filename )
    {
        // Always saves the active map, even when filename names a file other than currentFileName.
        startSaving( filename, cacheMap );
    }


    /**
     * Saves only when activity happened after the last confirmed save, and always to the current
     * file.
     */
    private void saveCurrentIfChanged()
    {
        if ( hasUnsavedChanges() )
        {
            saveCache( currentFileName );
        }
    }

    /**
     * Ignores a null or empty name, a null map, or a name whose save is already in flight. The
     * saver receives only the name, so the map is published in the static registry first, under
     * that same name.
     */
    private void startSaving( String filename, AudioCacheMap cacheMap )
    {
        if ( ( filename != null ) && ( filename.length() > 0 ) &&
             ( cacheMap != null ) && !filename.equals( savingFileName ) )
        {
            Intent intent = new Intent( this, AudioCacheSaver.class );

            registerCacheMap( filename, cacheMap );

            intent.putExtra( "com.eltaRix.kicauburungserindit.extra.FILENAME", filename );

            savingFileName = filename;
            // Changes made after this point remain unsaved even when this save succeeds.
            savingActivityTime = lastActivityTime;

            // On Android O and later, a service started this way must call startForeground soon
            // after it starts.
            ContextCompat.startForegroundService( this, intent );
        }
    }

    /**
     * Example: lastActivityTime 2000 and lastSaveTime 1500 give true. Equal values, as when no
     * activity has happened or the last save covered it, give false.
     */
    private boolean hasUnsavedChanges()
    {
        return lastActivityTime > lastSaveTime;
    }

    /**
     * Selects the given cache file as the current one, using its registered
     *  cache map, or loading it if no map is registered yet.
     *  @param filename (String) Name of the file to map cache to.
     *  @param saveCurrent (boolean) Set to True to merge the current cache into
     *      the registered map of the given file; False to leave as is.
     */
    void selectCacheFile( String filename, boolean saveCurrent )
    {
        // A registered map is reused without reloading. An unregistered name gets a fresh empty
        // map, and the loader fills in the rest.
        AudioCacheMap map = getCacheMap( filename );
        if ( map == null )
        {
            // no registered map; need to load AudioMap cache file

            // initialize a new local empty cache
            cacheMap = new AudioCacheMap( deleteListener );
            // The previous map is dropped here without a merge; saveCurrent only matters when a
            // registered map exists.
            cacheMap.cacheItemListener = cacheItemListener;

            // register it with current file name
            registerCacheMap( filename, cacheMap );

            // start loading the selected file
            loadCache( filename );
        }
        else
        {
            // cache retrieved; ensure listeners/etc are registered
            map.deleteListener = deleteListener;
            map.cacheItemListener = cacheItemListener;

            // need to merge first, if flag set
            if ( saveCurrent && ( cacheMap != null ) && ( map != cacheMap ) )
            {
                // merge all current selections into the retrieved cache
                map.mergeFrom( cacheMap );
            }

            // When the loader later reports LOADED for this name, the loader receiver calls back
            // here and finds the registered map.
            cacheMap = map;
        }

        // set current file name
        currentFileName = filename;
    }

    /**
     * Does nothing for a null or empty name or for the name already loading. The load runs in
     * AudioCacheLoader, and its outcome returns through AudioCacheLoaderReceiver.
     */
    void loadCache( final String filename )
    {
        if ( ( filename != null ) && ( filename.length() > 0 ) &&
             !filename.equals( loadingFileName ) )
        {
            Intent intent = new Intent( this, AudioCacheLoader.class );

            intent.putExtra( "com.eltaRix.kicauburungserindit.extra.FILENAME", filename );

            loadingFileName = filename;

            startService( intent );

            // Starting a load for the queued name consumes it, so the saver receiver will not load
            // it a second time.
            if ( filename.equals( queuedFileName ) )
                queuedFileName = "";
        }
    }

    /**
     * Sent for successful deletions, both from deleteFile and from the map's deleteListener.
     */
    void broadcastDeleted( final String fromUri, final String path )
    {
        // broadcast notification of item deletion
        //
        Intent intent = new Intent();
        intent.setAction( "com.eltaRix.kicauburungserindit.AudioCache.broadcast.DELETED" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.eltaRix.kicauburungserindit.extra.FROM_URI", fromUri );
        intent.putExtra( "com.eltaRix.kicauburungserindit.extra.TO_PATH", path );
        localBroadcastManager.sendBroadcast( intent );
    }

    /**
     * The status travels as its enum name and the key as extra FILE, not FROM_URI, so receivers
     * must read those two extras.
     */
    void broadcastStatusChange( final String fromUri, final CacheItem.Status status )
    {
        Intent intent = new Intent();
        intent.setAction( "com.eltaRix.kicauburungserindit.AudioCache.broadcast.STATUS_CHANGE" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.eltaRix.kicauburungserindit.extra.STATUS", status.name() );
        intent.putExtra( "com.eltaRix.kicauburungserindit.extra.FILE", fromUri );
        localBroadcastManager.sendBroadcast( intent );
    }

    /**
     * Carries only the cache-file name.
     */
    void broadcastLoaded( final String filename )
    {
        // broadcast notification of load complete
        //
        Intent intent = new Intent();
        intent.setAction( "com.eltaRix.kicauburungserindit.AudioCache.broadcast.LOADED" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.eltaRix.kicauburungserindit.extra.FILENAME", filename );
        localBroadcastManager.sendBroadcast( intent );
    }

    void broadcastSaved( final String filename )
    {
        // broadcast notification of save complete
        //
        Intent intent = new Intent();
        intent.setAction( "com.eltaRix.kicauburungserindit.AudioCache.broadcast.SAVED" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.eltaRix.kicauburungserindit.extra.FILENAME", filename );
        localBroadcastManager.sendBroadcast( intent );
    }

    /**
     * Sent both for downloads into the current map and for downloads saved by AudioCacheUpdater.
     */
    void broadcastDownloaded( final String fromUri, final String path )
    {
        // broadcast downloaded file to registered clients
        //
        Intent intent = new Intent();
        intent.setAction( "com.eltaRix.kicauburungserindit.AudioCache.broadcast.DOWNLOADED" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.eltaRix.kicauburungserindit.extra.FROM_URI", fromUri );
        intent.putExtra( "com.eltaRix.kicauburungserindit.extra.TO_PATH", path );
        localBroadcastManager.sendBroadcast( intent );
    }

    /**
     * Carries an empty FILE and no message. It is used when no URI or message applies, for example
     * failed saves and loads.
     */
    void broadcastError()
    {
        // broadcast general error
        //
        Intent intent = new Intent();
        intent.setAction( "com.eltaRix.kicauburungserindit.AudioCache.broadcast.ERROR" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.eltaRix.kicauburungserindit.extra.FILE", "" );
        localBroadcastManager.sendBroadcast( intent );
    }

    /**
     * Key travels as FILE and the text as ERROR_MESSAGE.
     */
    void broadcastErrorMessage( final String fromUri, final String errorMessage )
    {
        // broadcast error message
        //
        Intent intent = new Intent();
        intent.setAction( "com.eltaRix.kicauburungserindit.AudioCache.broadcast.ERROR" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.eltaRix.kicauburungserindit.extra.ERROR_MESSAGE", errorMessage );
        intent.putExtra( "com.eltaRix.kicauburungserindit.extra.FILE", fromUri );
        localBroadcastManager.sendBroadcast( intent );
    }

    /**
     * Sent for cancelled saves and loads, keyed by cache-file name.
     */
    void broadcastCancelled( final String filename )
    {
        // broadcast cancel
        //
        Intent intent = new Intent();
        intent.setAction( "com.eltaRix.kicauburungserindit.AudioCache.broadcast.CANCELLED" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.eltaRix.kicauburungserindit.extra.FILENAME", filename );
        localBroadcastManager.sendBroadcast( intent );
    }

    /**
     * The builder is shared, so values set by one caller carry into later builds. A progress bar
     * set during one download, for instance, stays until the next PROGRESS update replaces it.
     */
    private NotificationCompat.Builder createNotificationBuilder()
    {
        if ( notificationBuilder == null )
        {
            notificationBuilder = new NotificationCompat.Builder( getApplicationContext(), "audio_cache" )
                .setContentTitle( getString( R.string.status_downloading ) )
                .setCategory( NotificationCompat.CATEGORY_SERVICE )
                .setSmallIcon( android.R.drawable.stat_sys_download )
                .setTicker( "" )
                .setOnlyAlertOnce( true )
                .setOngoing( true )
                .setShowWhen( false );
        }

        return notificationBuilder;
    }

    /**
     * ArraySet keeps the small set compact; it is created on first use.
     */
    private void addPendingDownload( String fromUri )
    {
        if ( pendingDownloads == null )
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add( fromUri );
    }

    /**
     * False for a null URI or an empty or null set.
     */
    boolean isDownloadPending( final String fromUri )
    {
        if ( ( pendingDownloads != null ) && ( fromUri != null ) )
            return pendingDownloads.contains( fromUri );

        return false;
    }

    //----------------------------------------------------------------------------------------------
    // BEGIN class AudioCacheSaverReceiver
    //----------------------------------------------------------------------------------------------

    public class AudioCacheSaverReceiver
        extends BroadcastReceiver
    {
        /**
         * Only outcomes for the save in flight are acted on. Each of the three clears
         * savingFileName and then starts any queued load. Only SAVED advances lastSaveTime, so
         * after a cancel or error the changes stay unsaved and the next saveCurrentIfChanged
         * retries.
         */
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            if ( "com.eltaRix.kicauburungserindit.AudioCacheSaver.broadcast.SAVED".equals( action ) )
            {
                String filename = intent.getStringExtra( "com.eltaRix.kicauburungserindit.extra.FILENAME" );
                if ( ( filename != null ) && filename.equals( savingFileName ) )
                {
                    // lastSaveTime is updated only when the confirmation matches the save in
                    // progress, to the activity time at which that save started. Stale
                    // confirmations for other names leave hasUnsavedChanges unchanged.
                    lastSaveTime = savingActivityTime;

                    broadcastSaved( filename );

                    savingFileName = "";

                    // The queued load waits until the save has finished, so the saved file is not
                    // read before its write completes.
                    if ( ( queuedFileName != null ) && ( queuedFileName.length() > 0 ) )
                    {
                        loadCache( queuedFileName );
                        queuedFileName = "";
                    }
                }
            }
            else if ( "com.eltaRix.kicauburungserindit.AudioCacheSaver.broadcast.CANCELLED".equals( action ) )
            {
                String filename = intent.getStringExtra( "com.eltaRix.kicauburungserindit.extra.FILENAME" );
                if ( ( filename != null ) && filename.equals( savingFileName ) )
                {
                    broadcastCancelled( filename );

                    savingFileName = "";

                    if ( ( queuedFileName != null ) && ( queuedFileName.length() > 0 ) )
                    {
                        loadCache( queuedFileName );
                        queuedFileName = "";
                    }
                }
            }
            else if ( "com.eltaRix.kicauburungserindit.AudioCacheSaver.broadcast.ERROR".equals( action ) )
            {
                // A failed save is reported as a general error, with no message and an empty FILE.
                String filename = intent.getStringExtra( "com.eltaRix.kicauburungserindit.extra.FILENAME" );
                if ( ( filename != null ) && filename.equals( savingFileName ) )
                {
                    broadcastError();

                    savingFileName = "";

                    if ( ( queuedFileName != null ) && ( queuedFileName.length() > 0 ) )
                    {
                        loadCache( queuedFileName );
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    // END class AudioCacheSaverReceiver
    //----------------------------------------------------------------------------------------------


    //----------------------------------------------------------------------------------------------
    // BEGIN class AudioCacheLoaderReceiver
    //----------------------------------------------------------------------------------------------

    public class AudioCacheLoaderReceiver
        extends BroadcastReceiver
    {
        /**
         * LOADED with MERGE_AND_DELETE folds another cache file into the current one. LOADED for
         * the current file selects it. Any other LOADED only releases the loading name. Failed
         * merge loads are handled differently from failed normal loads.
         */
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            if ( "com.eltaRix.kicauburungserindit.AudioCacheLoader.broadcast.LOADED".equals( action ) )
            {
                String filename = intent.getStringExtra( "com.eltaRix.kicauburungserindit.extra.FILENAME" );
                if ( ( filename != null ) && filename.length() > 0 )
                {
                    // A merge load never targets the current file. The loaded file's registered
                    // map absorbs the current map, takes its place, and the loaded file is then
                    // deleted and flagged not found.
                    boolean merge
                        = intent.getBooleanExtra( "com.eltaRix.kicauburungserindit.extra.MERGE_AND_DELETE", false );
                    if ( merge )
                    {
                        if ( ( filename != null ) && ( filename.length() > 0 ) &&
                            !filename.equals( currentFileName ) )
                        {
                            // Without a registered map for the merged name, the LOADED broadcast
                            // is dropped and nothing changes.
                            AudioCacheMap map = getCacheMap( filename );
                            if ( map != null )
                            {
                                // set map listeners
                                if ( map != null )
                                {
                                    map.deleteListener = deleteListener;
                                    map.cacheItemListener = cacheItemListener;

                                    // merge state of current cache into cache retrieved
                                    //  from map so both caches stay in sync.
                                    if ( ( map != cacheMap ) && ( cacheMap != null ) )
                                    {
                                        // merge all current selections into the retrieved cache
                                        map.mergeFrom( cacheMap );
                                    }

                                    // The adopted map now holds both states. It is registered
                                    // under currentFileName so lookups by the current name return
                                    // it, while the merged name's entry is removed below.
                                    cacheMap = map;

                                    registerCacheMap( currentFileName, cacheMap );
                                }

                                // delete merged file
                                File file = getFileStreamPath( filename );
                                final String pathname = file.getAbsolutePath();
                                if ( file.exists() )
                                {
                                    FileDeleteTask deleteTask
                                        = new FileDeleteTask( new FileDeleteTask.Listener() {
                                    @Override
                                    public void onDeleted( boolean success )
                                    {
                                    }
                                } );
                                    deleteTask.execute( new String[] { pathname } );
                                }

                                // mark merged file as 'not found'
                                markNotFound( AudioCacheService.this, filename );

                                // remove map from session storage
                                if ( ( filename != null ) && ( filename.length() > 0 ) )
                                {
                                    // Flagging the merged file as not found means isNotFound
                                    // reports it gone even if the asynchronous delete fails. Its
                                    // registry entry is also dropped.
                                    if ( audioCacheMaps != null )
                                        audioCacheMaps.remove( filename );
                                }

                                // The merged state counts as new activity, so the next
                                // saveCurrentIfChanged writes it under the current file.
                                lastActivityTime = System.currentTimeMillis();
                                broadcastLoaded( filename );
                            }
                        }
                    }
                    else if ( filename.equals( currentFileName ) )
                    {
                        // With saveCurrent true, the map already active is merged into the
                        // registered map if they differ.
                        selectCacheFile( filename, true );
                        if ( filename.equals( queuedFileName ) )
                            queuedFileName = "";
                        // Stamping activity makes the loaded state eligible for the next save.
                        lastActivityTime = System.currentTimeMillis();
                        broadcastLoaded( filename );
                        loadingFileName = "";
                    }
                    else if ( filename.equals( loadingFileName ) )
                        loadingFileName = "";
                }
            }
            else if ( "com.eltaRix.kicauburungserindit.AudioCacheLoader.broadcast.CANCELLED".equals( action ) )
            {
                String filename = intent.getStringExtra( "com.eltaRix.kicauburungserindit.extra.FILENAME" );
                // Only the load in flight is acted on. A cancel for any other name is ignored.
                if ( ( filename != null ) && filename.equals( loadingFileName ) )
                {
                    broadcastCancelled( filename );

                    loadingFileName = "";
                }
            }
            else if ( "com.eltaRix.kicauburungserindit.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals( action ) )
            {
                String filename = intent.getStringExtra( "com.eltaRix.kicauburungserindit.extra.FILENAME" );
                boolean merge
                    = intent.getBooleanExtra( "com.eltaRix.kicauburungserindit.extra.MERGE_AND_DELETE", false );
                // For merge loads a missing file is only flagged not found. No error is broadcast,
                // and loadingFileName is left as is.
                if ( merge )
                {
                    markNotFound( AudioCacheService.this, filename );
                }
                else
                {
                    // A missing file on a normal load is reported as a general error and releases
                    // the loading name.
                    if ( ( filename != null ) && filename.equals( loadingFileName ) )
                    {
                        broadcastError();

                        loadingFileName = "";
                    }
                }
            }
            else if ( "com.eltaRix.kicauburungserindit.AudioCacheLoader.broadcast.ERROR".equals( action ) )
            {
                String filename = intent.getStringExtra( "com.eltaRix.kicauburungserindit.extra.FILENAME" );
                boolean merge
                    = intent.getBooleanExtra( "com.eltaRix.kicauburungserindit.extra.MERGE_AND_DELETE", false );
                // A failed merge load is ignored entirely. A normal load failure is reported only
                // if it matches the load in flight.
                if ( !merge )
                {
                    if ( ( filename != null ) && filename.equals( loadingFileName ) )
                    {
                        broadcastError();

                        loadingFileName = "";
                    }
                }
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    // END class AudioCacheLoaderReceiver
    //----------------------------------------------------------------------------------------------

    //----------------------------------------------------------------------------------------------
    // BEGIN class FileDownloaderReceiver
    //----------------------------------------------------------------------------------------------

    public class FileDownloaderReceiver
        extends BroadcastReceiver
    {
        /**
         * Each branch acts on a URI when the download was requested while the current file was
         * selected, or when the current map holds the URI. The counter is decremented only for
         * downloads that were requested or pending.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Set by downloadFile from currentFileName at request time.
            String filename
                = intent.getStringExtra( "com.eltaRix.kicauburungserindit.extra.AUDIO_CACHE_FILENAME" );
            // True when the cache file that was selected at request time is still the selected
            // one.
            boolean foregroundFilename
                = ( filename != null ) && filename.equals( currentFileName );

            // Marks the item DOWNLOADING and tells clients that the download has begun.
            if ( "com.eltaRix.kicauburungserindit.FileDownloader.broadcast.DOWNLOADING".equals( action ) )
            {
                String fromUri = intent.getStringExtra( "com.eltaRix.kicauburungserindit.extra.FROM_URI" );
                if ( ( fromUri != null ) && ( fromUri.length() > 0 ) &&
                     ( foregroundFilename || cacheMap.containsItem( fromUri ) ) )
                {
                    String path = intent.getStringExtra( "com.eltaRix.kicauburungserindit.extra.TO_PATH" );

                    // set item status
                    cacheMap.setStatus( fromUri, CacheItem.Status.DOWNLOADING );

                    // Recorded here as well, so a later result finds the URI pending.
                    addPendingDownload( fromUri );

                    // broadcast downloading message
                    //
                    Intent notify = new Intent();
                    notify.setAction( "com.eltaRix.kicauburungserindit.AudioCache.broadcast.DOWNLOADING" );
                    notify.addCategory( Intent.CATEGORY_DEFAULT );
                    notify.putExtra( "com.eltaRix.kicauburungserindit.extra.FROM_URI", fromUri );
                    notify.putExtra( "com.eltaRix.kicauburungserindit.extra.TO_PATH", path );
                    localBroadcastManager.sendBroadcast( notify );
                }
            }
            // The DOWNLOADED result can feed two paths: the current map when it tracks the item,
            // and AudioCacheUpdater when the request came under another cache file. Both run when
            // the request came from another file but the current map also holds the URI.
            if ( "com.eltaRix.kicauburungserindit.FileDownloader.broadcast.DOWNLOADED".equals( action ) )
            {
                String fromUri = intent.getStringExtra( "com.eltaRix.kicauburungserindit.extra.FROM_URI" );
                if ( ( fromUri != null ) && ( fromUri.length() > 0 ) )
                {
                    if ( foregroundFilename || cacheMap.containsItem( fromUri ) )
                    {

                            // The item is marked dirty so its new file is saved. The DOWNLOADED
                            // status change stamps lastActivityTime through cacheItemListener.
                            String path = intent.getStringExtra( "com.eltaRix.kicauburungserindit.extra.TO_PATH" );

                            // set item dirty flag so changes will be saved
                            cacheMap.setDirty( fromUri, true );

                            // set item status
                            cacheMap.setStatus( fromUri, CacheItem.Status.DOWNLOADED );

                            // A cancelled PendingIntent throws CanceledException, which is
                            // swallowed; the download still counts as complete.
                            boolean autoplay = intent.getBooleanExtra( "com.eltaRix.kicauburungserindit.extra.AUTOPLAY", false );
                            if ( autoplay )
                            {
                                PendingIntent autoplayIntent
                                    = intent.getParcelableExtra( "com.eltaRix.kicauburungserindit.extra.AUTOPLAY_INTENT" );
                                if ( autoplayIntent != null )
                                {
                                    try
                                    {
                                        autoplayIntent.send();
                                    }
                                    catch ( PendingIntent.CanceledException cexc )
                                    {
                                    }
                                }
                            }

                            // remove fromUri from Set
                        boolean downloadRequested = foregroundFilename || isDownloadPending( fromUri );
                        // downloadRequested was taken before this removal. Removing first would
                        // make isDownloadPending false and skip the decrement.
                        if ( pendingDownloads != null )
                        {
                            pendingDownloads.remove( fromUri );
                            if ( pendingDownloads.isEmpty() )
                                pendingDownloads = null;
                        }

                        // broadcast new download message
                        //
                        broadcastDownloaded( fromUri, path );

                        // Example: two downloads started leave the counter at 2. The first
                        // DOWNLOADED brings it to 1 and the service stays foreground; the second
                        // brings it to 0, which triggers a save and leaves the foreground.
                        if ( downloadRequested )
                        {
                            --activeDownloadCount;
                            if ( activeDownloadCount <= 0 )
                            {
                                activeDownloadCount = 0;

                                saveCurrentIfChanged();

                                // remove notification and leave foreground state
                                stopForeground( true );
                            }
                        }
                    }

                    // The file belongs to a cache file that is no longer selected, so
                    // AudioCacheUpdater records it there. Its SAVED, CANCELLED or ERROR broadcast
                    // is then handled by AudioCacheUpdaterReceiver.
                    if ( !foregroundFilename )
                    {
                        // send the downloaded item to AudioCacheUpdater
                        String path = intent.getStringExtra( "com.eltaRix.kicauburungserindit.extra.TO_PATH" );
                        if ( ( filename != null ) && ( filename.length() > 0 ) &&
                             ( fromUri != null ) && ( fromUri.length() > 0 ) &&
                             ( path != null ) && ( path.length() > 0 ) )
                        {
                            Intent intentUpdater
                                = new Intent( "com.eltaRix.kicauburungserindit.AudioCacheUpdater.action.SET_DOWNLOADED",
                                              null, getApplicationContext(),
                                              AudioCacheUpdater.class );

                            // All original extras are copied, including AUTOPLAY and
                            // AUTOPLAY_INTENT, before the cache-file name, KEY and PATH are set
                            // explicitly.
                            if ( intent != null )
                                intentUpdater.putExtras( intent.getExtras() );

                            intentUpdater.putExtra( "com.eltaRix.kicauburungserindit.extra.AUDIO_CACHE_FILENAME", filename );
                            intentUpdater.putExtra( "com.eltaRix.kicauburungserindit.extra.KEY",                  fromUri );
                            intentUpdater.putExtra( "com.eltaRix.kicauburungserindit.extra.PATH",                 path );

                            // Started as a foreground service, like the saver.
                            ContextCompat.startForegroundService( AudioCacheService.this, intentUpdater );
                        }
                    }
                }
            }
            else if ( "com.eltaRix.kicauburungserindit.FileDownloader.broadcast.PROGRESS".equals( action ) )
            {
                String fromUri = intent.getStringExtra( "com.eltaRix.kicauburungserindit.extra.FROM_URI" );
                if ( ( fromUri != null ) && ( fromUri.length() > 0 ) &&
                     ( foregroundFilename || cacheMap.containsItem( fromUri ) ) )
                {
                    // Both counts default to 0 when absent.
                    long progress = intent.getLongExtra( "com.eltaRix.kicauburungserindit.extra.PROGRESS_BYTES", 0 );
                    long size = intent.getLongExtra( "com.eltaRix.kicauburungserindit.extra.TOTAL_BYTES", 0 );

                    // show the last path segment, or the whole path if it has none
                    String displayName = "";
                    String path = intent.getStringExtra( "com.eltaRix.kicauburungserindit.extra.TO_PATH" );
                    // Example: "/x/cache/song.mp3" gives "song.mp3", and "C:\a\b.mp3" falls back
                    // to the backslash and gives "b.mp3". A path with neither separator is shown
                    // whole.
                    if ( path != null )
                    {
                        displayName = path;
                        int slashPosition = path.lastIndexOf( '/' );
                        if ( slashPosition < 0 )
                        {
                            slashPosition = path.lastIndexOf( '\\' );
                        }
                        if ( slashPosition >= 0 )
                        {
                            displayName = path.substring( slashPosition + 1 );
                        }
                    }

                    // update progress notification
                    Notification notification
                        = createNotificationBuilder()
                            .setContentText( displayName )
                            .setProgress( (int) size, (int) progress, false )
                            .build();
                    // Posting under the startForeground id replaces the foreground notification in
                    // place.
                    notificationManager.notify( R.id.audio_download_notification, notification );
                }
            }
            else if ( "com.eltaRix.kicauburungserindit.FileDownloader.broadcast.CANCELLED".equals( action ) )
            {
                String fromUri = intent.getStringExtra( "com.eltaRix.kicauburungserindit.extra.FROM_URI" );
                // Clients learn of the cancellation only through the STATUS_CHANGE broadcast that
                // setStatus triggers.
                if ( ( fromUri != null ) && ( fromUri.length() > 0 ) &&
                     ( foregroundFilename || cacheMap.containsItem( fromUri ) ) )
                {
                    // set item status
                    cacheMap.setStatus( fromUri, CacheItem.Status.CANCELLED );

                    // Only a requested or pending download releases its URI and its counter slot.
                    boolean downloadRequested = foregroundFilename || isDownloadPending( fromUri );
                    if ( downloadRequested )
                    {
                        // remove fromUri from Set
                        if ( pendingDownloads != null )
                        {
                            pendingDownloads.remove( fromUri );
                            if ( pendingDownloads.isEmpty() )
                                pendingDownloads = null;
                        }

                        --activeDownloadCount;
                        if ( activeDownloadCount <= 0 )
                        {
                            activeDownloadCount = 0;

                            saveCurrentIfChanged();

                            // remove notification and leave foreground state
                            stopForeground( true );
                        }
                    }
                }
            }
            else if ( "com.eltaRix.kicauburungserindit.FileDownloader.broadcast.ERROR".equals( action ) )
            {
                String fromUri = intent.getStringExtra( "com.eltaRix.kicauburungserindit.extra.FROM_URI" );
                if ( ( fromUri != null ) && ( fromUri.length() > 0 ) &&
                     ( foregroundFilename || cacheMap.containsItem( fromUri ) ) )
                {
                    // set item status
                    cacheMap.setStatus( fromUri, CacheItem.Status.ERROR );

                    // dispatch error message
                    String message = intent.getStringExtra( "com.eltaRix.kicauburungserindit.extra.ERROR_MESSAGE" );
                    // An empty or absent message yields the general error broadcast, which carries
                    // no URI.
                    if ( ( message == null ) || ( message.length() == 0 ) )
                        broadcastError();
                    else
                        broadcastErrorMessage( fromUri, message );

                    // Same release rule as for cancellation: requested or pending downloads free
                    // their URI and their counter slot.
                    boolean downloadRequested = foregroundFilename || isDownloadPending( fromUri );
                    if ( downloadRequested )
                    {
                        // remove fromUri from Set
                        if ( pendingDownloads != null )
                        {
                            pendingDownloads.remove( fromUri );
                            if ( pendingDownloads.isEmpty() )
                                pendingDownloads = null;
                        }

                        --activeDownloadCount;
                        if ( activeDownloadCount <= 0 )
                        {
                            activeDownloadCount = 0;

                            saveCurrentIfChanged();

                            // remove notification and leave foreground state
                            stopForeground( true );
                        }
                    }
                }
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    // END class FileDownloaderReceiver
    //----------------------------------------------------------------------------------------------

    //----------------------------------------------------------------------------------------------
    // BEGIN class AudioCacheUpdaterReceiver
    //----------------------------------------------------------------------------------------------

    public class AudioCacheUpdaterReceiver
        extends BroadcastReceiver
    {
        /**
         * Handles outcomes for downloads that were routed to another cache file. Keys still
         * pending here release their pending entry and their counter slot; non-pending keys only
         * get the DOWNLOADED broadcast on SAVED.
         */
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            if ( "com.eltaRix.kicauburungserindit.AudioCacheUpdater.broadcast.SAVED".equals( action ) )
            {
                String key = intent.getStringExtra( "com.eltaRix.kicauburungserindit.extra.KEY" );
                if ( ( key != null ) && ( key.length() > 0 ) )
                {
                    String path = intent.getStringExtra( "com.eltaRix.kicauburungserindit.extra.PATH" );

                    // Autoplay fires on SAVED whether or not the key is still pending here.
                    boolean autoplay = intent.getBooleanExtra( "com.eltaRix.kicauburungserindit.extra.AUTOPLAY", false );
                    if ( autoplay )
                    {
                        PendingIntent autoplayIntent
                            = intent.getParcelableExtra( "com.eltaRix.kicauburungserindit.extra.AUTOPLAY_INTENT" );
                        if ( autoplayIntent != null )
                        {
                            try
                            {
                                autoplayIntent.send();
                            }
                            catch ( PendingIntent.CanceledException cexc )
                            {
                            }
                        }
                    }

                    // A key is still pending only if FileDownloaderReceiver did not already
                    // release it on DOWNLOADED, so the counter is decremented once per download.
                    if ( isDownloadPending( key ) )
                    {
                        // remove fromUri from Set
                        if ( pendingDownloads != null )
                        {
                            pendingDownloads.remove( key );
                            if ( pendingDownloads.isEmpty() )
                                pendingDownloads = null;
                        }

                        broadcastDownloaded( key, path );

                        --activeDownloadCount;
                        if ( activeDownloadCount <= 0 )
                        {
                            activeDownloadCount = 0;

                            saveCurrentIfChanged();

                            // remove notification and leave foreground state
                            stopForeground( true );
                        }
                    }
                    else
                    {
                        // Clients are told even when this service no longer tracks the key.
                        broadcastDownloaded( key, path );
                    }
                }
            }
            else if ( "com.eltaRix.kicauburungserindit.AudioCacheUpdater.broadcast.CANCELLED".equals( action ) )
            {
                String key = intent.getStringExtra( "com.eltaRix.kicauburungserindit.extra.KEY" );
                // Cancelled and failed updates send no client broadcast; they only release a
                // pending key and its counter slot.
                if ( ( key != null ) && ( key.length() > 0 ) && isDownloadPending( key ) )
                {
                    // remove fromUri from Set
                    if ( pendingDownloads != null )
                    {
                        pendingDownloads.remove( key );
                        if ( pendingDownloads.isEmpty() )
                            pendingDownloads = null;
                    }

                    --activeDownloadCount;
                    if ( activeDownloadCount <= 0 )
                    {
                        activeDownloadCount = 0;

                        saveCurrentIfChanged();

                        // remove notification and leave foreground state
                        stopForeground( true );
                    }
                }
            }
            else if ( "com.eltaRix.kicauburungserindit.AudioCacheUpdater.broadcast.ERROR".equals( action ) )
            {
                String key = intent.getStringExtra( "com.eltaRix.kicauburungserindit.extra.KEY" );
                // Same release as for cancellation; the error itself is not rebroadcast here.
                if ( ( key != null ) && ( key.length() > 0 ) && isDownloadPending( key ) )
                {
                    // remove fromUri from Set
                    if ( pendingDownloads != null )
                    {
                        pendingDownloads.remove( key );
                        if ( pendingDownloads.isEmpty() )
                            pendingDownloads = null;
                    }

                    --activeDownloadCount;
                    if ( activeDownloadCount <= 0 )
                    {
                        activeDownloadCount = 0;

                        saveCurrentIfChanged();

                        // remove notification and leave foreground state
                        stopForeground( true );
                    }
                }
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    // END class AudioCacheUpdaterReceiver
    //----------------------------------------------------------------------------------------------
}
