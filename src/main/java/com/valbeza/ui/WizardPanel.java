/*
 * A page of a Wizard that keeps the PropertyList given to its constructor and a reference to the
 * owning Wizard. setWizard stores that reference. The navigation and Next-button methods read the
 * wizard's nextButton, its panel list and its panelIndex. They therefore work only after setWizard
 * has run. Subclasses change behaviour by overriding prepareToEnter, enter, isOk and the three
 * is...ButtonEnabled answers. All of these default to doing nothing or to true.
 */
package com.valbeza.ui;

import com.valbeza.util.PropertyList;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * One page of a Wizard. Subclasses override the hooks and the button states; the wizard hands
 * itself to the panel when the panel is added.
 */
public class WizardPanel extends JPanel {

    private PropertyList propertyList;
    /**
     * Null until setWizard runs. getNextButton, setNextButtonEnabled, showNextPanel and
     * showLastActivePanel all dereference it, so calling them before then throws
     * NullPointerException.
     */
    private Wizard wizard = null;

    public WizardPanel(PropertyList propertyList) {
        this.propertyList = propertyList;
    }

    public PropertyList getPropertyList() {
        return propertyList;
    }

    /**
     * Called each time the panel is about to be shown, before the buttons are set from it.
     */
    public void prepareToEnter() {
    }

    /**
     * Called once the panel is on show.
     */
    public void enter() {
    }

    /**
     * Whether the wizard may leave this panel for the next one.
     */
    public boolean isOk() {
        return true;
    }

    /**
     * The panel's name, which is also its card in the wizard.
     */
    public String getName() {
        // Built from the runtime class, so two panels of the same class get the same name.
        return getClass().getName();
    }

    public boolean isNextButtonEnabled() {
        return true;
    }

    public boolean isPreviousButtonEnabled() {
        return true;
    }

    public boolean isCancelButtonEnabled() {
        return true;
    }

    public void setNextButtonEnabled(boolean enabled) {
        getNextButton().setEnabled(enabled);
    }

    /**
     * The wizard's Next button.
     */
    public JButton getNextButton() {
        return wizard.nextButton;
    }

    public String getNextButtonIconName() {
        return "next.gif";
    }

    public String getDefaultFinishedButtonIconName() {
        return "finished.gif";
    }

    /**
     * Moves the wizard on to the next panel, when this panel is the one on show and is not the
     * last.
     */
    public void showNextPanel() {
        // indexOf gives -1 for a panel that is not in the list. For example, with three panels and
        // this one at index 1 and on show, index 2 is shown; at index 2 nothing happens, because 3
        // is not below the size.
        int index = wizard.getPanels().indexOf(this);
        if (wizard.panelIndex == index && index + 1 < wizard.getPanels().size()) {
            wizard.showPanel(index + 1);
        }
    }

    /**
     * Moves the wizard on to its last panel, when this panel is the one on show and is not the
     * last.
     */
    public void showLastActivePanel() {
        int index = wizard.getPanels().indexOf(this);
        // With four panels, last is 3. From index 1 the wizard jumps straight to 3, passing over
        // 2. From index 3 it stays where it is.
        int last = wizard.getPanels().size() - 1;
        if (wizard.panelIndex == index && index < last) {
            wizard.showPanel(last);
        }
    }

    void setWizard(Wizard wizard) {
        this.wizard = wizard;
    }
}
