package com.e1c.mobile;

import java.util.concurrent.ScheduledThreadPoolExecutor;

public final class UIThread
{
    /** The shared executor; StartupTask creates it. */
    public static ScheduledThreadPoolExecutor executor;
}
