package com.ellerel.license.runners;

/**
 * Work run by a Monitor on its own thread.
 */
public interface ActionRunner extends Runnable {

    /**
     * Period of the work; 0 or below starts no thread.
     */
    long getRepeat();

    boolean allowStart();

    /**
     * Runs once per Monitor on the starting thread, before the first thread starts.
     */
    default void firstTimeStart() {
    }
}
