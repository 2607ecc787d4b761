package com.rensalix.n5library;

import com.rensalix.n5library.client.N5ServiceConnection;
import com.rensalix.n5library.client.N5State;

public class N5Information
{
    private static N5ServiceConnection client;
    public static String getExpectedPlatform() { return "N5"; }

    public static String getServiceIdentity()
    {
        // We expect that the service was bound so we'll return the service identification.
        return N5State.getServiceId();
    }

    public static String getLibraryIdentity()
    {
        return "94061(2.7.0.0) - " + SdkInfo.identity;
    }

    /**
     * Returns an array of microcontroller identity strings.
     *
     * @return an array of microcontroller identity strings.
     */
    public static String[] listMicrocontrollerIdentities()
    {
        return N5State.getMicrocontrollerIds();
    }

    /**
     * Checks if the platform is in dock.
     *
     * @return true for platform docked; false otherwise.
     */
    public static boolean isDocked()
    {
        if( !isPlatformAvailable() )
        {
            // The platform is not available so it is not reported as in dock.
            return false;
        }

        return N5State.getDockedStatus();
    }

    /**
     * Returns an true when the service is connected to the platform and the
     * platform is responding; false otherwise.
     *
     * @return platform availability status
     */

    public static boolean isPlatformAvailable()
    {
        // Check if the client is bound to the service.
        if(!isServiceAvailable())
        {
            // The service is not bound.
            return false;
        }

        // Check the state to determine if the platform is available.
        return N5State.getPlatformAvailable();
    }

   /**
    *  Returns true if the service is bound.
    * @return Service availability status
    */
    public static boolean isServiceAvailable()
    {
        // Check if the service is up and running.
        return client.isConnected();
    }

    public static int getHotSwapPercentage()
    {
        ServiceLocator.getServiceClient().requestHotSwapPercent();

        if (isPlatformAvailable())
        {
            return N5State.getHotSwapFullPercent();
        }

        return -1;
    }

    static void setClient(final N5ServiceConnection newClient)
    {
        client = newClient;
    }
}
