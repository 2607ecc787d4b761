/*
 * Maps protocol command names to integer codes, and turns a received code back into its constant.
 */
package com.rensalix.protocol;

public enum CommandCode
{
    SERVICE_ID(0x10),
    PLATFORM_AVAILABLE(0x11),
    MICROCONTROLLER_IDS(0x12),
    DOCKED_STATUS(0x13),
    SEND_CONNECTION_INFO(0x14),
    KEYMAP_ID(0x20),
    PRINT_DATA(0x30),
    PRINT_BARCODE(0x31),
    PRINT_GRAPHIC(0x32),
    PRINT_OP_CANCEL(0x33),
    PRINT_OP_RESET(0x34),
    PRINT_OP_UPDATE_STATUS(0x35),
    PRINT_OP_RESET_ELAPSED(0x36),
    PRINT_OP_CONTRAST(0x37),
    PRINT_OP_SEEK(0x38),
    PRINT_GET_TEMP(0x39),
    PRINT_GET_STATUS(0x3A),
    PRINT_OP_EOJ(0x3B),
    SETTING_WRITE(0x3C),
    POWER_SETTING_SET(0x3D),
    BARCODE_MODE (0x3E),
    BARCODE_AUDIBLE (0x3F),
    BARCODE_USELOWER_BUTTON (0x40),
    BARCODE_SCAN (0x41),
    LED_SETCOLOR(0x42),
    PREFERENCE_SECURITY_SET(0x43),
    PREFERENCE_PASSWORD_SET(0x44),
    BARCODE_FLOATING_BUTTON(0x45),
    MSR_DATA_ENABLE(0x46),
    BARCODE_BIG_FLOATING_BUTTON(0x47),
    HOT_SWAP_FULL_PERCENT(0x48),
    /**
     * Uses code 0x00 and also serves as the fallback for unknown codes.
     */
    NONE(0x00);
    

    /**
     * Scans every constant in order. An unmatched value such as 0x99 returns NONE instead of null,
     * so callers can always call getValue on the result.
     */
    public static CommandCode getByValue( final int value )
    {
        for( final CommandCode command : CommandCode.values() )
        {
            if( command.getValue() == value )
            {
                return command;
            }
        }

        return DEFAULT;
    }

    /**
     * Each constant has a distinct code, so the first match in the scan is the only match.
     */
    public final int getValue() { return value; }

    private final int value;

    private CommandCode( final int value )
    {
        this.value = value;
    }
    
    private static final CommandCode DEFAULT = NONE;
}
