/*
 * Turns images into printer graphic commands. printImage runs a Bitmap through scaleFactor,
 * extractGrayRows (8-bit gray samples), ditherFloydSteinberg (pure black or white), then
 * alignmentOffset and packRows (bit-packed rows with leading blank bits), and sends the result in
 * bands of at most 255 rows through printGraphic. printGraphic checks the sizes, flushes
 * PrtTextStream so earlier text prints first, and hands the bits to the service client.
 */
package com.rensalix.n5library.printer;

import android.graphics.Bitmap;

import com.rensalix.n5library.ServiceLocator;

import java.io.IOException;
import java.util.Arrays;

/**
 * <pre>
 * <b>Documentation</b>
 *
 *      SUPPORT
 *
 * The printer supports only black & white images.  Bitmaps are converted to
 * grayscale and dithered before printing.
 *
 *      FULL-WIDTH AND OFF-SET
 *
 * The full printer width is 576 pixels ( 72 bytes ).  Images narrower than that
 * can be aligned left, centered or right.
 *
 *      HEIGHT
 *
 * A single graphic command holds at most 255 lines; taller images are sent
 * in several parts.
 *
 *      CONTRAST
 *
 * Printer contrast can be controlled through <code>PrtActionRequest.setPrintContrast()</code>
 * </pre>
 *
 * @see com.rensalix.n5library.printer.PrtActionRequest
 */
public class PrtGraphics
{
    /**
     * Prints a solid black line across the full 576 printer pixel width
     * @param nHeightInPixels line height in pixels ( 1-255 )
     */
    public static void printBlackLine( int nHeightInPixels )
    {
        // A full-width row is 72 bytes, and 0xFF sets every bit, the value packRows uses for dark
        // pixels; a height of 0 or above 255 makes printGraphic return false, so nothing prints.
        byte[] vFullWidthBlackLine = new byte[ nHeightInPixels * 72 ];
        Arrays.fill( vFullWidthBlackLine, (byte)0xFF );
        printGraphic( nHeightInPixels, 576, vFullWidthBlackLine );
    }


    /**
     * Prints 1-bit graphic data, rows padded to whole bytes.
     * @return false if the height, width or data length is invalid
     */
    public static boolean printGraphic( int nHeightInLines, int nWidthInPixels, byte[] vGraphicData )
    {
        boolean bSuccess = false;

        if (( nHeightInLines < 1 ) || ( nHeightInLines > 255 )) return bSuccess;
        if (( nWidthInPixels < 1 ) || ( nWidthInPixels > 576 )) return bSuccess;

        // Rows are padded to whole bytes: a width of 100 gives 12 + 1 = 13 bytes, so a 10-line
        // graphic must be exactly 130 bytes.
        int nWholeBytesPerLine = ( nWidthInPixels / 8 ) + ( nWidthInPixels % 8 > 0 ? 1 : 0 );
        if ( vGraphicData.length != ( nWholeBytesPerLine * nHeightInLines )) return bSuccess;

        // flush output queue
        try
        {
            // Graphics bypass PrtTextStream, so its buffered text is flushed first to keep it
            // ahead of the image; a flush failure is ignored.
            PrtTextStream.flush();
        }
        catch( IOException ioex ){}

        ServiceLocator.getServiceClient().printGraphic(
            vGraphicData, nHeightInLines, nWidthInPixels );

        bSuccess = true;
        return bSuccess;
    }


    /**
     * Print a bitmap to the printer.
     *
     * @param loadedImage - Bitmap image
     * @param imageScale - Option to scale the image for desired size
     * @param imageAlignment - Option to align image
     */
    public static boolean printImage( Bitmap loadedImage, ImageScale imageScale, ImageAlignment imageAlignment )
    {
        int imageWidthImage = loadedImage.getWidth();
        int imageHeightImage = loadedImage.getHeight();
        int scale = scaleFactor( imageScale, imageWidthImage );
        int pixelWidthImage = imageWidthImage / scale;
        int pixelHeightImage = imageHeightImage / scale;

        // Wider results are cropped to the leftmost 576 sampled columns, not rescaled.
        if (pixelWidthImage >= 576) {
            pixelWidthImage = 576;
        }

        byte[][] monochromeImage = extractGrayRows( loadedImage, scale, pixelWidthImage, pixelHeightImage );
        monochromeImage = ditherFloydSteinberg( monochromeImage );
        int offset = alignmentOffset( pixelWidthImage, imageAlignment );

        byte[] monochromeImageLinear = packRows( monochromeImage, offset );
        // The offset's blank pixels belong to every packed row: a centred 288-pixel image is sent
        // as 144 + 288 = 432 pixels, 54 bytes per row.
        int pixelWidthGraphic = offset + pixelWidthImage;
        int displayOffset = 0;
        int totalWidthBytes = pixelWidthGraphic / 8 + ( pixelWidthGraphic % 8 > 0 ? 1 : 0 );

        // Bands of up to 255 rows: a 600-row image goes as 255, 255 and 90 rows, with
        // displayOffset advancing by each band's byte count.
        for (int row = 0; row < pixelHeightImage; row += 0xFF) {
            int pixelHeightGraphic = pixelHeightImage - row;

            if (pixelHeightGraphic >= 0xFF) {
                pixelHeightGraphic = 0xFF;
            }

            int totalHeightBytes = pixelHeightGraphic * totalWidthBytes;
            printGraphic(
                    pixelHeightGraphic,
                    pixelWidthGraphic,
                    Arrays.copyOfRange(monochromeImageLinear, displayOffset, displayOffset + totalHeightBytes)
            );

            displayOffset += totalHeightBytes;
        }

        return true;
    }

    static private byte[][] extractGrayRows( Bitmap loadedImage, int scale, int pixelWidthImage, int pixelHeightImage )
    {
        byte[][] monochromeImage = new byte[pixelHeightImage][pixelWidthImage];
        // The buffer holds a whole source row, read at imageY * scale, and columns are picked at
        // imageX * scale.
        int[] rgbBuffer = new int[loadedImage.getWidth()];

        for (int imageY = 0; imageY < pixelHeightImage; imageY++) {
            byte[] grayRow = monochromeImage[imageY];
            loadedImage.getPixels( rgbBuffer, 0, loadedImage.getWidth(), 0, imageY * scale, loadedImage.getWidth(), 1 );

            for (int imageX = 0; imageX < pixelWidthImage; imageX++) {
                int color = rgbBuffer[imageX * scale];
                int rShifted = ( color & 0xFF0000 ) >> 16;
                int gShifted = ( color & 0xFF00 ) >> 8;
                int bShifted = ( color & 0xFF ) >> 0;

                // ...calculate luminance per pixel (visually factors Red 21%, Green 72% and Blue 7%)
                int rGrayChannel = ( rShifted * 21 ) + ( gShifted * 72 ) + ( bShifted * 7 );
                // The weights sum to 100, so white gives 255 * 100 / 100 = 255 and results stay
                // within 0-255; alpha is ignored, and values of 128 or more become negative bytes,
                // hence the later 0xFF masks.
                rGrayChannel = rGrayChannel / 100;

                grayRow[imageX] = (byte)rGrayChannel;
            }
        }

        return monochromeImage;
    }

    static private byte[][] ditherFloydSteinberg( byte[][] monochromeImage )
    {
        int rows = monochromeImage.length;
        // The width is read from row 0, so at least one row is expected; an image shorter than its
        // scale factor gives zero rows.
        int cols = monochromeImage[0].length;

        for (int row = 0; row < rows; row++)
        {
            byte[] activeRow = monochromeImage[row], nextRow = null;

            if (row < rows - 1) {
                nextRow = monochromeImage[row + 1];
            }

            for (int pixel = 0; pixel < cols; pixel++)
            {
                int oldPixel = activeRow[pixel] & 0xFF;
                int newPixel = oldPixel >= 0x80 ? 0xFF : 0;

                activeRow[pixel] = (byte)newPixel;
                int err = oldPixel - newPixel;

                // Error is spread in sixteenths, 7 right, 3 below-left, 5 below, 1 below-right,
                // with the shift flooring: a pixel of 100 becomes 0 with err 100 and shares 43,
                // 31, 18 and 6.
                int err7 = ( err * 7 ) >> 4;
                int err5 = ( err * 5 ) >> 4;
                int err3 = ( err * 3 ) >> 4;
                int err1 = ( err * 1 ) >> 4;

                // ...distribute the quantization error to the right and lower neighbours
                if (pixel < cols - 1) {
                    // Neighbours are changed in place, so pixels not yet visited carry the
                    // accumulated error when their turn comes.
                    activeRow[pixel + 1] = pixOutBound( ( activeRow[pixel + 1] & 0xFF ) + err7 );
                }

                if (nextRow != null)
                {
                    if (pixel > 0) {
                        nextRow[pixel - 1] = pixOutBound( ( nextRow[pixel - 1] & 0xFF ) + err3 );
                    }

                    nextRow[pixel + 0] = pixOutBound( ( nextRow[pixel + 0] & 0xFF ) + err5 );

                    if (pixel < cols - 1) {
                        nextRow[pixel + 1] = pixOutBound( ( nextRow[pixel + 1] & 0xFF ) + err1 );
                    }
                }
            }
        }

        return monochromeImage;
    }


    static private byte pixOutBound( int alteredPixel )
    {
        // Clamping before the narrowing cast keeps sums such as -20 or 300 from wrapping.
        if (alteredPixel < 0) {
            alteredPixel = 0x00;
        }

        if (alteredPixel > 0xFF) {
            alteredPixel = 0xFF;
        }

        return (byte)alteredPixel;
    }


    static private byte[] packRows( byte[][] monochromeImage, int offset )
    {
        int imageHeightImage = monochromeImage.length;
        int imageWidthImage = monochromeImage[0].length;
        int imageWidthGraphic = imageWidthImage + offset;
        int totalWidthBytes = imageWidthGraphic / 8 + ( imageWidthGraphic % 8 > 0 ? 1 : 0 );

        byte[] multirowImage = new byte[imageHeightImage * totalWidthBytes];
        int graphicBytePosition = 0;   // running byte index into multirowImage

        for (int imageY = 0; imageY < imageHeightImage; imageY++)
        {
            // Skips offset / 8 blank bytes and starts the bit count at offset % 8, so the first
            // byte takes fewer pixels and keeps zero top bits: an offset of 188 skips 23 bytes and
            // leaves 4 zero bits.
            graphicBytePosition += offset / 8;
            int pixelBitPosition = offset % 8;

            for (int imageX = 0; imageX < imageWidthImage; imageX++)
            {
                // Shifting left before OR-ing puts earlier pixels in higher bits, so each byte
                // reads left to right from its top bit.
                multirowImage[graphicBytePosition] <<= 1;

                int pixel = 0x00;

                // light pixels (>= 0x80) stay white, dark pixels get a black bit
                if (monochromeImage[imageY][imageX] < 0)
                {
                    pixel = 0;
                }
                else {
                    pixel = 1;
                }

                multirowImage[graphicBytePosition] |= pixel;

                pixelBitPosition++;

                if (pixelBitPosition >= 8) {
                    graphicBytePosition++;
                    pixelBitPosition = 0;
                }
            }

            // A partly filled last byte is shifted so its pixels sit in the high bits, and the
            // next row starts on a fresh byte; each row therefore takes exactly totalWidthBytes.
            if (pixelBitPosition % 8 != 0) {
                multirowImage[graphicBytePosition] <<= 8 - ( pixelBitPosition % 8 );
                graphicBytePosition++;
            }
        }

        return multirowImage;
    }


    static private int scaleFactor( ImageScale imageScale, int graphicWidth )
    {
        // For SCALE_FULL_IMAGE, one-to-one is used if the width is under 576, else two-to-one if
        // its result is under 576, else four-to-one; other values pass through unchanged.
        if (imageScale == ImageScale.SCALE_FULL_IMAGE)
        {
            if (graphicWidth < 576) {
                imageScale = ImageScale.SCALE_ONE_TO_ONE;
            } else if ( graphicWidth / ImageScale.SCALE_TWO_TO_ONE.getValue() < 576 ) {
                imageScale = ImageScale.SCALE_TWO_TO_ONE;
            } else {
                imageScale = ImageScale.SCALE_FOUR_TO_ONE;
            }
        }

        return imageScale.getValue();
    }


    static private int alignmentOffset( int rowWidth, ImageAlignment imageAlignment )
    {
        int offset = 0;

        // A 576-pixel row gets no offset; a 200-pixel row gets 188 blank pixels centred or 376
        // right-aligned.
        if (rowWidth < 576)
        {
            switch( imageAlignment )
            {
                case IMAGE_CENTER:
                    offset = ( 576 - rowWidth ) / 2;
                    break;
                case IMAGE_RIGHT:
                    offset =  576 - rowWidth;
                    break;
                default:
                    // ...assume image left (no offset)
            }
        }

        return offset;
    }
}
