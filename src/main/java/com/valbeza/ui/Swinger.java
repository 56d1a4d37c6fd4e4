/*
 * Splits a task between the event dispatch thread and a new thread in a fixed order: the setup
 * must finish before the worker starts, and the follow-up is queued only after the work returns.
 */
package com.valbeza.ui;

import javax.swing.SwingUtilities;

/**
 * A task in three steps: swingBefore on the event dispatch thread, then workInBackground on a
 * thread of its own, then swingAfter on the event dispatch thread again.
 */
public abstract class Swinger {

    public abstract void swingBefore();

    public abstract void workInBackground();

    public abstract void swingAfter();

    /**
     * Runs swingBefore and waits for it (at once when called on the event dispatch thread), then
     * starts the background thread and returns.
     */
    public void execute() {
        SwingRunner.invokeAndWait(new Runnable() {

            public void run() {
                swingBefore();
            }
        });

        Thread thread = new Thread(new Runnable() {

            public void run() {
                // If workInBackground throws, the thread ends here and swingAfter is never queued.
                workInBackground();

                SwingUtilities.invokeLater(new Runnable() {

                    public void run() {
                        swingAfter();
                    }
                });
            }
        });
        // execute returns at once, so the work may still be running when the caller continues.
        thread.start();
    }
}
