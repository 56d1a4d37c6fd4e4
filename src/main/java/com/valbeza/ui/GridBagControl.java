/*
 * Keeps a row and column cursor for a container to which it gives a GridBagLayout. add places a
 * one-cell component at the cursor and steps right, while endRow places a component spanning the
 * rest of the row and moves down. All placement goes through place, which copies the constraints
 * and stamps the cursor into them.
 */
package com.valbeza.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;
import javax.swing.JLabel;

/**
 * Puts a GridBagLayout on a container and fills it row by row, left to right.
 */
public class GridBagControl {

    private Container container;
    /**
     * Row and column of the next cell; place reads them, and add and endRow advance them.
     */
    private int row = 0;
    private int column = 0;

    public GridBagControl(Container container) {
        this.container = container;
        // Replaces any existing layout, so components should be added through this control to get
        // grid positions.
        container.setLayout(new GridBagLayout());
    }

    /**
     * A fresh copy of the default constraints, for the caller to change.
     */
    public GridBagConstraints getConstraints() {
        // Each call builds new constraints, so changing the result never affects other cells.
        return getDefaultConstraints();
    }

    public static GridBagConstraints getDefaultConstraints() {
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.CENTER;
        constraints.fill = GridBagConstraints.NONE;
        constraints.insets = new Insets(2, 2, 2, 2);

        return constraints;
    }

    /**
     * Makes the constraints fill the cell's width and take any extra width.
     */
    public static GridBagConstraints fillHorizontalConstraints(GridBagConstraints constraints) {
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1.0;

        return constraints;
    }

    /**
     * Adds the component as the next cell of the current row.
     */
    public void add(Component component) {
        add(getDefaultConstraints(), component);
    }

    public void add(GridBagConstraints constraints, Component component) {
        place(constraints, component, 1);
        column++;
    }

    /**
     * Adds the component centred on a row of its own.
     */
    public void addCentered(Component component) {
        GridBagConstraints constraints = getDefaultConstraints();
        constraints.anchor = GridBagConstraints.CENTER;
        endRow(constraints, component);
    }

    public void addBlankCell() {
        // A strut as wide as the default margin gives an empty cell of that width.
        add(Box.createHorizontalStrut(UiLayoutUtilities.getDefaultMargin()));
    }

    /**
     * Ends the current row and leaves an empty row, one line of text high, after it.
     */
    public void addBlankRow() {
        endRow();
        // The label holds one space, so it takes a text line's height while showing nothing.
        endRow(new JLabel(" "));
    }

    /**
     * Ends the current row and adds a row of space.
     */
    public void addVerticalSpace() {
        endRow();
        endRow(Box.createVerticalStrut(UiLayoutUtilities.getDefaultMargin()));
    }

    /**
     * Ends the current row; the next cell starts a new one. A row with no cells yet is left as
     * it is.
     */
    public void endRow() {
        // Skipping the step when column is 0 stops back-to-back calls, such as endRow() after
        // endRow(component), from leaving empty rows.
        if (column > 0) {
            row++;
            column = 0;
        }
    }

    /**
     * Adds the component as the last cell of the current row, taking the rest of its width.
     */
    public void endRow(Component component) {
        endRow(getDefaultConstraints(), component);
    }

    public void endRow(GridBagConstraints constraints, Component component) {
        // Example: add(a), add(b), endRow(c) places a at (0,0), b at (1,0) and c at (2,0) spanning
        // to the edge, and the next add starts at (0,1).
        place(constraints, component, GridBagConstraints.REMAINDER);
        row++;
        column = 0;
    }

    private void place(GridBagConstraints constraints, Component component, int width) {
        // The clone leaves the caller's constraints unchanged, so one object can be passed for
        // many cells.
        GridBagConstraints cell = (GridBagConstraints) constraints.clone();
        cell.gridx = column;
        cell.gridy = row;
        cell.gridwidth = width;

        container.add(component, cell);
    }
}
