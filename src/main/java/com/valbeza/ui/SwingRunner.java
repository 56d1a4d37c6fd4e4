/*
 * Wraps SwingUtilities.invokeAndWait so that callers on any thread can run code on the event
 * dispatch thread and get its exceptions back unchecked.
 */
package com.valbeza.ui;

import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

/**
 * Runs work on the event dispatch thread from any thread.
 */
public class SwingRunner {

    /**
     * Runs the runnable on the event dispatch thread and waits for it to finish. On the event
     * dispatch thread itself it runs at once. A failure inside comes out as a RuntimeException.
     */
    public static void invokeAndWait(Runnable runnable) {
        // SwingUtilities.invokeAndWait throws an Error when called on the event dispatch thread,
        // so that case runs directly.
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
        } else {
            try {
                SwingUtilities.invokeAndWait(runnable);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) {
                    // A RuntimeException from the runnable is rethrown as it was, so callers can
                    // catch the original type; checked exceptions and Errors are wrapped.
                    throw (RuntimeException) cause;
                }
                throw new RuntimeException(cause);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
