/*
 * Puts the stack trace from the starting intent into a TextView wrapped in a ScrollView, so that a
 * trace longer than the screen can be scrolled through.
 */
package com.e1c.mobile;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Shows the stack trace that CrashReportHandler passes in the "stack" extra.
 */
public class ErrorActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        TextView stack = new TextView(this);
        stack.setText(getIntent().getStringExtra("stack"));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(stack);
        setContentView(scroll);
    }
}
