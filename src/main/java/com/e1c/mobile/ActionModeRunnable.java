/*
 * Delayed task for an ActionModeImpl: mode 0 clears the state's positioned flag and any other mode
 * clears hideRequested, and each then calls update so the toolbar may reappear.
 */
package com.e1c.mobile;

public final class ActionModeRunnable implements Runnable {
    public final int mode;
    public final ActionModeImpl actionMode;

    public ActionModeRunnable(ActionModeImpl impl, int mode) {
        this.mode = mode;
        this.actionMode = impl;
    }

    @Override
    public final void run() {
        // ActionModeImpl's constructor builds mode 0 as its layout debounce task and mode 1 as its
        // hide task.
        switch (this.mode) {
            case 0:
                ActionModeVisibility visibility = this.actionMode.state;
                visibility.positioned = false;
                visibility.update();
                return;
            default:
                ActionModeVisibility visibility2 = this.actionMode.state;
                visibility2.hideRequested = false;
                visibility2.update();
                return;
        }
    }
}
