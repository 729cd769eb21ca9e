/*
 * Streams a color raster print job in PCL to an output stream. begin resets the printer, picks a
 * page-size code and opens a three-plane raster with TIFF compression. printBitmap sends each
 * bitmap as compressed plane rows, ejectPage feeds the page, and finishJob closes the raster and
 * flushes. All of them write through the outputStream stored by begin, so begin must run first;
 * printBitmap, ejectPage and finishJob throw error code 4 while it is null. Every write failure
 * surfaces as ErrorCodeException with code 4.
 */
package com.e1c.mobile;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PrinterDriverPCL3 implements PrinterDriver
{
    public OutputStream outputStream;

    /**
     * Every PCL command goes through here. An IOException is printed and rethrown as error code 4,
     * so callers only ever see ErrorCodeException.
     */
    public final void writeString(String message) throws ErrorCodeException
    {
        try
        {
            outputStream.write(message.getBytes());
        }
        catch (IOException e)
        {
            e.printStackTrace();
            throw new ErrorCodeException("Error during writing bytes", 4);
        }
    }

    /**
     * printBitmap reads the result as a flat run of compressed rows, with three color planes per
     * pixel row taken in turn.
     */
    private static native byte[][] coloredTIFFEncoding(int [] pixels, int height, int width);

    @Override
    public final void begin(int paperSizeIndex, OutputStream outputStream, InputStream inputStream) throws ErrorCodeException
    {
        // The loop has no break, so if several sizes share a value the last one wins. An index
        // that matches none leaves AUTO, which is sent as the A4 code.
        PaperSize paperSize = PaperSize.AUTO;
        for (PaperSize paperSizeCandidate : PaperSize.values())
        {
            if (paperSizeCandidate.value == paperSizeIndex)
            {
                paperSize = paperSizeCandidate;
            }
        }

        this.outputStream = outputStream;
        if (this.outputStream == null)
        {
            throw new ErrorCodeException("Output Stream is null", 4);
        }

        // Universal exit followed by a PCL reset, so the job starts from a reset printer state.
        writeString("\u001b%-12345X");
        writeString("\u001bE");

        // These are page-size codes for the &l#A command. A4 and AUTO keep 26, and so does any
        // size not listed in the chain below.
        int pageSizeInfo = 26;
        if ((paperSize != PaperSize.A4) && (paperSize != PaperSize.AUTO))
        {
            if (paperSize == PaperSize.CUSTOM)
            {
                pageSizeInfo = 101;
            }
            else if (paperSize == PaperSize.LETTER)
            {
                pageSizeInfo = 2;
            }
            else if (paperSize == PaperSize.LEGAL)
            {
                pageSizeInfo = 3;
            }
            else if (paperSize == PaperSize.EXECUTIVE)
            {
                pageSizeInfo = 1;
            }
            else if (paperSize == PaperSize.A5)
            {
                pageSizeInfo = 25;
            }
            else if (paperSize == PaperSize.B5)
            {
                pageSizeInfo = 45;
            }
            else if (paperSize == PaperSize.ENV_10)
            {
                pageSizeInfo = 81;
            }
            else if (paperSize == PaperSize.ENV_DL)
            {
                pageSizeInfo = 90;
            }
            else if (paperSize == PaperSize.ENV_C6)
            {
                pageSizeInfo = 92;
            }
            else if (paperSize == PaperSize.JAPANESE_POSTCARD)
            {
                pageSizeInfo = 71;
            }
            else if (paperSize == PaperSize.A6)
            {
                pageSizeInfo = 73;
            }
            else if (paperSize == PaperSize.DBL_JAPANESE_POSTCARD_ROTATED)
            {
                pageSizeInfo = 72;
            }
        }

        int orientation = 0;
        int duplexType = 0;

        writeString(String.format("\u001b&l%dA", pageSizeInfo));
        writeString(String.format("\u001b&l%dE", orientation));
        writeString(String.format("\u001b&l%dL", duplexType));

        // The 300 dpi raster has three planes per row, and that count must match the three-way
        // plane cycle in printBitmap.
        int resolution = 300;
        writeString(String.format("\u001b*t%dR", resolution));
        int colorPlanes = 3;
        writeString(String.format("\u001b*r%dU", colorPlanes));
        writeString("\u001b*r0F");
        // Starts raster graphics; rows sent later by printBitmap belong to this raster until
        // finishJob ends it with *rC.
        writeString("\u001b*r1A");
        writeString(String.format("\u001b*b%dM", 2)); // TIFF encoding
    }

    @Override
    public final void printBitmap(Bitmap bitmap) throws ErrorCodeException
    {
        if (this.outputStream == null)
        {
            throw new ErrorCodeException("Output Stream is null", 4);
        }

        int bitmapHeight = bitmap.getHeight();
        int bitmapWidth = bitmap.getWidth();
        // getPixels fills the array row by row with a stride of bitmapWidth and one ARGB int per
        // pixel, which is the layout the encoder is given.
        int[] bitmapPixels = new int[bitmapWidth * bitmapHeight];

        bitmap.getPixels(bitmapPixels, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight);

        byte[][] encodedPixels = coloredTIFFEncoding(bitmapPixels, bitmapHeight, bitmapWidth);

        // Planes cycle 1, 2, 3. The first two of each row use *b#V, which sends a plane and stays
        // on the row, and the third uses *b#W, which sends it and advances. A 2-row bitmap yields
        // six entries sent as V, V, W, V, V, W.
        int currentColorPlane = 1;
        for (int i = 0; i < encodedPixels.length; i++)
        {
            String directive = null;
            if (currentColorPlane == 3)
            {
                directive = String.format("\u001b*b%dW", encodedPixels[i].length);
            }
            else
            {
                directive = String.format("\u001b*b%dV", encodedPixels[i].length);
            }

            // The header carries the byte count of this entry, so the data written next must be
            // exactly that array.
            writeString(directive);

            currentColorPlane++;
            if (currentColorPlane > 3)
            {
                currentColorPlane = 1;
            }

            try
            {
                outputStream.write(encodedPixels[i]);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                throw new ErrorCodeException("Error during writing bytes", 4);
            }
        }
    }

    @Override
    public final void ejectPage() throws ErrorCodeException
    {
        if (this.outputStream == null)
        {
            throw new ErrorCodeException("Output Stream is null", 4);
        }

        // A form feed makes the printer eject the current page.
        this.writeString("\f");
    }

    @Override
    public final void finishJob() throws ErrorCodeException
    {
        if (this.outputStream == null)
        {
            throw new ErrorCodeException("Output Stream is null", 4);
        }

        // Ends raster graphics, then sends the universal exit and a reset again, so the printer is
        // left in a reset state after the job.
        writeString("\u001b*rC");
        writeString("\u001b%-12345X");
        writeString("\u001bE");

        // A failed flush is reported as error code 4, as a failed write is.
        try
        {
            outputStream.flush();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            throw new ErrorCodeException("Error during writing bytes", 4);
        }
    }
}
