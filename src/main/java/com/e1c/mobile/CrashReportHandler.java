/*
 * Handles uncaught exceptions by turning the stack trace into text and logging it. It then starts
 * ErrorActivity in a new task, limited to this package, with the trace in the "stack" extra, and
 * ends the process with status 1.
 */
package com.e1c.mobile;

import android.content.Intent;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class CrashReportHandler implements Thread.UncaughtExceptionHandler
{
    public final E1cApplication app;

    public CrashReportHandler(E1cApplication app)
    {
        this.app = app;
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable throwable)
    {
        final StringWriter stackWriter = new StringWriter();
        throwable.printStackTrace(new PrintWriter(stackWriter));

        throwable.printStackTrace();

        Intent intent = new Intent(this.app, ErrorActivity.class);
        // NEW_TASK is needed because the activity is started from the application context, not
        // from an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("stack", stackWriter.toString());
        intent.setPackage(this.app.getPackageName());
        this.app.startActivity(intent);

        // The process exits right after the start request.
        System.exit(1);
    }
}
