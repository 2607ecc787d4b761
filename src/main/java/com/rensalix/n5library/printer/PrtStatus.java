package com.rensalix.n5library.printer;

import com.rensalix.n5library.client.N5State;

/**
 * Printer status as last reported by the service.
 */
public class PrtStatus
{
    /**
     * @return the cover flag of the last print status
     */
    public static boolean isCoverOpen()
    {
        return N5State.isPrintCover();
    }
}
