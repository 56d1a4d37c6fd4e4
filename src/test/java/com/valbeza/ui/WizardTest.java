/*
 * Drives Wizard through anonymous WizardPanel subclasses whose isOk result is fixed, running every
 * step on the Swing event thread. JUnit makes a new test instance for each method, so each test
 * starts with a new wizard and a finish count of zero.
 */
package com.valbeza.ui;

import static org.junit.Assert.assertEquals;

import com.valbeza.util.PropertyList;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class WizardTest {

    private int finished = 0;

    /**
     * finish is overridden only to count its calls, so a test can see whether the wizard finished.
     */
    private final Wizard wizard = new Wizard() {
        public void finish() {
            finished++;
        }
    };

    private WizardPanel addPanel(final String name, final boolean ok) {
        WizardPanel panel = new WizardPanel(new PropertyList()) {
            public String getName() {
                return name;
            }

            public boolean isOk() {
                return ok;
            }
        };
        wizard.addPanel(panel);
        return panel;
    }

    @Test
    public void panelsMoveTheWizardOnOnlyWhileOnShow() throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                wizard.createPanel();
                WizardPanel first = addPanel("first", true);
                WizardPanel second = addPanel("second", true);
                addPanel("third", true);
                WizardPanel last = addPanel("last", true);
                wizard.startWizard();

                // The second call does nothing, because first is no longer on show after the first
                // call moves to index 1.
                first.showNextPanel();
                first.showNextPanel();
                assertEquals(1, wizard.panelIndex);
                assertEquals(0, wizard.mostRecentPanelIndex);

                // first is not on show, so its call is ignored; from second the wizard jumps to
                // index 3, the last panel, skipping third.
                first.showLastActivePanel();
                assertEquals(1, wizard.panelIndex);
                second.showLastActivePanel();
                assertEquals(3, wizard.panelIndex);

                // From the last panel, showNextPanel neither moves nor finishes; the wizard's own
                // showNext does call finish, once.
                last.showNextPanel();
                assertEquals(3, wizard.panelIndex);
                assertEquals(0, finished);
                wizard.showNext();
                assertEquals(1, finished);
            }
        });
    }

    @Test
    public void showNextWaitsForThePanelAndCancelLeavesNoPanelOnShow() throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                wizard.createPanel();
                addPanel("refuses", false);
                addPanel("next", true);
                wizard.startWizard();

                // The panel refuses because its isOk is false, so the wizard stays at index 0.
                wizard.showNext();
                assertEquals(0, wizard.panelIndex);

                // cancel sets the index to 2, one past the last of the two panels, so no panel is
                // on show and a later showNext neither moves nor finishes.
                wizard.cancel();
                assertEquals(2, wizard.panelIndex);
                wizard.showNext();
                assertEquals(2, wizard.panelIndex);
                assertEquals(0, finished);
            }
        });
    }
}
