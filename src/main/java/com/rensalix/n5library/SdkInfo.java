package com.rensalix.n5library;

/**
 * The SdkInfo contains library information.
 */
public class SdkInfo
{
    /**
     * Name string for the library.
     */
    public static String identity;

    static
    {
    	identity = "N5SDK";
    }

}
