/*
 * Connection that offers byte streams for input and output, a connection check and close,
 * reporting failures as ErrorCodeException.
 */
package com.e1c.mobile;

import java.io.InputStream;
import java.io.OutputStream;

public interface StreamConnection
{
    OutputStream openOutputStream() throws ErrorCodeException;

    void close() throws ErrorCodeException;

    boolean isConnected();

    InputStream openInputStream() throws ErrorCodeException;
}
