/*
 * One-shot wait/notify handshake: a caller sets pending under the lock, then blocks in
 * awaitCompletion until signalCompletion clears pending and wakes it. Both methods do nothing when
 * pending is already false.
 */
package com.e1c.mobile;

public final class CompletionSignal
{
    public boolean pending;

    public final void signalCompletion()
    {
        synchronized (this)
        {
            if (pending)
            {
                pending = false;
                notify();
            }
        }
    }

    public final synchronized void awaitCompletion()
    {
        if (pending)
        {
            try
            {
                // A single wait ends on notify or on interrupt; pending is cleared in either case.
                wait();
            }
            catch (InterruptedException e) {/* do nothing */}
            pending = false;
        }
    }
}
