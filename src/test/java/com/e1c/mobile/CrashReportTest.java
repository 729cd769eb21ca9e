/*
 * Checks that a crash on a background thread ends in the error screen: a worker thread throws, the
 * app's uncaught-exception handling starts ErrorActivity, and the test then builds that activity
 * from the started intent and reads the stack trace it shows. A temporary SecurityManager is
 * installed around the crash and put back whatever happens.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest
{
    /** An uncaught exception opens ErrorActivity with its stack; the exit is refused here. */
    @Test
    public void uncaughtExceptionOpensErrorActivityWithStack() throws Exception
    {
        SecurityManager previous = System.getSecurityManager();
        // Refusing checkExit turns the exit into a SecurityException so the test JVM keeps
        // running, and allowing every other permission leaves the rest of the run unaffected.
        System.setSecurityManager(new SecurityManager()
        {
            @Override
            public void checkExit(int status)
            {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission permission) {}
        });
        try
        {
            Thread worker = new Thread(() -> { throw new IllegalStateException("worker failed"); });
            worker.start();
            // join returns only after the worker has died and its uncaught exception has been
            // handled, so the started intent is there to check.
            worker.join();
        }
        finally
        {
            System.setSecurityManager(previous);
        }

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ErrorActivity.class.getName(), started.getComponent().getClassName());
        ErrorActivity screen = Robolectric.buildActivity(ErrorActivity.class, started).setup().get();
        ViewGroup content = screen.findViewById(android.R.id.content);
        // The stack text is taken as the first child of the content view's first child, so a
        // change to ErrorActivity's layout breaks this lookup.
        TextView stack = (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertTrue(stack.getText().toString().contains("java.lang.IllegalStateException: worker failed"));
        assertTrue(stack.getText().toString().contains("CrashReportTest"));
    }
}
