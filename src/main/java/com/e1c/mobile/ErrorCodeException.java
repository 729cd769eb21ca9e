/*
 * Checked exception that carries a numeric error code with its message.
 */
package com.e1c.mobile;

public final class ErrorCodeException extends Exception
{
    public final int errorCode;

    public ErrorCodeException(String message, int errorCode)
    {
        super(message);

        this.errorCode = errorCode;
    }
}
