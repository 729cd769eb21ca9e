/*
 * Wraps an ActionMode.Callback so the app can track and tidy up after its action mode, forwarding
 * creation, item clicks and preparation to the wrapped callback. Both reflective lookups happen
 * once, in the constructor. A null Method there disables the step that needs it. When the mode is
 * destroyed, the wrapper first runs the wrapped callback. It then tells the app, clears
 * app.actionMode, passes the finish on to the window's callback and asks the decor view to refit
 * system windows. onGetContentRect uses the wrapped callback's own method when it has one, and
 * otherwise falls back to the whole view.
 */
package com.e1c.mobile;

import android.graphics.Rect;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import java.lang.reflect.Method;

public final class ActionModeCallbackWrapper implements App.IActionModeCallback2
{
    public final ActionMode.Callback callback;

    public final App app;

    /**
     * Null when the wrapped callback's class exposes no public onGetContentRect(ActionMode, View,
     * Rect), inherited ones included; onGetContentRect then uses its fallback rect.
     */
    public final Method contentRectMethod;

    /**
     * Null when View has no public requestFitSystemWindows; both onDestroyActionMode and
     * onPrepareActionMode then skip the refit of the decor view.
     */
    public final Method decorViewFitMethod;

    public ActionModeCallbackWrapper(App app, ActionMode.Callback callback)
    {
        this.app = app;
        this.callback = callback;

        Method decorViewFitMethod = null;
        Method contentRectMethod = null;
        try
        {
            decorViewFitMethod = View.class.getMethod("requestFitSystemWindows");
        }
        catch (Throwable e) {}
        try
        {
            contentRectMethod = this.callback.getClass().getMethod("onGetContentRect", ActionMode.class, View.class, Rect.class);
        }
        catch (Throwable e) {}

        this.decorViewFitMethod = decorViewFitMethod;
        this.contentRectMethod = contentRectMethod;
    }

    @Override
    public final void onDestroyActionMode(ActionMode mode)
    {
        callback.onDestroyActionMode(mode);

        int appState = App.state;
        app.onActionModeDestroyed();
        app.actionMode = null;

        Window window = app.getWindow();

        boolean isDestroyed = false;
        // If isDestroyed cannot be found or invoked, the window counts as not destroyed, so the
        // finish is still passed to its callback.
        try
        {
            isDestroyed = (boolean) Window.class.getMethod("isDestroyed").invoke(window);
        }
        catch (Throwable e) {}

        if (window.getCallback() != null && !isDestroyed)
        {
            try
            {
                window.getCallback().onActionModeFinished(mode);
            }
            catch (AbstractMethodError e) {/* callback may not override onActionModeFinished */}
        }

        // Runs after app.actionMode is cleared, so the decor view is refitted once the mode has
        // ended.
        if (decorViewFitMethod != null)
        {
            try
            {
                decorViewFitMethod.invoke(window.getDecorView());
            }
            catch (Throwable e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public final boolean onActionItemClicked(ActionMode mode, MenuItem item)
    {
        return callback.onActionItemClicked(mode, item);
    }

    @Override
    public final boolean onCreateActionMode(ActionMode mode, Menu menu)
    {
        return callback.onCreateActionMode(mode, menu);
    }

    @Override
    public final void onGetContentRect(ActionMode mode, View view, Rect outRect)
    {
        // Without the wrapped method, or when calling it fails, the rect covers the whole view,
        // e.g. a 300x40 view gives (0, 0, 300, 40). With no view it is empty.
        if (contentRectMethod != null)
        {
            try
            {
                // A successful call returns at once, so the wrapped method alone must fill
                // outRect; only an exception leads to the fallback below.
                contentRectMethod.invoke(callback, mode, view, outRect);
                return;
            }
            catch (Throwable e)
            {
                e.printStackTrace();
            }
        }
        if (view != null)
            outRect.set(0, 0, view.getWidth(), view.getHeight());
        else
            outRect.set(0, 0, 0, 0);
    }

    @Override
    public final boolean onPrepareActionMode(ActionMode mode, Menu menu)
    {
        // The refit happens before the wrapped callback prepares the menu, on every prepare call.
        if (decorViewFitMethod != null)
        {
            try
            {
                decorViewFitMethod.invoke(app.getWindow().getDecorView());
            }
            catch (Throwable e)
            {
                e.printStackTrace();
            }
        }

        return callback.onPrepareActionMode(mode, menu);
    }
}
