/*
 * Shows how the update ended and, when it can, starts the updated program. On each entry
 * FinalSwinger runs in three steps. swingBefore calls prepareFinalPanel to load the outcome
 * properties, then picks the status texts and decides whether to launch. workInBackground starts
 * the program through Updater. swingAfter reports a failed start and, for silent updates, moves on
 * by itself. The next button stays disabled unless the program is not launched or fails to start.
 * isOk replaces the updater itself when the newUpdater property is set.
 */
package com.valbeza.JExpress.Updater;

import com.valbeza.io.ErrorLog;
import com.valbeza.ui.Fonts;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.Swinger;
import com.valbeza.ui.UserNotices;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.util.List;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * This panel handles the GUI, including the buttons and status messages, after the update.
 */
public class FinalPanel extends WizardPanel implements UpdatePropertyNames {

	/**
	 * These four values are only defaults until prepareFinalPanel reloads them from the property
	 * list on each entry.
	 */
	protected boolean filesUpdatedOk = true;
	protected boolean fullUpdateOk = true;
	protected int totalNewFiles = 0;
	protected boolean newUpdater = false;
	/**
	 * Null both when the property is missing and when it is empty, so there is no program to
	 * launch.
	 */
	protected String programClass = null;
	/**
	 * Returned by isNextButtonEnabled; it is set to true only when the user must finish by hand.
	 */
	protected boolean nextButtonEnabled = false;

	private JLabel upperStatusLabel;
	private JLabel lowerStatusLabel;
	private JLabel details;

	public FinalPanel(PropertyList theProperties) {
		super(theProperties);

		// The labels are created here, so addPanel must run before any setUpperStatus,
		// setLowerStatus or setDetails call.
		addPanel();
		CustomUpdater.log("  for " + getName());
	}

	public void enter() {
		new FinalSwinger().execute();
	}

	public class FinalSwinger extends Swinger {
		/**
		 * Stays true when no launch is tried, so swingAfter reports no start failure in that case.
		 */
		boolean ok = true;
		boolean readyToStartApp = true;
		boolean silentUpdater = false;

		public void swingBefore() {
			silentUpdater = getPropertyList().getBooleanProperty("silentUpdate", false);
			prepareFinalPanel();
			String programName = getPropertyList().getProperty("programName", "");
			// The program is launched only when there is a class to start and the updater does not
			// need replacing first. This does not depend on whether the update succeeded, so a
			// failed update still starts the existing program.
			if ((programClass == null) || newUpdater) {
				readyToStartApp = false;
			}
			CustomUpdater.log("Ready to start app: " + readyToStartApp);

			if (fullUpdateOk && filesUpdatedOk) {
				CustomUpdater.log("Total files updated: " + totalNewFiles);
				CustomUpdater.log("Program updated");
				if (programClass == null) {
					setUpperStatus(programName);
					setLowerStatus(CustomUpdater.getLocalizedString("Done"));
					setDetails(CustomUpdater.getLocalizedString("NewFiles", String.valueOf(totalNewFiles)));
				} else {
					if (newUpdater) {
						// Blanks the stored class; prepareFinalPanel turns an empty value into
						// null on a later entry.
						getPropertyList().setProperty("programClass", "");
						setUpperStatus(CustomUpdater.getLocalizedString("ClickFinished"));
						setLowerStatus(CustomUpdater.getLocalizedString("Restart"));
						CustomUpdater.log("new updater; user must start app manually");
					} else {
						setUpperStatus(CustomUpdater.getLocalizedString("StartingProgram"));
						setLowerStatus(programName);
						setDetails(CustomUpdater.getLocalizedString("NewFiles", String.valueOf(totalNewFiles)));
						CustomUpdater.log("no need to update updater");
					}
				}
			} else {
				String errorDescription = CustomUpdater.getLocalizedString("UnableToUpdate");
				setUpperStatus(errorDescription);
				setLowerStatus(programName);
				CustomUpdater.log(errorDescription + " " + programName);
				ErrorLog.getLog().write(errorDescription + " " + programName);
				// Falls back to the generic message when no earlier step stored a lastError.
				String errorDetails = getPropertyList().getProperty("lastError", errorDescription);
				setDetails(errorDetails);
				ErrorLog.getLog().write(errorDetails);
				// The dialog appears only when the program is about to launch and the run is not
				// silent. Otherwise the error stays on the panel and the next button is enabled
				// below.
				if (readyToStartApp && !silentUpdater) {
					String summary = errorDescription;
					String description = errorDescription + " " + programName;
					String errorCaption = CustomUpdater.getLocalizedString("Error");
					List errorDetailsList = new Vector();
					errorDetailsList.add(errorCaption + ": " + errorDetails);
					String okButtonLabel = CustomUpdater.getLocalizedString("Ok");
					new UserNotices().noteError(summary, description, errorDetailsList, okButtonLabel);
				}
			}

			// This runs after either branch, so a launch replaces any error text with the starting
			// message.
			if (readyToStartApp) {
				setUpperStatus(CustomUpdater.getLocalizedString("StartingProgram"));
				setLowerStatus(programName);
				setDetails(CustomUpdater.getLocalizedString("NewFiles", String.valueOf(totalNewFiles)));
			} else {
				nextButtonEnabled = true;
				setNextButtonEnabled(nextButtonEnabled);
				CustomUpdater.log("enabled next button");
			}
		}

		public void workInBackground() {
			if (readyToStartApp) {
				CustomUpdater.log("starting " + programClass);
				ok = Updater.getUpdater().startProgram();
			}
		}

		public void swingAfter() {
			// A failed start leaves the user a way out by enabling the finish button.
			if (readyToStartApp && !ok) {
				setDetails(CustomUpdater.getLocalizedString("UnableToStartProgram"));
				nextButtonEnabled = true;
				setNextButtonEnabled(nextButtonEnabled);
			}
			// Silent runs advance with no user input, whatever the outcome.
			if (silentUpdater) {
				showNextPanel();
			}
		}
	}

	/**
	 * Updates the updater itself if a new one is flagged; always accepts leaving the panel.
	 */
	public boolean isOk() {
		// This reads the stored newUpdater property, not the needToUpdateUpdater result held in
		// the field.
		if (getPropertyList().getBooleanProperty("newUpdater", false)) {
			Updater.getUpdater().updateUpdater();
		}
		return true;
	}

	public String getName() {
		return "FinalPanel";
	}

	public String getNextButtonIconName() {
		return getDefaultFinishedButtonIconName();
	}

	public boolean isPreviousButtonEnabled() {
		return false;
	}

	public boolean isCancelButtonEnabled() {
		return false;
	}

	public boolean isNextButtonEnabled() {
		return nextButtonEnabled;
	}

	protected void setUpperStatus(String message) {
		upperStatusLabel.setText(message);
	}

	protected void setLowerStatus(String message) {
		lowerStatusLabel.setText(message);
	}

	protected void setDetails(String message) {
		details.setText(message);
	}

	protected void prepareFinalPanel() {
		// Get info about whether we're ok
		programClass = getPropertyList().getProperty("programClass");
		// An empty class name is treated the same as a missing one, as in the example of a program
		// class that was blanked earlier.
		if ((programClass != null) && (programClass.length() <= 0)) {
			programClass = null;
		}
		newUpdater = Updater.getUpdater().needToUpdateUpdater();
		filesUpdatedOk = getPropertyList().getBooleanProperty("filesUpdatedOk", true);
		fullUpdateOk = getPropertyList().getBooleanProperty("fullUpdateOk", true);
		totalNewFiles = getPropertyList().getIntProperty("totalNewFiles");
		// finishedUpdate is false only while the updater itself still has to be replaced.
		getPropertyList().setBooleanProperty("finishedUpdate", !newUpdater);

		CustomUpdater.log(getName() + " active");
		CustomUpdater.log("finished button icon: " + getDefaultFinishedButtonIconName());
		CustomUpdater.log("next button icon: " + getNextButtonIconName());
		CustomUpdater.log("fullUpdateOk: " + fullUpdateOk);
		CustomUpdater.log("filesUpdatedOk: " + filesUpdatedOk);
		CustomUpdater.log("totalNewFiles: " + totalNewFiles);
		CustomUpdater.log("newUpdater: " + newUpdater);
		CustomUpdater.log("programClass: " + programClass);
	}

	private void addPanel() {
		setLayout(new BorderLayout());
		// The panel has a 20-pixel margin on every side. Its rows are two centred bold status
		// lines, a blank spacer row, and a small details line stretched across the width, with
		// vertical space above and below.
		setBorder(new EmptyBorder(20, 20, 20, 20));

		JPanel panel = new JPanel();
		GridBagControl control = new GridBagControl(panel);
		GridBagConstraints constraints = GridBagControl.getDefaultConstraints();
		constraints = GridBagControl.fillHorizontalConstraints(constraints);

		// Vertical space
		control.addVerticalSpace();

		// Upper status label
		upperStatusLabel = new JLabel("    ", SwingConstants.CENTER);
		Fonts.setFont(upperStatusLabel, Fonts.Bold);
		control.addCentered(upperStatusLabel);
		control.endRow();

		// Lower status label
		lowerStatusLabel = new JLabel("    ", SwingConstants.CENTER);
		Fonts.setFont(lowerStatusLabel, Fonts.Bold);
		control.addCentered(lowerStatusLabel);
		control.endRow();

		// Spacer
		control.endRow(new JLabel(" "));

		// Details
		details = new JLabel("    ");
		Fonts.setFont(details, Fonts.Small);
		control.endRow(constraints, details);

		// Vertical space
		control.addVerticalSpace();

		add(panel);
	}
}
