/*
 * Drives a ZPL label printer. Each printBitmap converts a bitmap to GRF bytes and stores it on the
 * printer as a hex-encoded graphic. ejectPage prints all stored graphics stacked top to bottom on
 * one label and then deletes them. imageList holds the name and pixel height of each graphic
 * stored since the last deletion and is the state those methods share. begin must run first
 * because it sets the streams and the list and checks status; finishJob prints what remains and
 * checks status again. checkStatus blocks on the static lock until that lock is notified.
 */
package com.e1c.mobile;

import android.graphics.Bitmap;
import android.util.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class PrinterDriverZPL implements PrinterDriver
{
    /**
     * Lookup table that printBitmap uses to turn each byte into two uppercase hex digits.
     */
    public static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();
    public OutputStream outputStream;
    public InputStream inputStream;
    /**
     * Raw list of Pair(name, height) entries, where height is an Integer unboxed in ejectPage. It
     * is cleared only by deleteStoredImages.
     */
    public ArrayList imageList;
    /**
     * Cleared before each status request and read after the wait in checkStatus. If nothing has
     * filled it by then, the read fails as error code 4.
     */
    public byte[] responseBytes;

    private static native byte[] encodeBitmapToGRF(int[] pixels, int width, int height);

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

    public final void checkStatus() throws ErrorCodeException
    {
        // Sends the host status request, then clears the previous reply so a stale one cannot be
        // read.
        writeString("~HS");
        responseBytes = null;
        StatusReader reader = new StatusReader(this);
        synchronized (lock)
        {
            try
            {
                // Started under the lock, so the reader's notify cannot come before this wait.
                reader.start();
                // If the wait is interrupted, execution still falls through to the read below with
                // whatever responseBytes holds at that moment.
                lock.wait();
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }

        String responseText = "";
        try
        {
            // A null responseBytes makes this constructor throw NullPointerException, which is
            // mapped to error code 4 just like a decoding failure.
            responseText = new String(responseBytes, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
            throw new ErrorCodeException("Error during reading bytes", 4);
        }
        catch (NullPointerException e)
        {
            e.printStackTrace();
            throw new ErrorCodeException("Error during reading bytes", 4);
        }

        // The digit 1 at index 5 or index 45 is reported as out of paper with code 5. A reply
        // shorter than 46 characters makes charAt throw StringIndexOutOfBoundsException, which is
        // not converted.
        if (Character.getNumericValue(responseText.charAt(5)) == 1 || Character.getNumericValue(responseText.charAt(45)) == 1)
        {
            throw new ErrorCodeException("Out of paper", 5);
        }
    }

    @Override
    public final void ejectPage() throws ErrorCodeException
    {
        // The label length is the sum of the stored image heights, so images of 200 and 150 rows
        // give ^LL350. With no stored images the label has length 0 and no fields.
        int totalHeight = 0;
        for (Pair imageData : (ArrayList<Pair>)imageList)
        {
            totalHeight += (int)imageData.second;
        }

        // The first format sets continuous media, label length and home, then saves them with
        // ^JUS. The second format, inverted by ^POI, places the graphics.
        writeString("^XA");
        writeString("^MNN");
        writeString(String.format("^LL%d", totalHeight));
        writeString(String.format("^LH%d,%d", 0, 0));
        writeString("^JUS");
        writeString("^XZ");
        writeString("^XA");
        writeString("^POI");

        int startHeight = 0;

        // Each graphic is placed at x 0 directly below the previous one and recalled at
        // magnification 1,1 under the same R-prefixed name printBitmap stored it with.
        for (Pair imageData : (ArrayList<Pair>)imageList)
        {
            writeString(String.format("^FO%d,%d", 0, startHeight));
            writeString(String.format("^XG%s%s,%d,%d", "R", imageData.first, 1, 1));
            writeString("^FS");

            startHeight += (int)imageData.second;
        }

        writeString("^XZ");

        // Deleting after printing clears the list, so image names restart at IMAGE1 for the next
        // label.
        this.deleteStoredImages();
    }

    public final void deleteStoredImages() throws ErrorCodeException
    {
        // An empty list writes nothing. That is why the extra call in finishJob, made after
        // ejectPage has already cleared the list, has no effect.
        if (imageList.size() == 0)
        {
            return;
        }

        writeString("^XA");

        for (Pair imageData : (ArrayList<Pair>)imageList)
        {
            String imageName = "R" + imageData.first;
            writeString("^IDR:" + imageName);
            writeString("^FS");
        }

        writeString("^XZ");
        imageList.clear();
    }

    @Override
    public final void begin(int paperSize, OutputStream outputStream, InputStream inputStream) throws ErrorCodeException
    {
        // paperSize is not used by this driver, and only the output stream is checked for null.
        this.outputStream = outputStream;
        this.inputStream = inputStream;

        if (this.outputStream == null)
        {
            throw new ErrorCodeException("Output Stream is null", 4);
        }

        // A fresh list drops any names left from a previous job. The status check then fails the
        // job early with code 5 if paper is out.
        imageList = new ArrayList();
        checkStatus();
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
        int[] bitmapPixels = new int[bitmapWidth * bitmapHeight];

        bitmap.getPixels(bitmapPixels, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight);

        byte[] encodedPixels = encodeBitmapToGRF(bitmapPixels, bitmapWidth, bitmapHeight);

        // Each byte becomes two hex digits. The & 0xFF removes sign extension, so byte -91 becomes
        // 165 and is written as the characters A and 5.
        char[] hexChars = new char[encodedPixels.length * 2];
        for (int j = 0; j < encodedPixels.length; j++)
        {
            int v = encodedPixels[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        String encodedLabel = new String(hexChars);

        String imageType = "R";
        // The name uses the count before adding, so the first image of a label is IMAGE1.GRF and
        // the second is IMAGE2.GRF.
        String imageName = "IMAGE" + String.valueOf(imageList.size() + 1) + ".GRF";
        imageList.add(new Pair(imageName, bitmapHeight));
        // bytes per row of the encoded image
        String imageHeader = String.format("~DG%s%s,%d,%d,%s\n", imageType, imageName, encodedPixels.length, encodedPixels.length / bitmapHeight, encodedLabel);

        writeString(imageHeader);
    }

    @Override
    public final void finishJob() throws ErrorCodeException
    {
        if (this.outputStream == null)
        {
            throw new ErrorCodeException("Output Stream is null", 4);
        }

        // Prints any images still stored, then checks status again before flushing, so a paper-out
        // condition at the end is still reported.
        this.ejectPage();
        this.deleteStoredImages();
        this.checkStatus();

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

    /* Status Reader Synch */
    public static final Object lock = new Object();
}
