/*
 * Menu item listener that returns false, leaving the click unhandled.
 */
package com.e1c.mobile;

import android.view.MenuItem;

public final class NoOpMenuItemListener implements MenuItem.OnMenuItemClickListener {
    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        return false;
    }
}
