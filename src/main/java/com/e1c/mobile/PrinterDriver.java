package com.e1c.mobile;

import android.graphics.Bitmap;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A printer language: a job is begin, then bitmaps and page ejects, then finishJob.
 */
public interface PrinterDriver
{
    void begin(int paperSize, OutputStream outputStream, InputStream inputStream) throws ErrorCodeException;

    void printBitmap(Bitmap bitmap) throws ErrorCodeException;

    void ejectPage() throws ErrorCodeException;

    void finishJob() throws ErrorCodeException;
}
