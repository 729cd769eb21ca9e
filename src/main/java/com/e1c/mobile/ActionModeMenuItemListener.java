/*
 * Routes a MenuItem click to the action mode's menu by calling its p with the item, null and 0,
 * and returns p's result.
 */
package com.e1c.mobile;

import android.view.MenuItem;

public final class ActionModeMenuItemListener implements MenuItem.OnMenuItemClickListener {
    public final ActionModeImpl actionMode;

    public ActionModeMenuItemListener(ActionModeImpl actionModeImpl) {
        this.actionMode = actionModeImpl;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        return this.actionMode.menu.p(item, null, 0);
    }
}
