/*
 * A volatile CancelSignal flag: cancel() from any thread shows in isCancelled(), and nothing
 * resets it.
 */
package com.solnelio.ayatquraniya;

public class CancelFlag implements CancelSignal {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
