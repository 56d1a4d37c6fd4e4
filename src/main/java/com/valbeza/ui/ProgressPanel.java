/*
 * Base for wizard panels that run a task themselves. The constructor builds a label and a 0 to 100
 * bar and embeds the subclass's getPanel(), and the update methods push label text and bar values
 * onto the event dispatch thread from whatever thread the task uses. Next and Back stay disabled
 * throughout.
 */
package com.valbeza.ui;

import com.valbeza.util.PropertyList;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * A wizard panel that does its work by itself, shows its progress in a label over a progress
 * bar, and moves the wizard on when done. The user can't press Next or Back on it.
 */
public abstract class ProgressPanel extends WizardPanel {

    protected JLabel progressBarLabel;
    private JProgressBar progressBar;

    /**
     * Makes the label and the bar, then adds the subclass's getPanel() to this panel.
     */
    public ProgressPanel(PropertyList propertyList) {
        super(propertyList);

        // A single space keeps the label one text line high before any status arrives, so the
        // layout doesn't jump.
        progressBarLabel = new JLabel(" ");
        // A range of 0 to 100 lets updateProgressBar take a percentage directly.
        progressBar = new JProgressBar(0, 100);

        // getPanel runs inside this constructor, before the subclass's field initializers, so it
        // may use the label and bar made above but sees the subclass's own fields at their
        // defaults.
        add(getPanel());
    }

    public abstract void displayProgress(String text);

    public abstract void displayProgress(int progress);

    public abstract void displayProgress(String text, int progress);

    protected abstract void setStatus(String message);

    protected abstract void setMaximum(int max);

    protected abstract void setErrorLabel(String text);

    /**
     * The panel's content, which the constructor adds.
     */
    protected abstract JPanel getPanel();

    public boolean isNextButtonEnabled() {
        return false;
    }

    public boolean isPreviousButtonEnabled() {
        return false;
    }

    /**
     * The progress label over the progress bar.
     */
    public JPanel getProgressPanel() {
        // Each call builds a new panel; a Swing component has only one parent, so calling this
        // again moves the label and bar into the newer panel.
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(progressBarLabel, BorderLayout.NORTH);
        panel.add(progressBar, BorderLayout.CENTER);

        return panel;
    }

    public void updateProgressBarLabel(String text) {
        UiLayoutUtilities.update(progressBarLabel, text);
    }

    /**
     * Sets the bar to the percentage done.
     */
    public void updateProgressBar(final int percent) {
        onEventThread(new Runnable() {

            public void run() {
                progressBar.setValue(percent);
            }
        });
    }

    public void incrementProgressBar(final int amount) {
        onEventThread(new Runnable() {

            public void run() {
                // Reading and adding happen together on the event thread, so queued increments
                // apply in order; the bar clamps to its range, so 95 plus 10 shows 100.
                progressBar.setValue(progressBar.getValue() + amount);
            }
        });
    }

    public void setIndeterminate(final boolean indeterminate) {
        onEventThread(new Runnable() {

            public void run() {
                progressBar.setIndeterminate(indeterminate);
            }
        });
    }

    /**
     * Runs the change at once on the event dispatch thread, or queues it there from any other
     * thread.
     */
    private void onEventThread(Runnable runnable) {
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
        } else {
            // invokeLater returns at once, and the change happens later, in queue order.
            SwingUtilities.invokeLater(runnable);
        }
    }
}
