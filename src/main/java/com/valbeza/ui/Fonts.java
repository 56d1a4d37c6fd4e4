/*
 * Derives a smaller or bold font from the component's current font and sets it; any other style
 * value leaves the font as it is.
 */
package com.valbeza.ui;

import java.awt.Font;

import javax.swing.JComponent;

/**
 * Font styles for labels: a smaller form or a bold form of the component's own font.
 */
public class Fonts {

    public static final int Small = 0;
    public static final int Bold = 1;

    private static final float SmallerBy = 2.0f;

    public static void setFont(JComponent component, int style) {
        Font font = component.getFont();

        if (style == Small) {
            // Takes two points off the current size, so a 12-point font becomes 10-point.
            component.setFont(font.deriveFont(font.getSize2D() - SmallerBy));
        } else if (style == Bold) {
            component.setFont(font.deriveFont(Font.BOLD));
        }
    }
}
