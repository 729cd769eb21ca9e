/*
 * Executor that runs each task at once on the calling thread.
 */
package com.e1c.mobile;

import java.util.concurrent.Executor;

public final class DirectExecutor implements Executor {
    @Override
    public final void execute(Runnable command) {
        command.run();
    }
}
