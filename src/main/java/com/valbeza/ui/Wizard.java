/*
 * Holds WizardPanels as cards in a CardLayout and moves among them through showPanel. showPanel
 * records the current and previous index, lets the panel prepare, sets the three buttons from the
 * panel's answers on the event thread, then shows the card and enters the panel. Next asks the
 * panel's isOk before advancing or calling finish, Back returns to the previous index, and Cancel
 * only moves the index past the end.
 */
package com.valbeza.ui;

import com.valbeza.io.Log;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * A series of panels shown one at a time, with Back, Next and Cancel buttons. Each panel is a
 * card named by its getName(); the panel on show decides which buttons are enabled.
 */
public class Wizard extends JPanel {

    /**
     * The index of the panel on show. Past the last panel once the wizard is cancelled.
     */
    protected volatile int panelIndex = 0;

    /**
     * The index of the panel shown before the current one; Back returns to it.
     */
    protected int mostRecentPanelIndex = 0;

    /**
     * Read by the panels, which enable it and report its state.
     */
    JButton nextButton;

    /**
     * Kept in step with pagePanel's cards by addPanel; getPanels exposes this live list, and a
     * panel added to it directly gets no card.
     */
    private List panels = new Vector();
    private CardLayout cards;
    private JPanel pagePanel;
    private JPanel buttonPanel;
    private JButton previousButton;
    private JButton cancelButton;
    /**
     * Kept so that showPanel can switch the Next button between its normal and finished labels as
     * the last panel is entered or left.
     */
    private String nextLabel = "Next";
    private String finishedLabel = "Finished";

    /**
     * Makes the page area and the buttons; createPanel() lays them out.
     */
    public Wizard() {
        cards = new CardLayout();
        pagePanel = new JPanel(cards);

        previousButton = new JButton("Back");
        previousButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent event) {
                // Back returns to mostRecentPanelIndex, which holds only one step: after 0, 1, 2,
                // Back shows 1 and records 2, so a second Back shows 2 again.
                showPanel(mostRecentPanelIndex);
            }
        });

        // Built here but placed only by createPanel, which must run before the wizard is shown.
        nextButton = new JButton(nextLabel);
        nextButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent event) {
                showNext();
            }
        });

        cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent event) {
                cancel();
            }
        });

        buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.add(previousButton);
        buttonPanel.add(nextButton);
        buttonPanel.add(cancelButton);
    }

    /**
     * Lays out the page area and, at getButtonsPosition(), the buttons.
     */
    public void createPanel() {
        setLayout(new BorderLayout());
        add(pagePanel, BorderLayout.CENTER);
        add(buttonPanel, getButtonsPosition());
    }

    /**
     * Where the buttons go, as a BorderLayout position.
     */
    public String getButtonsPosition() {
        return BorderLayout.SOUTH;
    }

    public void setDefaultPreviousButtonLabel(String label) {
        previousButton.setText(label);
    }

    public void setDefaultNextButtonLabel(String label) {
        nextLabel = label;
        // Storing the label as well lets showPanel restore it after the last panel's finished
        // label.
        nextButton.setText(label);
    }

    public void setDefaultCancelButtonLabel(String label) {
        cancelButton.setText(label);
    }

    /**
     * The Next button's label on the last panel.
     */
    public void setDefaultFinishedButtonLabel(String label) {
        // Takes effect the next time the last panel is shown.
        finishedLabel = label;
    }

    public void addPanel(WizardPanel panel) {
        // The panel gets its wizard before it is listed, and its getName() becomes the card key
        // that paintPanel looks up.
        panel.setWizard(this);
        panels.add(panel);
        pagePanel.add(panel, panel.getName());
    }

    public List getPanels() {
        return panels;
    }

    public WizardPanel getPanel(int index) {
        return (WizardPanel) panels.get(index);
    }

    /**
     * Shows the first panel.
     */
    public void startWizard() {
        // Both indices are reset first, so showPanel records 0 as the previous index, and Back on
        // the first panel shows it again.
        panelIndex = 0;
        mostRecentPanelIndex = 0;
        showPanel(panelIndex);
    }

    /**
     * Makes the panel the one on show: prepares it, sets the buttons from it, paints it, and
     * enters it. Entering may move the wizard on again, so nothing follows it.
     */
    public void showPanel(int index) {
        final WizardPanel panel = getPanel(index);
        // With three panels, index 2 is last, and there the Next button reads finishedLabel.
        final boolean last = (index == panels.size() - 1);

        mostRecentPanelIndex = panelIndex;
        panelIndex = index;

        // Called before the buttons are set, so any state changed here is reflected in the panel's
        // is*Enabled answers.
        panel.prepareToEnter();

        SwingRunner.invokeAndWait(new Runnable() {

            public void run() {
                previousButton.setEnabled(panel.isPreviousButtonEnabled());
                nextButton.setEnabled(panel.isNextButtonEnabled());
                cancelButton.setEnabled(panel.isCancelButtonEnabled());
                nextButton.setText(last ? finishedLabel : nextLabel);
                // A missing icon gives null, which clears any icon left over from an earlier
                // panel.
                nextButton.setIcon(new ButtonsIcons().getIcon(panel.getNextButtonIconName()));
            }
        });

        paintPanel(panel.getName());

        panel.enter();
    }

    /**
     * When the panel on show agrees, shows the next panel, or finishes on the last one.
     */
    public void showNext() {
        int index = panelIndex;
        // The index check makes Next do nothing after cancel, which leaves panelIndex equal to the
        // panel count; isOk lets the panel refuse to move on.
        if (index < panels.size() && getPanel(index).isOk()) {
            // With three panels, Next on index 1 shows index 2, and Next on index 2 calls finish.
            if (index + 1 < panels.size()) {
                showPanel(index + 1);
            } else {
                finish();
            }
        }
    }

    /**
     * Moves past the last panel, so that no panel is on show.
     */
    public void cancel() {
        panelIndex = panels.size();
    }

    /**
     * Called when Next is pressed on the last panel. Does nothing here.
     */
    public void finish() {
    }

    /**
     * Writes the name of each panel to the wizard log.
     */
    public void logPanelNames() {
        Log log = new Log("wizard");
        for (int i = 0; i < panels.size(); i++) {
            log.write("panel " + i + ": " + getPanel(i).getName());
        }
    }

    /**
     * Shows the named panel's card.
     */
    protected void paintPanel(String name) {
        cards.show(pagePanel, name);
    }
}
