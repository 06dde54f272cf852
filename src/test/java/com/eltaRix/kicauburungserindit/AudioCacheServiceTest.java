/*
 * Robolectric tests of the audio cache service, driven through AudioCacheExample's host helpers.
 * Each test starts the service with START and then delivers further command intents or calls its
 * methods. runUntilIdle then lets background tasks, started services and broadcasts finish before
 * the asserts. A local HttpServer on an ephemeral port serves the downloads. Every AudioCache
 * broadcast lands in received, which tests filter by action. Cache files sit in the app's private
 * files and are read and written through AudioCacheMap's text form.
 */
package com.eltaRix.kicauburungserindit;

import static com.eltaRix.kicauburungserindit.AudioCacheExample.command;
import static com.eltaRix.kicauburungserindit.AudioCacheExample.deliver;
import static com.eltaRix.kicauburungserindit.AudioCacheExample.runUntilIdle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith( RobolectricTestRunner.class )
public class AudioCacheServiceTest
{
    /**
     * Prefix shared by every extra key the app uses.
     */
    private static final String EXTRA = "com.eltaRix.kicauburungserindit.extra.";

    private final Application app = RuntimeEnvironment.getApplication();

    private final LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance( app );

    private final List< Intent > received = new ArrayList<>();

    private BroadcastReceiver receiver;

    private HttpServer server;

    private AudioCacheService service;

    @Before
    public void setUp() throws Exception
    {
        // serves NAME.html as text/html, missing.* as 404 and anything else as audio
        server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
        // Each body is the path name repeated 2000 times, so a test can compare downloaded bytes
        // with body(name). The headers give the exact body length.
        server.createContext( "/", exchange ->
        {
            String name = exchange.getRequestURI().getPath().substring( 1 );
            byte[] body = body( name );
            exchange.getResponseHeaders().set( "Content-Type", name.endsWith( ".html" ) ? "text/html" : "audio/mpeg" );
            // A 404 still sends a body, so the downloader must refuse it by its status code alone.
            exchange.sendResponseHeaders( name.startsWith( "missing" ) ? 404 : 200, body.length );
            try ( OutputStream output = exchange.getResponseBody() )
            {
                output.write( body );
            }
        } );
        server.start();

        // setUpHost comes before START, so the service's background tasks wait for runUntilIdle.
        // The receiver is registered before START, so nothing broadcast during start-up is missed.
        AudioCacheExample.setUpHost();
        receiver = AudioCacheExample.receive( received );
        service = deliver( command( "START" ) );
    }

    @After
    public void tearDown()
    {
        broadcasts.unregisterReceiver( receiver );
        // The receiver is unregistered first, so broadcasts sent while the services stop do not
        // reach received.
        AudioCacheExample.destroyAll();
        server.stop( 0 );
    }

    private static byte[] body( String name )
    {
        // Example: "a.mp3" gives 10000 bytes and "page.html" gives 18000.
        return String.join( "", java.util.Collections.nCopies( 2000, name ) ).getBytes( StandardCharsets.UTF_8 );
    }

    private String url( String name )
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private List< Intent > received( String broadcast )
    {
        return received.stream()
            .filter( intent -> intent.getAction().equals( "com.eltaRix.kicauburungserindit.AudioCache.broadcast." + broadcast ) )
            .collect( Collectors.toList() );
    }

    private Intent receivedOnce( String broadcast )
    {
        List< Intent > intents = received( broadcast );
        // Fails, with the broadcast name as the message, when the broadcast came zero times or
        // several times.
        assertEquals( broadcast, 1, intents.size() );
        return intents.get( 0 );
    }

    private String download( String name ) throws Exception
    {
        // downloadIfNeeded must accept the key. The helper then drains all work and clears
        // received, so the caller's asserts see only later broadcasts.
        assertTrue( service.downloadIfNeeded( url( name ) ) );
        runUntilIdle();
        received.clear();
        return service.getCachePath( url( name ) );
    }

    private AudioCacheInterface bind()
    {
        // onBind returns a ServiceBinder, through which the test reaches the service as a bound
        // client would, via AudioCacheInterface.
        @SuppressWarnings( "unchecked" )
        ServiceBinder< AudioCacheService > binder
            = (ServiceBinder< AudioCacheService >) service.onBind( new Intent( app, AudioCacheService.class ) );
        return binder.getService();
    }

    private AudioCacheMap readCacheFile( String filename ) throws Exception
    {
        AudioCacheMap map = new AudioCacheMap( null );
        try ( InputStream stream = app.openFileInput( filename ) )
        {
            map.readFrom( stream );
        }
        return map;
    }

    /**
     * Writes a map file holding a single item: the given key, with status QUEUED and not dirty.
     */
    private void writeCacheFile( String filename, String queuedKey ) throws Exception
    {
        AudioCacheMap map = new AudioCacheMap( null );
        map.setStatus( queuedKey, CacheItem.Status.QUEUED );
        try ( OutputStream stream = app.openFileOutput( filename, Context.MODE_PRIVATE ) )
        {
            map.writeTo( stream );
        }
    }

    @Test
    public void startCreatesQuietChannelAndRegistersReceivers() throws Exception
    {
        NotificationChannel channel
            = app.getSystemService( NotificationManager.class ).getNotificationChannel( "audio_cache" );
        // START must have created the audio_cache channel with low importance and without
        // vibration.
        assertEquals( NotificationManager.IMPORTANCE_LOW, channel.getImportance() );
        assertFalse( channel.shouldVibrate() );

        // one broadcast to each of the four receivers
        broadcasts.sendBroadcast( new Intent( "com.eltaRix.kicauburungserindit.FileDownloader.broadcast.ERROR" )
            .putExtra( EXTRA + "AUDIO_CACHE_FILENAME", "" ).putExtra( EXTRA + "FROM_URI", "key" ) );
        // The Saver's CANCELLED and the Loader's CANCELLED must each come out as one AudioCache
        // CANCELLED, which makes two.
        broadcasts.sendBroadcast( new Intent( "com.eltaRix.kicauburungserindit.AudioCacheSaver.broadcast.CANCELLED" )
            .putExtra( EXTRA + "FILENAME", "" ) );
        broadcasts.sendBroadcast( new Intent( "com.eltaRix.kicauburungserindit.AudioCacheLoader.broadcast.CANCELLED" )
            .putExtra( EXTRA + "FILENAME", "" ) );
        // The Updater's SAVED must come out as AudioCache DOWNLOADED, with its PATH passed on as
        // TO_PATH.
        broadcasts.sendBroadcast( new Intent( "com.eltaRix.kicauburungserindit.AudioCacheUpdater.broadcast.SAVED" )
            .putExtra( EXTRA + "KEY", "key" ).putExtra( EXTRA + "PATH", "/path" ) );
        runUntilIdle();

        // The downloader's ERROR must mark the item of FROM_URI with status ERROR.
        assertEquals( CacheItem.Status.ERROR, service.getCacheItem( "key" ).status );
        assertEquals( 2, received( "CANCELLED" ).size() );
        assertEquals( "/path", receivedOnce( "DOWNLOADED" ).getStringExtra( EXTRA + "TO_PATH" ) );
    }

    @Test
    public void boundClientSetsAndReadsItems()
    {
        AudioCacheInterface cache = bind();
        String key = url( "a.mp3" );
        assertFalse( cache.hasItem( key ) );
        // An unknown key gives the placeholder item, whose key is empty, and hasItem stays false.
        assertEquals( "", cache.getCacheItem( key ).key );

        cache.setItemStatus( key, CacheItem.Status.QUEUED );
        cache.setItemProgress( key, 40 );
        cache.setItemDirty( key, true );

        assertTrue( cache.hasItem( key ) );
        CacheItem item = cache.getCacheItem( key );
        assertEquals( CacheItem.Status.QUEUED, item.status );
        assertEquals( 40, item.progress );
        assertTrue( item.dirty );
        // dirty, but with no file it is not cached
        assertFalse( cache.isCached( key ) );
        // An item without a file name has no path.
        assertEquals( "", cache.getCachePath( key ) );
    }

    @Test
    public void statusChangesAreBroadcastWithTheKey() throws Exception
    {
        // The change must be broadcast as STATUS_CHANGE, with the status name in STATUS and the
        // key in FILE.
        bind().setItemStatus( "key", CacheItem.Status.CANCELLED );
        runUntilIdle();

        Intent change = receivedOnce( "STATUS_CHANGE" );
        assertEquals( "CANCELLED", change.getStringExtra( EXTRA + "STATUS" ) );
        assertEquals( "key", change.getStringExtra( EXTRA + "FILE" ) );
    }

    @Test
    public void downloadsIntoTheCacheInTheForeground() throws Exception
    {
        // An immutable broadcast intent that must fire once, after the autoplay download of a.mp3.
        PendingIntent autoplay = PendingIntent.getBroadcast( app, 0, new Intent( "test.AUTOPLAY" ), PendingIntent.FLAG_IMMUTABLE );
        List< Notification > progressNotifications = new ArrayList<>();
        BroadcastReceiver progressProbe = new BroadcastReceiver()
        {
            @Override
            public void onReceive( Context context, Intent intent )
            {
                // Snapshots the download notification on each PROGRESS broadcast, so its progress
                // values can be checked while downloads run.
                progressNotifications.add( shadowOf( app.getSystemService( NotificationManager.class ) )
                    .getNotification( R.id.audio_download_notification ) );
            }
        };
        IntentFilter progress = new IntentFilter( "com.eltaRix.kicauburungserindit.FileDownloader.broadcast.PROGRESS" );
        progress.addCategory( Intent.CATEGORY_DEFAULT );
        broadcasts.registerReceiver( progressProbe, progress );

        deliver( command( "DOWNLOAD" ).putExtra( EXTRA + "FROM_URI", url( "a.mp3" ) )
            .putExtra( EXTRA + "AUTOPLAY", true ).putExtra( EXTRA + "AUTOPLAY_INTENT", autoplay ) );
        assertTrue( bind().downloadIfNeeded( url( "b.mp3" ) ) );
        // The service must be in the foreground as soon as downloads are requested, before any
        // task has run.
        assertEquals( R.id.audio_download_notification, shadowOf( service ).getLastForegroundNotificationId() );
        runUntilIdle();
        broadcasts.unregisterReceiver( progressProbe );

        for ( String name : new String[] { "a.mp3", "b.mp3" } )
        {
            String path = service.getCachePath( url( name ) );
            assertTrue( service.isCached( url( name ) ) );
            assertArrayEquals( body( name ), Files.readAllBytes( new File( path ).toPath() ) );
            // Each key must see exactly these three status changes, in this order.
            assertEquals( "QUEUED DOWNLOADING DOWNLOADED", received( "STATUS_CHANGE" ).stream()
                .filter( intent -> url( name ).equals( intent.getStringExtra( EXTRA + "FILE" ) ) )
                .map( intent -> intent.getStringExtra( EXTRA + "STATUS" ) ).collect( Collectors.joining( " " ) ) );
            for ( String broadcast : new String[] { "DOWNLOADING", "DOWNLOADED" } )
                assertTrue( received( broadcast ).stream().anyMatch( intent -> path.equals( intent.getStringExtra( EXTRA + "TO_PATH" ) ) ) );
        }
        // One PROGRESS per download is expected, since each download's first chunk sends one. The
        // first snapshot's maximum equals the body length the server declared.
        assertEquals( 2, progressNotifications.size() );
        assertEquals( body( "a.mp3" ).length, progressNotifications.get( 0 ).extras.getInt( Notification.EXTRA_PROGRESS_MAX ) );
        assertTrue( progressNotifications.get( 0 ).extras.getInt( Notification.EXTRA_PROGRESS ) > 0 );
        // The autoplay intent fires once, for a.mp3 only.
        assertEquals( 1, shadowOf( app ).getBroadcastIntents().stream().filter( intent -> "test.AUTOPLAY".equals( intent.getAction() ) ).count() );
        // Foreground must end once no downloads remain.
        assertTrue( shadowOf( service ).isForegroundStopped() );
    }

    @Test
    public void cachedItemIsNotDownloadedAgain() throws Exception
    {
        String path = download( "a.mp3" );

        deliver( command( "DOWNLOAD" ).putExtra( EXTRA + "FROM_URI", url( "a.mp3" ) ) );
        runUntilIdle();

        // A second DOWNLOAD of a cached key answers ALREADY_IN_CACHE with the existing path and
        // starts no download.
        assertEquals( path, receivedOnce( "ALREADY_IN_CACHE" ).getStringExtra( EXTRA + "TO_PATH" ) );
        assertTrue( received( "DOWNLOADING" ).isEmpty() );
        assertTrue( shadowOf( service ).isForegroundStopped() );
    }

    @Test
    public void overwriteGetsNewFileAndDeletesTheOld() throws Exception
    {
        String oldPath = download( "a.mp3" );

        // Overwriting takes effect at once: the item stops counting as cached before the new
        // download runs.
        assertTrue( service.downloadFile( url( "a.mp3" ), true, false, null ) );
        assertFalse( service.isCached( url( "a.mp3" ) ) );
        runUntilIdle();

        String newPath = service.getCachePath( url( "a.mp3" ) );
        // The new copy gets a different file name. The old file is deleted and reported with
        // DELETED under its path.
        assertNotEquals( oldPath, newPath );
        assertFalse( new File( oldPath ).exists() );
        assertArrayEquals( body( "a.mp3" ), Files.readAllBytes( new File( newPath ).toPath() ) );
        assertEquals( oldPath, receivedOnce( "DELETED" ).getStringExtra( EXTRA + "TO_PATH" ) );
    }

    @Test
    public void refusedDownloadsEndInError() throws Exception
    {
        // page.html must be refused for its content type and missing.mp3 for its 404. Neither may
        // leave a file behind.
        for ( String name : new String[] { "page.html", "missing.mp3" } )
            service.downloadIfNeeded( url( name ) );
        runUntilIdle();

        for ( String name : new String[] { "page.html", "missing.mp3" } )
        {
            assertEquals( CacheItem.Status.ERROR, service.getCacheItem( url( name ) ).status );
            assertFalse( new File( service.getCachePath( url( name ) ) ).exists() );
        }
        String messages = received( "ERROR" ).stream()
            .map( intent -> intent.getStringExtra( EXTRA + "ERROR_MESSAGE" ) ).collect( Collectors.joining( " " ) );
        // Both refusal messages must appear: the content type and the HTTP code.
        assertTrue( messages, messages.contains( "text/html" ) && messages.contains( "404" ) );
        assertTrue( shadowOf( service ).isForegroundStopped() );
    }

    @Test
    public void fileAlreadyAtTheTargetIsKeptAndTheDownloadCancelled() throws Exception
    {
        // The file lies outside the audio cache folder. FileDownloader is started directly and
        // without OVERWRITE.
        File file = new File( app.getCacheDir(), "kept" );
        Files.write( file.toPath(), new byte[] { 1 } );

        deliver( new Intent( app, FileDownloader.class ).putExtra( EXTRA + "FROM_URI", url( "a.mp3" ) )
            .putExtra( EXTRA + "TO_PATH", file.getPath() ).putExtra( EXTRA + "AUDIO_CACHE_FILENAME", "" ) );
        runUntilIdle();

        // The file keeps its single byte, and the cancellation reaches the item through the
        // service.
        assertEquals( 1, file.length() );
        assertEquals( CacheItem.Status.CANCELLED, service.getCacheItem( url( "a.mp3" ) ).status );
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception
    {
        String path = download( "a.mp3" );

        deliver( command( "DELETE" ).putExtra( EXTRA + "FROM_URI", url( "a.mp3" ) ) );
        runUntilIdle();

        assertFalse( new File( path ).exists() );
        assertEquals( path, receivedOnce( "DELETED" ).getStringExtra( EXTRA + "TO_PATH" ) );
        assertFalse( service.isCached( url( "a.mp3" ) ) );
        // Deleting an item with no cached file is refused.
        assertFalse( service.deleteFile( url( "a.mp3" ) ) );
    }

    @Test
    public void saveWritesTheMapUnlessUnchanged() throws Exception
    {
        service.setItemStatus( "key", CacheItem.Status.QUEUED );

        deliver( command( "SAVE_CACHE" ).putExtra( EXTRA + "FILENAME", "save.cache" ) );
        runUntilIdle();

        // Without ONLY_IF_CHANGED, the map is written whenever SAVE_CACHE comes.
        assertEquals( "save.cache", receivedOnce( "SAVED" ).getStringExtra( EXTRA + "FILENAME" ) );
        assertEquals( CacheItem.Status.QUEUED, readCacheFile( "save.cache" ).getItem( "key" ).status );

        app.deleteFile( "save.cache" );
        deliver( command( "SAVE_CACHE" ).putExtra( EXTRA + "FILENAME", "save.cache" )
            .putExtra( EXTRA + "ONLY_IF_CHANGED", true ) );
        runUntilIdle();
        // With ONLY_IF_CHANGED and no change since the last save, the deleted file is not written
        // again.
        assertFalse( app.getFileStreamPath( "save.cache" ).exists() );
    }

    @Test
    public void loadRegistersTheSavedMapOrReportsAnError() throws Exception
    {
        service.setItemProgress( "key", 7 );
        deliver( command( "SAVE_CACHE" ).putExtra( EXTRA + "FILENAME", "load.cache" ) );
        runUntilIdle();
        // Unregistering the saved map makes the load below read it back from the file.
        AudioCacheService.registerCacheMap( "load.cache", null );
        // bad.cache has too few fields, so readFrom throws and the load must report ERROR.
        Files.write( app.getFileStreamPath( "bad.cache" ).toPath(), "key\tno-status\n".getBytes( StandardCharsets.UTF_8 ) );
        // a file that a merge has taken in is not found, even where it is written again
        writeCacheFile( "gone.cache", "key" );
        // Marks gone.cache as not found in the service's preferences, the way a merge does.
        app.getSharedPreferences( "AudioCacheService", Context.MODE_PRIVATE ).edit().putBoolean( "notfound_gone.cache", true ).apply();

        for ( String filename : new String[] { "load.cache", "missing.cache", "bad.cache", "gone.cache" } )
        {
            deliver( command( "LOAD_CACHE" ).putExtra( EXTRA + "FILENAME", filename ) );
            runUntilIdle();
        }

        assertEquals( 7, AudioCacheService.getCacheMap( "load.cache" ).getItem( "key" ).progress );
        assertNull( AudioCacheService.getCacheMap( "bad.cache" ) );
        assertNull( AudioCacheService.getCacheMap( "gone.cache" ) );
        // missing.cache, bad.cache and gone.cache each give one ERROR; only load.cache loads.
        assertEquals( 3, received( "ERROR" ).size() );
    }

    @Test
    public void selectedFileIsLoadedMergedAndSavedAfterDownloads() throws Exception
    {
        writeCacheFile( "select.cache", "saved" );

        // setItemDirty runs while the load is still pending, so the mark is made in the map in use
        // before the selected one arrives.
        service.selectCacheFile( "select.cache", true );
        service.setItemDirty( "saved", true );
        runUntilIdle();

        assertEquals( "select.cache", receivedOnce( "LOADED" ).getStringExtra( EXTRA + "FILENAME" ) );
        // After the load, the service uses the registered map object itself.
        assertSame( AudioCacheService.getCacheMap( "select.cache" ), service.cacheMap );
        // the saved item, with the selection made meanwhile over it
        assertTrue( service.getCacheItem( "saved" ).dirty );

        download( "a.mp3" );
        // A finished download must reach the selected file without an explicit SAVE_CACHE.
        assertTrue( readCacheFile( "select.cache" ).isCached( url( "a.mp3" ) ) );
    }

    @Test
    public void mergeAndDeleteTakesTheOtherFileIn() throws Exception
    {
        writeCacheFile( "merge.cache", "other" );
        service.setItemDirty( "current", true );

        // MERGE_AND_DELETE is sent to the loader directly rather than through the service.
        deliver( new Intent( app, AudioCacheLoader.class ).putExtra( EXTRA + "FILENAME", "merge.cache" )
            .putExtra( EXTRA + "MERGE_AND_DELETE", true ) );
        runUntilIdle();

        // Items from both maps must be present. The file must be deleted, marked not found, and
        // left with no registered map.
        assertTrue( service.hasItem( "other" ) && service.hasItem( "current" ) );
        assertFalse( app.getFileStreamPath( "merge.cache" ).exists() );
        assertTrue( AudioCacheService.isNotFound( app, "merge.cache" ) );
        assertNull( AudioCacheService.getCacheMap( "merge.cache" ) );
        assertEquals( "merge.cache", receivedOnce( "LOADED" ).getStringExtra( EXTRA + "FILENAME" ) );
    }

    @Test
    public void stopSavesUnsavedChanges() throws Exception
    {
        service.selectCacheFile( "stop.cache", false );
        service.setItemStatus( "key", CacheItem.Status.QUEUED );
        runUntilIdle();

        // Destroying the services must start a save of the selected file; the second runUntilIdle
        // lets that save run.
        AudioCacheExample.destroyAll();
        runUntilIdle();

        assertTrue( readCacheFile( "stop.cache" ).containsItem( "key" ) );
    }

    @Test
    public void downloadForAnEarlierFileIsRecordedInIt() throws Exception
    {
        service.selectCacheFile( "first.cache", false );
        runUntilIdle();
        // The download starts while first.cache is selected and finishes after second.cache has
        // been selected, yet its result must be written into first.cache, and DOWNLOADED must give
        // that path.
        service.downloadIfNeeded( url( "a.mp3" ) );
        service.selectCacheFile( "second.cache", false );
        runUntilIdle();

        AudioCacheMap first = readCacheFile( "first.cache" );
        assertTrue( first.isCached( url( "a.mp3" ) ) );
        assertEquals( CacheItem.Status.DOWNLOADED, first.getItem( url( "a.mp3" ) ).status );
        assertEquals( first.getPath( url( "a.mp3" ) ), receivedOnce( "DOWNLOADED" ).getStringExtra( EXTRA + "TO_PATH" ) );
        assertTrue( shadowOf( service ).isForegroundStopped() );
    }
}
