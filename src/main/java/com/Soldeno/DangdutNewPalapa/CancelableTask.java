package com.Soldeno.DangdutNewPalapa;

/**
 * A unit of work that can be asked to stop. Long-running loops poll isCancelled.
 */
public interface CancelableTask {

    void cancel();

    boolean isCancelled();
}
