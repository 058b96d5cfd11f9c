package com.solnelio.ayatquraniya;

/** Lets one thread ask work running on another thread to stop. */
public interface CancelSignal {
    void cancel();

    boolean isCancelled();
}
