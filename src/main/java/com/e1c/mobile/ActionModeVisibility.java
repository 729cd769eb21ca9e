/*
 * Holds the flags that decide whether an ActionModeHelper's floating toolbar shows, and applies
 * them in update. ActionModeImpl and its runnables set a flag and then call update.
 */
package com.e1c.mobile;

import android.view.View;

public final class ActionModeVisibility {
    public final ActionModeHelper owner;
    public boolean active;
    public boolean offscreen;
    public boolean hideRequested;
    public boolean positioned;
    public boolean focused = true;

    public ActionModeVisibility(ActionModeHelper owner) {
        this.owner = owner;
    }

    public final void update () {
        if (this.active) {
            // Any blocking flag hides a showing toolbar; otherwise the layout listener is
            // registered again and the owner refreshes.
            if (this.hideRequested || this.positioned || this.offscreen || !this.focused) {
                ContentAnimator animator = this.owner.animator;
                if (animator.isShowing()) {
                    animator.hidden = true;
                    animator.hideAnimator.start();
                    animator.lastBounds.setEmpty();
                }
            } else {
                View decor = owner.window.getDecorView();
                LayoutChangeListener listener = owner.layoutChangeListener;
                // Removing before adding keeps a single registration of the listener however often
                // update runs.
                decor.removeOnLayoutChangeListener(listener);
                owner.window.getDecorView().addOnLayoutChangeListener(listener);
                owner.refresh();
            }
        }
    }
}
