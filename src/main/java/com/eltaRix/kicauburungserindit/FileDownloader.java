/*
 * Runs each download request as its own AsyncTask on the thread pool and counts active downloads,
 * so the service stops when the last one finishes. Each task first checks the target path. It then
 * opens an HTTP connection with an optional Accept header and refuses error codes and listed
 * content types. Finally it streams the body into the file, sending a local broadcast at each
 * step. Every broadcast copies the request's extras, so receivers can match it to the request by
 * the keys they sent.
 */
package com.eltaRix.kicauburungserindit;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI into TO_PATH over HTTP and reports each step with a
 * FileDownloader.broadcast.* action that carries the request's extras. Stops itself when its
 * downloads end.
 */
public class FileDownloader
    extends Service
{
    /** The least time between two PROGRESS broadcasts of one download, in milliseconds. */
    private static final long PROGRESS_INTERVAL = 500;

    /**
     * Changed only on the main thread, in onStartCommand and onPostExecute, so no locking is
     * needed.
     */
    private int activeDownloads;

    @Override
    public IBinder onBind( Intent intent )
    {
        return null;
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        ++activeDownloads;
        // Downloads run side by side on the pool, so saves and deletions on the serial executor
        // do not wait for them.
        new DownloadTask( intent.getExtras() ).executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
        // A download lost when the process is killed is not restarted by the system.
        return START_NOT_STICKY;
    }

    private class DownloadTask
        extends AsyncTask< Void, Void, Void >
    {
        /**
         * The start intent's extras; every notice copies all of them.
         */
        private final Bundle request;

        DownloadTask( Bundle request )
        {
            this.request = request;
        }

        @Override
        protected Void doInBackground( Void... params )
        {
            // TO_PATH is required, because new File(null) throws.
            File file = new File( request.getString( "com.eltaRix.kicauburungserindit.extra.TO_PATH" ) );
            // A file already at the target path is kept unless overwriting is asked for.
            if ( file.exists() && !request.getBoolean( "com.eltaRix.kicauburungserindit.extra.OVERWRITE" ) )
            {
                send( notice( "com.eltaRix.kicauburungserindit.FileDownloader.broadcast.CANCELLED" ) );
                return null;
            }

            send( notice( "com.eltaRix.kicauburungserindit.FileDownloader.broadcast.DOWNLOADING" ) );

            HttpURLConnection connection = null;
            try
            {
                connection = (HttpURLConnection) new URL( request.getString( "com.eltaRix.kicauburungserindit.extra.FROM_URI" ) ).openConnection();
                String accept = request.getString( "com.eltaRix.kicauburungserindit.extra.ACCEPT_HEADER" );
                if ( accept != null )
                    connection.setRequestProperty( "Accept", accept );

                int responseCode = connection.getResponseCode();
                // Any code of 300 or more is reported as ERROR with the code and message, and
                // nothing is written; the test's 404 ends here.
                if ( responseCode >= HttpURLConnection.HTTP_MULT_CHOICE )
                {
                    sendError( "HTTP " + responseCode + " " + connection.getResponseMessage() );
                    return null;
                }

                String contentType = connection.getContentType();
                ArrayList< String > unacceptables
                    = request.getStringArrayList( "com.eltaRix.kicauburungserindit.extra.UNACCEPTABLE_MIME_TYPES" );
                if ( ( contentType != null ) && ( unacceptables != null ) &&
                     unacceptables.contains( contentType.split( ";" )[ 0 ].trim() ) )
                {
                    sendError( "Unacceptable content type: " + contentType );
                    return null;
                }

                // This is -1 when the server sends no length, and it is passed on unchanged as
                // TOTAL_BYTES.
                long totalBytes = connection.getContentLengthLong();
                try ( InputStream input = connection.getInputStream();
                      OutputStream output = new FileOutputStream( file ) )
                {
                    byte[] buffer = new byte[ 8192 ];
                    long progressBytes = 0;
                    // Starting one interval in the past makes the first chunk send PROGRESS at
                    // once.
                    long lastProgressTime = System.currentTimeMillis() - PROGRESS_INTERVAL;
                    int count;
                    while ( ( count = input.read( buffer ) ) > 0 )
                    {
                        output.write( buffer, 0, count );
                        progressBytes += count;

                        long now = System.currentTimeMillis();
                        // Example with the 500 ms interval: chunks arriving at 0, 200 and 600 ms
                        // after the start send PROGRESS at 0 and 600 only. A body that arrives in
                        // one burst therefore gets a single PROGRESS.
                        if ( now - lastProgressTime >= PROGRESS_INTERVAL )
                        {
                            lastProgressTime = now;
                            Intent progress = notice( "com.eltaRix.kicauburungserindit.FileDownloader.broadcast.PROGRESS" );
                            progress.putExtra( "com.eltaRix.kicauburungserindit.extra.PROGRESS_BYTES", progressBytes );
                            progress.putExtra( "com.eltaRix.kicauburungserindit.extra.TOTAL_BYTES", totalBytes );
                            send( progress );
                        }
                    }
                }

                // Sent only after both streams have closed, so the file is complete when receivers
                // look at it.
                send( notice( "com.eltaRix.kicauburungserindit.FileDownloader.broadcast.DOWNLOADED" ) );
            }
            catch ( IOException exc )
            {
                // no partial file is left behind
                file.delete();
                sendError( exc.toString() );
            }
            finally
            {
                // Releases the connection whether the download succeeded, failed or returned
                // early.
                if ( connection != null )
                    connection.disconnect();
            }
            return null;
        }

        @Override
        protected void onPostExecute( Void result )
        {
            // Runs on the main thread after every task, including cancelled and refused ones, so
            // each start is matched by exactly one decrement.
            if ( --activeDownloads == 0 )
                stopSelf();
        }

        /**
         * sendError adds ERROR_MESSAGE on top of the copied request extras.
         */
        private Intent notice( String action )
        {
            Intent intent = new Intent( action );
            intent.addCategory( Intent.CATEGORY_DEFAULT );
            intent.putExtras( request );
            return intent;
        }

        private void sendError( String message )
        {
            Intent intent = notice( "com.eltaRix.kicauburungserindit.FileDownloader.broadcast.ERROR" );
            intent.putExtra( "com.eltaRix.kicauburungserindit.extra.ERROR_MESSAGE", message );
            send( intent );
        }

        private void send( Intent intent )
        {
            // Local broadcasts reach only receivers registered in this process.
            LocalBroadcastManager.getInstance( FileDownloader.this ).sendBroadcast( intent );
        }
    }
}
