/*
 * Scans the network interfaces for one that is up and not loopback. A SocketException while
 * listing or querying them, or a null list, counts as not connected. The result reflects interface
 * state only, not whether any host can be reached.
 */
package com.eltaRix.kicauburungserindit;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class ConnectivityChecker
{
    /**
     * True while a network interface other than loopback is up.
     */
    public static boolean isConnected()
    {
        try
        {
            Enumeration< NetworkInterface > interfaces = NetworkInterface.getNetworkInterfaces();
            while ( ( interfaces != null ) && interfaces.hasMoreElements() )
            {
                NetworkInterface networkInterface = interfaces.nextElement();
                if ( networkInterface.isUp() && !networkInterface.isLoopback() )
                    return true;
            }
        }
        catch ( SocketException exc )
        {
        }

        return false;
    }
}
