package com.eltaRix.kicauburungserindit;

import android.os.Binder;

/**
 * The binder handed to bound clients; it gives them the service itself.
 */
public class ServiceBinder< T >
    extends Binder
{
    /**
     * Only usable by clients in the service's own process.
     */
    private final T service;

    public ServiceBinder( T service )
    {
        this.service = service;
    }

    public T getService()
    {
        return service;
    }
}
