/*
 * Watches layout changes of the view it is registered on. While the owner's toolbar is showing and
 * the bounds have actually changed, it marks layoutChanged and refreshes the owner.
 */
package com.e1c.mobile;

import android.graphics.Rect;
import android.view.View;

public final class LayoutChangeListener implements View.OnLayoutChangeListener {
    public final ActionModeHelper owner;
    public final Rect newBounds;
    public final Rect oldBounds;

    public LayoutChangeListener(ActionModeHelper owner) {
        this.owner = owner;
        // Two rects reused across calls, so a layout event allocates nothing.
        this.newBounds = new Rect();
        this.oldBounds = new Rect();
    }

    @Override
    public final void onLayoutChange (View view, int left, int top, int right, int bottom, 
                                int oldLeft, int oldTop, int oldRight, int oldBottom) {
        this.newBounds.set(left, top, right, bottom);
        this.oldBounds.set(oldLeft, oldTop, oldRight, oldBottom);
        if (owner.animator.isShowing() && !this.newBounds.equals(this.oldBounds)) {
            owner.layoutChanged = true;
            if (owner.animator.isShowing()) {
                owner.refresh();
            }
        }
    }
}
