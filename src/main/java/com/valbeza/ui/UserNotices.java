/*
 * Builds JOptionPane dialogs and passes multi-line messages as an array, so each element shows on
 * its own line. It runs them through SwingRunner, so any thread can call and block until the user
 * answers.
 */
package com.valbeza.ui;

import java.util.List;
import java.util.Vector;

import javax.swing.JOptionPane;

/**
 * Modal message boxes and questions for the user. Each one is shown on the event dispatch thread
 * and the caller waits until it is closed.
 */
public class UserNotices {

    /**
     * Shows an error box with the message.
     */
    public void awtNoteError(final String message) {
        SwingRunner.invokeAndWait(new Runnable() {

            public void run() {
                // A null parent centres the box on the screen with no owner window.
                JOptionPane.showMessageDialog(null, message, "Error", JOptionPane.ERROR_MESSAGE);
            }
        });
    }

    /**
     * Shows an information box with the message.
     */
    public void note(final String message) {
        SwingRunner.invokeAndWait(new Runnable() {

            public void run() {
                JOptionPane.showMessageDialog(null, message);
            }
        });
    }

    /**
     * Shows an error box titled with the summary, holding the description and then each line of
     * the details, with one button labelled okLabel.
     */
    public void noteError(final String summary, String description, List details, final String okLabel) {
        final Vector message = new Vector();
        message.add(description);
        // The description comes first, then the details in order; details must not be null, since
        // addAll reads it.
        message.addAll(details);

        SwingRunner.invokeAndWait(new Runnable() {

            public void run() {
                // A single custom option replaces the standard OK button, so okLabel is the only
                // choice.
                Object[] options = {okLabel};
                JOptionPane.showOptionDialog(null, message.toArray(), summary,
                        JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null,
                        options, okLabel);
            }
        });
    }

    /**
     * Asks the question, with the lines below it, and two buttons; the one labelled defaultLabel
     * has the focus.
     *
     * @return true when the first (yes) button is chosen
     */
    public boolean ask(final String title, String question, List lines,
            final String yesLabel, final String noLabel, final String defaultLabel) {
        final Vector message = new Vector();
        message.add(question);
        message.addAll(lines);
        // A one-element array lets the anonymous Runnable hand its result back, since it can only
        // capture final locals; invokeAndWait makes sure the value is set before it is read.
        final int[] answer = new int[1];

        SwingRunner.invokeAndWait(new Runnable() {

            public void run() {
                Object[] options = {yesLabel, noLabel};
                answer[0] = JOptionPane.showOptionDialog(null, message.toArray(), title,
                        JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null,
                        options, defaultLabel);
            }
        });

        // showOptionDialog returns the index of the chosen option, or -1 when the box is closed,
        // so closing counts as no.
        return answer[0] == 0;
    }
}
