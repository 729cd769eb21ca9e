/*
 * Implements a floating action mode anchored to a view. The callback fills contentRect, and
 * updateVisibleRect turns it into a screen rectangle clipped to clipRect, which it passes to the
 * host helper. The shared ActionModeVisibility state then decides whether the toolbar shows. Two
 * posted ActionModeRunnable tasks clear the state's positioned and hideRequested flags after a
 * delay, so movement and hide requests hide the toolbar only for a while. The public state and
 * host fields are assigned from outside and must be set before invalidate, hide, finish or a focus
 * change is called.
 */
package com.e1c.mobile;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

public final class ActionModeImpl extends ActionMode {
    /**
     * Posted 50 ms after each change of the visible rect; its mode 0 clears state.positioned, so
     * the toolbar can show again only once the rect has stopped moving.
     */
    public final ActionModeRunnable layoutRunnable;
    /**
     * Posted by hide; its mode 1 clears state.hideRequested when the hide time is over.
     */
    public final ActionModeRunnable hideRunnable;
    public final Context context;
    /**
     * Not set by the constructor, like host below; updateVisibleRect, hide, finish and
     * onWindowFocusChanged dereference them without checks.
     */
    public ActionModeVisibility state;
    public ActionModeHelper host;

    public final j.i_2 menu;
    public final App.IActionModeCallback2 callback;
    public final View anchorView;
    public final Rect contentRect;
    public final Rect visibleRect;
    /**
     * Result of the previous updateVisibleRect, empty while off screen; it is compared against the
     * new rect to detect a change.
     */
    public final Rect lastRect;
    /**
     * Anchor's screen position, filled once in the constructor and used to move contentRect into
     * screen coordinates.
     */
    public final int[] screenLocation;
    public final int[] windowLocation;
    public final int[] offset;
    public final Rect clipRect;
    public final Rect scratchRect;
    public final Rect screenRect;
    /**
     * Pixel size read from a dimension resource; the clamped bottom edge may reach this far below
     * clipRect.
     */
    public final int bottomPadding;
    /**
     * 1 is ActionMode.TYPE_FLOATING.
     */
    public int type = 1;

    public ActionModeImpl(App context, ActionModeCallbackWrapper callback, View anchor) {
        this.layoutRunnable = new ActionModeRunnable(this, 0);
        this.hideRunnable = new ActionModeRunnable(this, 1);
        this.context = context;
        this.callback = callback;
        j.i_2 menuBuilder = new j.i_2(context);
        menuBuilder.l = 1;
        this.menu = menuBuilder;
        // Menu events go to ActionModeMenuCallback, which forwards item clicks to
        // callback.onActionItemClicked.
        this.menu.e = new ActionModeMenuCallback(this);
        this.contentRect = new Rect();
        this.visibleRect = new Rect();
        this.lastRect = new Rect();
        this.screenLocation = new int[2];
        this.windowLocation = new int[2];
        this.offset = new int[2];
        this.clipRect = new Rect();
        this.scratchRect = new Rect();
        this.screenRect = new Rect();
        this.anchorView = anchor;
        // Read only here, so the fallback path in updateVisibleRect always uses the anchor's
        // position at construction time.
        anchor.getLocationOnScreen(this.screenLocation);
        this.bottomPadding = context.getResources().getDimensionPixelSize(2131099763);
    }

    /**
     * Recomputes the on-screen part of contentRect and records whether it is off screen, then lets
     * the state decide visibility; invalidateContentRect calls it after the callback has filled
     * contentRect.
     */
    public final void updateVisibleRect() {
        Rect visible = this.visibleRect;
        // Works on a copy so that contentRect keeps the callback's values.
        visible.set(this.contentRect);

        View anchor = this.anchorView;
        ViewParent parent = anchor.getParent();

        // The reflective path is taken only on API 24 and later with a ViewGroup parent; the same
        // rect is passed in, updated by the call and then shifted by offset.
        if (Build.VERSION.SDK_INT >= 24 && (parent instanceof ViewGroup)) {
            try {
                parent.getClass().getMethod("getChildVisibleRect", 
                                                            View.class, Rect.class, 
                                                            Point.class, boolean.class).invoke(parent, 
                                                                                            anchor, 
                                                                                            visible, 
                                                                                            null, 
                                                            Boolean.TRUE);
                visible.offset(this.offset[0], this.offset[1]);
            } catch (Throwable e) {
                visible.offset(this.screenLocation[0], this.screenLocation[1]);
            }
        } else {
            visible.offset(this.screenLocation[0], this.screenLocation[1]);
        }

        DisplayMetrics metrics = this.context.getApplicationContext().getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        Rect screen = this.screenRect;
        // Whole display in pixels, with its origin at 0,0.
        screen.set(0, 0, width, height);
        Rect last = this.lastRect;
        // Shown only while the content meets both the screen and the anchor's clip area.
        if (visible.left <= screen.right && 
            screen.left <= visible.right && 
            visible.top <= screen.bottom && 
            screen.top <= visible.bottom &&
            visible.left <= this.clipRect.right &&
            this.clipRect.left <= visible.right &&
            visible.top <= this.clipRect.bottom &&
            this.clipRect.top <= visible.bottom) {
            this.state.offscreen = false;
            Rect clip = this.clipRect;
            // Each side is clamped to clipRect, except that the bottom may pass clip.bottom by
            // bottomPadding; for example, a clip bottom of 800, padding of 40 and visible bottom
            // of 900 give 840.
            visible.set(Math.max(visible.left, clip.left), 
                        Math.max(visible.top, clip.top), 
                        Math.min(visible.right, clip.right), 
                        Math.min(visible.bottom, clip.bottom + this.bottomPadding));
            // Only a changed rect restarts the debounce: positioned is set, which hides the
            // toolbar through state.update, and the runnable posted 50 ms later clears it unless
            // another change removes and reposts it first.
            if (!visible.equals(last)) {
                anchor.removeCallbacks(this.layoutRunnable);
                this.state.positioned = true;
                anchor.postDelayed(this.layoutRunnable, 50L);
                // The host receives the new rect, and it redraws at once only if its animator is
                // already showing.
                this.host.contentRect.set(visible);
                ActionModeHelper helper = this.host;
                if (helper.animator.isShowing()) {
                    helper.refresh();
                }
            }
        } else {
            // Off screen the rect is emptied, so it differs from any later on-screen rect and the
            // next return counts as a change.
            this.state.offscreen = true;
            visible.setEmpty();
        }
        // Runs on both paths so the offscreen flag just set takes effect.
        this.state.update();
        last.set(visible);
    }

    @Override
    public final View getCustomView() {
        return null;
    }

    @Override
    public final Menu getMenu() {
        return this.menu;
    }

    @Override
    public final MenuInflater getMenuInflater() {
        // Returns a new inflater on each call, bound to the stored context.
        return new MenuInflater(this.context);
    }

    @Override
    public final CharSequence getSubtitle() {
        return null;
    }

    @Override
    public final CharSequence getTitle() {
        return null;
    }

    @Override
    public final int getType() {
        return this.type;
    }

    @Override
    public final void invalidate() {
        // Lets the callback update the menu before the content rect and visibility are recomputed.
        this.callback.onPrepareActionMode(this, menu);
        invalidateContentRect();
    }

    @Override
    public final void invalidateContentRect() {
        View anchor = this.anchorView;
        Rect rect = this.contentRect;
        // The callback writes into contentRect in place, and updateVisibleRect then reads it.
        this.callback.onGetContentRect(this, anchor, rect);
        updateVisibleRect();
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        ActionModeVisibility visibility = this.state;
        // Losing focus hides the toolbar through update; regaining focus shows it again only if no
        // other flag blocks it.
        visibility.focused = hasFocus;
        visibility.update();
    }

    @Override
    public final void setCustomView(View view) {
    }

    @Override
    public final void setSubtitle(int resId) {
    }

    @Override
    public final void setTitle(int resId) {
    }

    @Override
    public final void setSubtitle(CharSequence subtitle) {
    }

    @Override
    public final void setTitle(CharSequence title) {
    }

    @Override
    public final void setType(int type) {
        this.type = type;
    }

    @Override
    public final void finish() {
        ActionModeVisibility visibility = this.state;
        // Cleared first so that any later update call does nothing.
        visibility.active = false;
        ActionModeHelper owner = visibility.owner;
        owner.window.getDecorView().removeOnLayoutChangeListener(owner.layoutChangeListener);
        ContentAnimator animator = owner.animator;
        // Dismissal runs only once; a second finish finds dismissed already set and skips the
        // animation.
        if (!animator.dismissed) {
            animator.hidden = false;
            animator.dismissed = true;
            animator.hideAnimator.cancel();
            animator.dismissAnimator.start();
            animator.lastBounds.setEmpty();
        }
        View view = this.anchorView;
        // Both pending runnables are removed so they cannot call update after the mode has ended.
        view.removeCallbacks(this.layoutRunnable);
        view.removeCallbacks(this.hideRunnable);
        this.callback.onDestroyActionMode(this);
    }

    @Override
    public final void hide(long duration) {
        // ActionMode.DEFAULT_HIDE_DURATION (-1) becomes 2000 ms, and every duration is capped at
        // 3000 ms. For example, 5000 gives 3000, while 0 or any other negative value runs the
        // runnable at once, which only clears hideRequested.
        if (duration == ActionMode.DEFAULT_HIDE_DURATION) {
            duration = 2000L;
        }
        long duration2 = Math.min(3000L, duration);
        View view = this.anchorView;
        ActionModeRunnable runnable = this.hideRunnable;
        // Cancels any earlier hide request so that only the latest delay counts.
        view.removeCallbacks(runnable);
        if (duration2 <= 0) {
            runnable.run();
        } else {
            ActionModeVisibility visibility = this.state;
            visibility.hideRequested = true;
            visibility.update();
            view.postDelayed(runnable, duration2);
        }
    }
}
