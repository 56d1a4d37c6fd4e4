/*
 * Builds a modal, ownerless message dialog. The setters store the note lines, icon name and button
 * label, and createPanel turns them into a BorderLayout with the icon to the west, the lines in
 * the centre and the button to the south; OK disposes the dialog.
 */
package com.valbeza.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A modal dialog that shows a note of one or more lines, an optional icon, and an OK button.
 * Set the note, icon and label, call createPanel(), then setVisible(true) shows it until OK is
 * pressed.
 */
public class NoteDialog extends JDialog {

    /**
     * Starts empty, so createPanel works without setNote; setNote keeps the caller's list itself,
     * so changes made to it before createPanel are shown.
     */
    private List note = new Vector();
    private String iconName = null;
    private String okLabel = "OK";

    public NoteDialog() {
        // The cast picks JDialog's Frame constructor, since a bare null would fit several
        // overloads; true makes the dialog modal.
        super((Frame) null, true);
    }

    public void setNote(List lines) {
        note = lines;
    }

    public void setIconName(String name) {
        iconName = name;
    }

    public void setOkLabel(String label) {
        okLabel = label;
    }

    /**
     * Lays out the icon, the note's lines and the OK button, and centres the dialog on the
     * screen.
     */
    public void createPanel() {
        int margin = UiLayoutUtilities.getDefaultMargin();

        JPanel panel = new JPanel(new BorderLayout(margin, margin));
        panel.setBorder(UiLayoutUtilities.getMarginBorder(margin));

        if (iconName != null) {
            ImageIcon icon = new ButtonsIcons().getIcon(iconName);
            // An icon that fails to load is left out, and the lines fill the space.
            if (icon != null) {
                panel.add(new JLabel(icon), BorderLayout.WEST);
            }
        }

        JPanel lines = new JPanel();
        GridBagControl control = new GridBagControl(lines);
        Iterator i = note.iterator();
        while (i.hasNext()) {
            // String.valueOf shows a null line as "null" and any other object by its toString.
            JLabel line = new JLabel(String.valueOf(i.next()));
            // endRow gives each line a row of its own, stretched across the width.
            control.endRow(GridBagControl.fillHorizontalConstraints(control.getConstraints()), line);
        }
        panel.add(lines, BorderLayout.CENTER);

        JButton okButton = new JButton(okLabel);
        okButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent event) {
                dispose();
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER));
        buttons.add(okButton);
        panel.add(buttons, BorderLayout.SOUTH);

        getContentPane().add(panel);
        // As the root pane's default button, OK also answers the Enter key.
        getRootPane().setDefaultButton(okButton);
        pack();
        // Centring comes after pack, since it needs the dialog's final size.
        UiLayoutUtilities.centerOnScreen(this);
    }
}
