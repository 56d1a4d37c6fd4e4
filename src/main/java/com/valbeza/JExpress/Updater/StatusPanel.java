package com.valbeza.JExpress.Updater;

import com.valbeza.JExpress.Installer.InstallPropertyNames;
import com.valbeza.io.Log;
import com.valbeza.ui.Fonts;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.ProgressPanel;
import com.valbeza.ui.UiLayoutUtilities;
import com.valbeza.util.PropertyList;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class StatusPanel extends ProgressPanel implements UpdatePropertyNames, InstallPropertyNames {

    private static final int MaxMessageWidth = 40;

    /**
     * Read from the property list in getPanel, defaulting to an empty string, and shown in the
     * lower status label.
     */
    protected String programName;
    /**
     * Created in getNoticesPanel; they are null until getPanel has run.
     */
    protected JLabel upperStatusLabel, lowerStatusLabel;


    public StatusPanel(PropertyList propertyList) {
        super(propertyList);
    }

    public StatusPanel(PropertyList propertyList, Log log) {
        this(propertyList);
    }

    //  Interface Below

    @Override
    public void displayProgress(String text) {
        // The text-only form changes the label and leaves the bar where it is.
        updateProgressBarLabel(text);
    }

    @Override
    public void displayProgress(int newProgress) {
        updateProgressBar(newProgress);
    }

    @Override
    public void displayProgress(String text, int newProgress) {
        updateProgressBarLabel(text);
        updateProgressBar(newProgress);
    }

    public void updateUpperStatusLabel(String text) {
        UiLayoutUtilities.update(upperStatusLabel, text);
    }

    public void updateLowerStatusLabel(String text) {
        UiLayoutUtilities.update(lowerStatusLabel, text);
    }

    public void setLastError(String message) {
        // Marks the update as failed and stores the message under "lastError" in the panel's
        // property list, where other code can read both.
        getPropertyList().setBooleanProperty("filesUpdatedOk", false);
        getPropertyList().setProperty("lastError", message);
        CustomUpdater.log("Last error: " + message);
    }

    public void setLastError(String message, Exception e) {
        setLastError(message);
        CustomUpdater.logError(e);
    }
    
    @Override
    protected void setStatus(String message) {
        // Status and error text share one label, so an error replaces whatever status was shown.
        updateProgressBarLabel(message);
    }

    @Override
    protected void setMaximum(int max) {
    }

    @Override
    protected void setErrorLabel(String text) {
        updateProgressBarLabel(text);
    }

    @Override
    protected JPanel getPanel() {

        // Must be read before getNoticesPanel, which uses it as the lower label's text.
        programName = getPropertyList().getProperty("programName", "");

        CustomUpdater.log("Creating panel");

        JPanel wrapper = new JPanel();
        GridBagControl gridBag = new GridBagControl(wrapper);
        GridBagConstraints constraints = GridBagControl.getDefaultConstraints();
        constraints = GridBagControl.fillHorizontalConstraints(constraints);

        gridBag.addVerticalSpace();
        gridBag.endRow(getNoticesPanel());

        // add progress panel
        gridBag.addVerticalSpace();
        gridBag.add(constraints, getProgressPanel());
        gridBag.endRow();

        // add copyright info
        gridBag.addVerticalSpace();
        gridBag.addVerticalSpace();
        gridBag.endRow(getCopyrightPanel());

        // The layout and margin border of 12 apply to this panel itself, while the grid-bag
        // wrapper is what gets returned.
        setLayout(new BorderLayout());

        setBorder(UiLayoutUtilities.getMarginBorder(12));

        return wrapper;
    }

    private JPanel getNoticesPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        GridBagControl gridBag = new GridBagControl(panel);
        GridBagConstraints constraints = GridBagControl.getDefaultConstraints();
        constraints = GridBagControl.fillHorizontalConstraints(constraints);

        String msg = CustomUpdater.getLocalizedString("Updating");
        // The upper label starts with the localized "Updating" text, and the lower label starts
        // with the program name.
        upperStatusLabel = new JLabel(msg, JLabel.CENTER);
        gridBag.addCentered(upperStatusLabel);
        lowerStatusLabel = new JLabel(programName, JLabel.CENTER);
        gridBag.endRow(lowerStatusLabel);

        return panel;
    }

    private JPanel getCopyrightPanel() {
        JPanel panel = new JPanel();
        GridBagControl gridBag = new GridBagControl(panel);
        JLabel copyrightLabel = new JLabel("Copyright  \u00A9 1997-2011 vendor.example", JLabel.CENTER);
        Fonts.setFont(copyrightLabel, Fonts.Small);
        gridBag.endRow(UiLayoutUtilities.centerLabel(copyrightLabel));
        String message = CustomUpdater.getLocalizedString("RightsReserved");
        JLabel rightsLabel = new JLabel(message, JLabel.CENTER);
        Fonts.setFont(rightsLabel, Fonts.Small);
        gridBag.endRow(UiLayoutUtilities.centerLabel(rightsLabel));
        
        return panel;
    }

}
