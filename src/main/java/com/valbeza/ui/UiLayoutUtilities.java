/*
 * Static helpers for margins, bevelled frames and centred labels, for label updates from any
 * thread, and for keeping windows within the screen and centred on it.
 */
package com.valbeza.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * Small layout helpers shared by the windows and panels.
 */
public class UiLayoutUtilities {

    /**
     * Ten pixels, used for gaps, borders and struts across the panels and dialogs.
     */
    private static final int DefaultMargin = 10;

    public static int getDefaultMargin() {
        return DefaultMargin;
    }

    /**
     * An empty border of the same width on every side.
     */
    public static Border getMarginBorder(int margin) {
        return new EmptyBorder(margin, margin, margin, margin);
    }

    /**
     * Puts the panel, with the given margin around it, inside a raised bevel and then a lowered
     * bevel.
     *
     * @return the panel that holds it
     */
    public static JPanel addDoubleBevel(JPanel panel, int margin) {
        // Raised outside and lowered inside draws a ridge around the content.
        Border bevels = BorderFactory.createCompoundBorder(
                BorderFactory.createRaisedBevelBorder(),
                BorderFactory.createLoweredBevelBorder());

        JPanel wrapper = new JPanel(new BorderLayout());
        // The margin sits inside the bevels, so with margin 5 the panel is 5 pixels in from the
        // inner bevel on each side.
        wrapper.setBorder(BorderFactory.createCompoundBorder(bevels, getMarginBorder(margin)));
        wrapper.add(panel, BorderLayout.CENTER);

        return wrapper;
    }

    /**
     * A panel that holds the label in its centre.
     */
    public static JPanel centerLabel(JLabel label) {
        // Zero gaps keep the flow layout from adding space around the label.
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        panel.add(label);

        return panel;
    }

    /**
     * Sets the label's text on the event dispatch thread, at once when already on it.
     */
    public static void update(final JLabel label, final String text) {
        if (SwingUtilities.isEventDispatchThread()) {
            // On the event thread the text changes before the call returns; from any other thread
            // it changes later, when the queued task runs.
            label.setText(text);
        } else {
            SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    label.setText(text);
                }
            });
        }
    }

    /**
     * Shrinks the window so that it is no larger than the screen.
     */
    public static void adjustBounds(Window window) {
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension size = window.getSize();

        // Only shrinks, one axis at a time: 1400x900 on a 1280x1024 screen becomes 1280x900, and
        // the position is not changed.
        if (size.width > screen.width || size.height > screen.height) {
            window.setSize(Math.min(size.width, screen.width), Math.min(size.height, screen.height));
        }
    }

    public static void centerOnScreen(Window window) {
        // A null reference component centres the window on the screen, so the window's size should
        // be final first.
        window.setLocationRelativeTo(null);
    }
}
