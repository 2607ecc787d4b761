package com.rensalix.n5library.printer;

/**
 * Text formatting commands. Each is a three-byte escape sequence ( ESC, command, argument ) sent
 * through PrtTextStream, so it takes effect in order with the text written before and after it.
 */
public class PrtFormatting
{
    private static final byte ESC = 0x1B;

    /** select the font of the text that follows ( ESC 'F' n ) */
    public static void setFont( Fonts font )
    {
        PrtTextStream.writeBytes( new byte[]{ ESC, (byte)'F', (byte)font.getValue() } );
    }

    /** emphasized ( bold ) text on or off ( ESC 'E' 1|0 ) */
    public static void setEmphasize( boolean bOn )
    {
        PrtTextStream.writeBytes( new byte[]{ ESC, (byte)'E', (byte)( bOn ? 1 : 0 ) } );
    }

    /** double-height text on or off ( ESC 'H' 1|0 ) */
    public static void setDoubleHeight( boolean bOn )
    {
        PrtTextStream.writeBytes( new byte[]{ ESC, (byte)'H', (byte)( bOn ? 1 : 0 ) } );
    }
}
