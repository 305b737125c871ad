package com.Soldeno.DangdutNewPalapa;

/**
 * A cancel signal shared between the thread that raises it and the worker thread that polls it.
 */
public class CancelFlag implements CancelableTask {

    private volatile boolean cancelled;

    public CancelFlag() {
    }

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
