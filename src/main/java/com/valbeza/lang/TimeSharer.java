/*
 * Gives other threads a turn through Thread.yield, a hint the scheduler may ignore.
 */
package com.valbeza.lang;

/**
 * Lets long loops give other threads a turn.
 */
public class TimeSharer {

    public static void yield() {
        Thread.yield();
    }
}
