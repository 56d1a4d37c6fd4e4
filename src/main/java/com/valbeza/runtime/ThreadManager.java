/*
 * Converts whole seconds to milliseconds for OS.sleep.
 */
package com.valbeza.runtime;

/**
 * Pauses the current thread.
 */
public class ThreadManager {

    /**
     * Sleeps for the given number of seconds; an interruption just ends the sleep early.
     */
    public static void sleep(int seconds) {
        // The long literal makes the product long, so 3,000,000 seconds becomes 3,000,000,000 ms
        // instead of overflowing int.
        OS.sleep(seconds * 1000L);
    }
}
