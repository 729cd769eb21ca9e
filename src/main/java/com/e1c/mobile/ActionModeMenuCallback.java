/*
 * Forwards events from an ActionModeImpl's menu to its callback: m passes the item to
 * onActionItemClicked and returns that answer, while a does nothing.
 */
package com.e1c.mobile;

import android.view.MenuItem;

public final class ActionModeMenuCallback implements j.g_2 {
    public final ActionModeImpl actionMode;

    public ActionModeMenuCallback(ActionModeImpl actionModeImpl) {
        this.actionMode = actionModeImpl;
    }

    @Override
    public final boolean m(MenuItem item) {
        return this.actionMode.callback.onActionItemClicked(this.actionMode, item);
    }

    @Override
    public final void a(j.i_2 menu) {
    }
}
