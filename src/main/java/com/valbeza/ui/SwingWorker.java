package com.valbeza.ui;

/**
 * A background task that reports back on the event dispatch thread: the JDK's SwingWorker with
 * plain Object results.
 */
public abstract class SwingWorker extends javax.swing.SwingWorker<Object, Object> {
}
