/*
 * Builds print jobs for the N5 printer through the static request classes of its library. Each
 * method resets the printer, sets contrast level 10 and restarts the elapsed timer, then streams
 * formatted text, lines and barcodes, flushes and marks the end of the job. The fixed receipt demo
 * and the barcode job then arm a fresh done handler with the context they are given; the plain
 * text job arms none. An IOException from any printer call skips the rest of that job's stream and
 * is only logged.
 */
package com.obrivio.TwoTech;

import android.content.Context;
import android.util.Log;

import com.rensalix.n5library.printer.Code128CodeSets;
import com.rensalix.n5library.printer.Fonts;
import com.rensalix.n5library.printer.PrtActionRequest;
import com.rensalix.n5library.printer.PrtBarcodeRequest;
import com.rensalix.n5library.printer.PrtContrastLevel;
import com.rensalix.n5library.printer.PrtFormatting;
import com.rensalix.n5library.printer.PrtGraphics;
import com.rensalix.n5library.printer.PrtTextStream;

import java.io.IOException;

/**
 * Demo print jobs for the N5 printer.
 */

public class PrinterNSScan {
    /**
     * Replaced by each context-taking print method; printTextForNSScan leaves it untouched, so it
     * holds whichever handler was made last.
     */
    private DemoDoneHandler doneHandler;
    public void printDemoTextForNSScan(Context context) {
        doneHandler = new DemoDoneHandler(context);
        try {
            PrtActionRequest.resetPrinter();
            PrtContrastLevel printcontrast = PrtContrastLevel.fromInt(10);
            PrtActionRequest.setPrintContrast(printcontrast);
            PrtActionRequest.resetElapsedTime();
            PrtFormatting.setFont(Fonts.SAN_SERIF_10_7_CPI );
            PrtActionRequest.forwardFeed(120);
            PrtGraphics.printBlackLine(24);
            PrtFormatting.setFont(Fonts.SAN_SERIF_10_7_CPI );
            PrtFormatting.setEmphasize(true);
            PrtFormatting.setDoubleHeight(true);
            // Every literal goes through replace('_', ' '), so underscores act as spaces:
            // "PASSENGER:_JOHN_DOE" prints as "PASSENGER: JOHN DOE", and
            // "RESERVATION_#____DF059352GT" keeps a four-space gap. Literals without underscores,
            // like this one, pass through unchanged.
            PrtTextStream.write("        Acme Transit Co".replace('_', ' '));
            // Double height and emphasis are turned off before the newline, so only the heading
            // line uses them.
            PrtFormatting.setDoubleHeight(false);
            PrtFormatting.setEmphasize(false);
            PrtTextStream.newline();
            PrtTextStream.write("       100 Main Ave\n".replace('_', ' '));
            PrtTextStream.write("      Springfield, ZZ 00000\n".replace('_', ' '));
            PrtTextStream.write("       (555) 555-0100\n".replace('_', ' '));
            PrtTextStream.newline();
            PrtFormatting.setFont(Fonts.SAN_SERIF_5_5_CPI );
            PrtFormatting.setEmphasize(true);
            PrtTextStream.write("   TEST PRINT".replace('_', ' '));
            PrtFormatting.setEmphasize(false);
            PrtFormatting.setFont(Fonts.SAN_SERIF_10_7_CPI );
            PrtGraphics.printBlackLine(2);
            PrtTextStream.newline();
            PrtFormatting.setFont(Fonts.SAN_SERIF_10_7_CPI );
            PrtTextStream.write("RESERVATION_#____DF059352GT\n".replace('_', ' '));
            PrtFormatting.setFont(Fonts.SAN_SERIF_10_7_CPI );
            PrtTextStream.newline();
            PrtTextStream.write("PASSENGER:_JOHN_DOE\n".replace('_', ' '));
            PrtTextStream.write("RES_DATE:_01/28/19_11:46_Wed\n".replace('_', ' '));
            PrtFormatting.setFont(Fonts.COURIER_13_5_CPI );
            PrtTextStream.write("DROP_OFF_STATE:__PENNSYLVANIA\n".replace('_', ' '));
            PrtFormatting.setFont(Fonts.COURIER_13_5_CPI );
            PrtTextStream.write("DROP_OFF_LOCATION:___SARGON_WAY\n".replace('_', ' '));
            PrtFormatting.setFont(Fonts.COURIER_13_5_CPI );
            PrtTextStream.write("DRIVER_VEH_MAKE:___BUICK\n".replace('_', ' '));
            PrtFormatting.setFont(Fonts.COURIER_13_5_CPI );
            PrtTextStream.write("DRIVER_VEH_TYPE:___4_DOOR_AUTO\n".replace('_', ' '));
            PrtFormatting.setFont(Fonts.SAN_SERIF_5_5_CPI );
            PrtTextStream.newline();
            PrtTextStream.write("Total Due: $100\n".replace('_', ' '));
            PrtTextStream.newline();


            PrtFormatting.setFont(Fonts.SAN_SERIF_10_7_CPI );
            // Encodes the same value shown on the reservation line, as a Code 128 barcode using
            // code set B.
            PrtBarcodeRequest.code128("DF059352GT",true,60,Code128CodeSets.CODE128_CODESET_B);
            PrtTextStream.newlines(4);

            PrtFormatting.setFont(Fonts.COURIER_13_5_CPI );
            PrtTextStream.write("______________Signature\n".replace('_', ' '));
            PrtFormatting.setFont(Fonts.COURIER_13_5_CPI );
            PrtTextStream.write("_______________(#1234)\n".replace('_', ' '));
            PrtTextStream.newline();

            PrtGraphics.printBlackLine(2);
            PrtFormatting.setFont(Fonts.SAN_SERIF_10_7_CPI );
            PrtFormatting.setDoubleHeight(true);
            PrtTextStream.write("______www.acme-transit.example\n".replace('_', ' '));
            PrtFormatting.setDoubleHeight(false);
            PrtGraphics.printBlackLine(24);
            PrtTextStream.newlines(2);
            // Closing sequence: a form feed, then a flush of the buffered stream before the
            // end-of-job mark, in the same order the other jobs end with.
            PrtTextStream.formfeed();
            PrtTextStream.flush();
            PrtActionRequest.markEOJ();
        } catch (IOException e) {
            Log.e("ACME PRINT TEST", "print failed");
        }
        // Runs after the try/catch, so the marker is set and listening starts whether the job
        // finished or an IOException was logged; the marker is placed before listening begins.
        doneHandler.setPrintMarker();
        doneHandler.startListening();
    }


    public void printBarcodeForNSScan(String text, Context context) {

        doneHandler = new DemoDoneHandler(context);
        try {
            PrtActionRequest.resetPrinter();

            /* Set a default contrast level before we print anything */
            PrtContrastLevel printcontrast = PrtContrastLevel.fromInt(10);

            PrtActionRequest.setPrintContrast(printcontrast);

            /* Begin the print timer. */
            PrtActionRequest.resetElapsedTime();

            PrtTextStream.newlines(3);
            PrtFormatting.setFont(Fonts.SAN_SERIF_5_5_CPI );

            // The caller's text is written without a trailing line break, and the three newlines
            // that follow end it. Both barcodes then encode the same string, first as Code 128
            // with code set B and then as Code 39.
            PrtTextStream.write(text);
            PrtTextStream.newlines(3);

            PrtBarcodeRequest.code128(text,true,60,Code128CodeSets.CODE128_CODESET_B);
            PrtTextStream.newlines(3);

            PrtBarcodeRequest.code39(text,true,60);
            PrtTextStream.newlines(4);
            PrtTextStream.flush();

            PrtActionRequest.markEOJ();
        } catch (IOException e) {
            Log.e("PRINT TEXT", "print failed");
        }

        doneHandler.setPrintMarker();
        doneHandler.startListening();

    }


    /**
     * Prints the text alone, with two form feeds before it and three after it in place of
     * newlines, and no barcode. Unlike the other two jobs it takes no context and starts no done
     * handler, so completion is not listened for here.
     */
    public void printTextForNSScan(String text) {
        try {
            PrtActionRequest.resetPrinter();

            /* Set a default contrast level before we print anything */
            PrtContrastLevel printcontrast = PrtContrastLevel.fromInt(10);

            PrtActionRequest.setPrintContrast(printcontrast);

            /* Begin the print timer. */
            PrtActionRequest.resetElapsedTime();

            PrtTextStream.formfeed();
            PrtTextStream.formfeed();
            PrtFormatting.setFont(Fonts.SAN_SERIF_5_5_CPI );
            PrtTextStream.write(text);
            PrtTextStream.formfeed();
            PrtTextStream.formfeed();
            PrtTextStream.formfeed();
            PrtTextStream.flush();

            PrtActionRequest.markEOJ();
        } catch (IOException e) {
            Log.e("PRINT TEXT", "print failed");
        }
    }



}
