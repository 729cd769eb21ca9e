package com.e1c.mobile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Reads the printer's answer to ~HS, three strings each ended by ETX, CR, LF, into the driver's
 * responseBytes, then wakes PrinterDriverZPL.checkStatus. A failed read leaves responseBytes null.
 */
public final class StatusReader extends Thread
{
    public final PrinterDriverZPL driver;

    public StatusReader(PrinterDriverZPL driver)
    {
        this.driver = driver;
    }

    @Override
    public void run()
    {
        try
        {
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            int strings = 0;
            boolean ended = false;
            int b;
            // A string ends at the LF after its ETX, so the next answer is read from its first byte.
            while (strings < 3 && (b = driver.inputStream.read()) != -1)
            {
                response.write(b);
                if (b == 3)
                    ended = true;
                else if (ended && b == '\n')
                {
                    strings++;
                    ended = false;
                }
            }
            driver.responseBytes = response.toByteArray();
        }
        catch (IOException | RuntimeException e)
        {
            e.printStackTrace();
        }
        synchronized (PrinterDriverZPL.lock)
        {
            PrinterDriverZPL.lock.notify();
        }
    }
}
