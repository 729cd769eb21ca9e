package com.e1c.mobile;

/**
 * Start state: StartupTask marks it initialized once the engine is up.
 */
public final class Starter
{
    public static final String tag = "Starter";

    public static boolean initialized;

    public static void setInitialized(boolean value)
    {
        initialized = value;
    }
}
