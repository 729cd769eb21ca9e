package com.e1c.mobile;

/**
 * The engine's side of one HTTP connection.
 */
public final class HttpConnectionContext
{
    public long nativeHandle;
}
