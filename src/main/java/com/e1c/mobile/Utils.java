/*
 * Reads the default display's size in pixels through the running App, so App.sActivity must be set
 * before getScreenSize is called.
 */
package com.e1c.mobile;

import android.graphics.Point;

public final class Utils
{
    /** Whether advertising is enabled. */
    public static boolean enabled;

    public static Point getScreenSize()
    {
        Point size = new Point();
        App.sActivity.getWindowManager().getDefaultDisplay().getSize(size);
        return size;
    }
}
