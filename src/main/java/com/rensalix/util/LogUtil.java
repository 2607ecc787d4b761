package com.rensalix.util;

/**
 * Utility class that helps with logging.
 */
public final class LogUtil
{
    /**
     * Logging hook; messages are currently discarded.
     * @param logger The object that logs.
     * @param message The message to log.
     */
    public static void log(final Object logger,
                           final String message)
    {
    }
}
