/*
 * Deletes each given path on a background thread and hands one combined result to the listener on
 * the main thread. A path that does not exist counts as success, so the result is false only when
 * an existing file could not be deleted.
 */
package com.eltaRix.kicauburungserindit;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports the outcome on the main thread.
 */
public class FileDeleteTask
    extends AsyncTask< String, Void, Boolean >
{
    public interface Listener
    {
        void onDeleted( boolean success );
    }

    private final Listener listener;

    public FileDeleteTask( Listener listener )
    {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground( String... paths )
    {
        boolean success = true;
        for ( String path : paths )
        {
            File file = new File( path );
            if ( file.exists() && !file.delete() )
                success = false;
        }
        return success;
    }

    @Override
    protected void onPostExecute( Boolean success )
    {
        if ( listener != null )
            listener.onDeleted( success );
    }
}
