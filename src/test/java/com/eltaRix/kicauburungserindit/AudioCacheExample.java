package com.eltaRix.kicauburungserindit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts the audio cache as Android would, with Robolectric as the host: the START intent, then a
 * DOWNLOAD intent for each URL in -Durls= (comma-separated), printing every AudioCache broadcast.
 * Its static methods do the host's part for the tests too: they deliver each service that the app
 * starts to the live instance of its class, and run the background tasks.
 */
@RunWith( RobolectricTestRunner.class )
public class AudioCacheExample
{
    /**
     * Suffixes of the AudioCache.broadcast actions; a broadcast left out here is never recorded.
     */
    static final String[] BROADCASTS = { "ALREADY_IN_CACHE", "CANCELLED", "DELETED", "DOWNLOADED",
        "DOWNLOADING", "ERROR", "LOADED", "SAVED", "STATUS_CHANGE" };

    /**
     * Keyed by class name, so there is one live instance per service class, as on Android, kept in
     * start order.
     */
    private static final Map< String, ServiceController< ? extends Service > > services
        = new LinkedHashMap<>();

    private static PausedExecutorService executor;

    /**
     * Incremented on each delivery, so every start gets its own id.
     */
    private static int startId;

    /** Makes background tasks wait for {@link #runUntilIdle} and forgets earlier services. */
    static void setUpHost()
    {
        executor = new PausedExecutorService();
        // Must run before any service starts, or early tasks would not wait for runUntilIdle.
        ShadowPausedAsyncTask.overrideExecutor( executor );
        // Controllers from an earlier test are dropped without being destroyed.
        services.clear();
    }

    /** Hands the intent to the live instance of its service class, creating one if needed. */
    @SuppressWarnings( "unchecked" )
    static < T extends Service > T deliver( Intent intent ) throws ClassNotFoundException
    {
        String name = intent.getComponent().getClassName();
        ServiceController< T > controller = (ServiceController< T >) services.get( name );
        if ( controller == null )
        {
            // create() runs only for a new instance; later intents reuse it.
            controller = Robolectric.buildService( (Class< T >) Class.forName( name ), intent ).create();
            services.put( name, controller );
        }
        return controller.withIntent( intent ).startCommand( 0, ++startId ).get();
    }

    /** Runs the main looper, the background tasks and the services that the app starts until
     *  nothing is left to do; services that stopped themselves are destroyed. */
    static void runUntilIdle() throws ClassNotFoundException
    {
        Application application = RuntimeEnvironment.getApplication();
        boolean busy = true;
        while ( busy )
        {
            // Advancing the paused clock 10 ms also runs main-thread messages posted with a short
            // delay.
            shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 10 ) );
            // Any task run means another round, because results are posted back to the looper.
            busy = executor.runAll() > 0;
            for ( Intent intent; ( intent = shadowOf( application ).getNextStartedService() ) != null; busy = true )
                deliver( intent );
            // Self-stopped services are destroyed, so the next start creates a new instance, as on
            // Android.
            services.values().removeIf( controller ->
            {
                boolean stopped = shadowOf( controller.get() ).isStoppedBySelf();
                if ( stopped )
                    controller.destroy();
                return stopped;
            } );
        }
    }

    static void destroyAll()
    {
        // Destroying can start further services, such as a save, which only a later runUntilIdle
        // delivers.
        for ( ServiceController< ? extends Service > controller : services.values() )
            controller.destroy();
        services.clear();
    }

    /** Registers a receiver of every AudioCache broadcast, which hands each to the list. */
    static BroadcastReceiver receive( final List< Intent > received )
    {
        IntentFilter filter = new IntentFilter();
        for ( String broadcast : BROADCASTS )
            filter.addAction( "com.eltaRix.kicauburungserindit.AudioCache.broadcast." + broadcast );
        // Senders add CATEGORY_DEFAULT, and a filter that lacks a category of the intent does not
        // match it.
        filter.addCategory( Intent.CATEGORY_DEFAULT );
        BroadcastReceiver receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive( Context context, Intent intent )
            {
                received.add( intent );
            }
        };
        LocalBroadcastManager.getInstance( RuntimeEnvironment.getApplication() ).registerReceiver( receiver, filter );
        return receiver;
    }

    static Intent command( String action )
    {
        // An explicit component, which deliver needs to find the class.
        return new Intent( "com.eltaRix.kicauburungserindit.AudioCache.action." + action, null,
            RuntimeEnvironment.getApplication(), AudioCacheService.class );
    }

    @Test
    public void run() throws Exception
    {
        // the device's external storage, where the cache folder is, stays in target/ after the run
        ShadowEnvironment.setExternalStorageDirectory( Paths.get( "target", "external-storage" ).toAbsolutePath() );
        setUpHost();
        List< Intent > received = new ArrayList<>();
        BroadcastReceiver receiver = receive( received );

        // START comes first so that AudioCacheService exists before any DOWNLOAD.
        deliver( command( "START" ) );
        for ( String url : System.getProperty( "urls", "" ).split( "," ) )
        {
            // Skips empty pieces: an unset property splits into one empty string.
            if ( url.length() > 0 )
                deliver( command( "DOWNLOAD" ).putExtra( "com.eltaRix.kicauburungserindit.extra.FROM_URI", url ) );
        }
        runUntilIdle();

        for ( Intent intent : received )
        {
            StringBuilder line = new StringBuilder( intent.getAction() );
            Bundle extras = intent.getExtras();
            for ( String key : extras.keySet() )
                line.append( ' ' ).append( key.substring( key.lastIndexOf( '.' ) + 1 ) ).append( '=' ).append( extras.get( key ) );
            System.out.println( line );
        }

        // Unregistered before destroyAll, so broadcasts sent while stopping are not printed.
        LocalBroadcastManager.getInstance( RuntimeEnvironment.getApplication() ).unregisterReceiver( receiver );
        destroyAll();
    }
}
