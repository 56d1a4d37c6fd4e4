/*
 * Resolves a look-and-feel class name, with a fallback and a Native alias for the platform's own
 * class, and installs it through UIManager; it also sets a frame's icon from a data image through
 * ButtonsIcons.
 */
package com.valbeza.ui;

import com.valbeza.io.ErrorLog;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.UIManager;

/**
 * Chooses the Swing look and feel and sets a frame's icon.
 */
public class LookAndFeel {

    /**
     * The name that stands for the system's own look and feel.
     */
    private static final String Native = "Native";

    /**
     * Sets the look and feel named by className, or by fallback when className is null or empty.
     * A failure is logged, and the current look and feel stays.
     */
    public static void set(String className, String fallback) {
        String name = className;
        if (name == null || name.length() <= 0) {
            // The fallback goes through the same Native check below, so it may also be "Native".
            name = fallback;
        }
        if (Native.equals(name)) {
            name = UIManager.getSystemLookAndFeelClassName();
        }

        try {
            // Components already created keep their old look until their UI is updated, so this
            // call comes before windows are built.
            UIManager.setLookAndFeel(name);
        } catch (Exception e) {
            ErrorLog.getLog().write("unable to set look and feel " + name);
            ErrorLog.getLog().write(e);
        }
    }

    /**
     * Uses the image as the frame's icon. Nothing changes when there is no such image.
     */
    public static void setMinimizedIcon(JFrame frame, String imageName) {
        ImageIcon icon = new ButtonsIcons().getIcon(imageName);
        if (icon != null) {
            frame.setIconImage(icon.getImage());
        }
    }
}
