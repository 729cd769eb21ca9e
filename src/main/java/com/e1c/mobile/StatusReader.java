package com.e1c.mobile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Reads the printer's answer to ~HS, three strings each ended by ETX, into the driver's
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
            int b;
            while (strings < 3 && (b = driver.inputStream.read()) != -1)
            {
                response.write(b);
                if (b == 3)
                    strings++;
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
