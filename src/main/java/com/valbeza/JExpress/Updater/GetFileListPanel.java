/*
 * Decides whether the program needs updating and, if so, gathers the old and new manifests. On
 * entry, GetFileSwinger reads the location properties. It then compares the number in
 * JExpress/created.txt under programDir with the same file fetched from updateUrl into updateDir,
 * by download when webUpdate is true and by file copy otherwise. When an update is needed, it
 * copies the local manifest into updateDir and fetches the remote one beside it as new.mf. It then
 * stores both paths under oldManifestFilename and newManifestFilename for later panels. When no
 * update is needed, it removes the update directory and records zero new files.
 */
package com.valbeza.JExpress.Updater;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.JExpress.JExpressConvertAPI;
import com.valbeza.io.ErrorLog;
import com.valbeza.io.FileSystem;
import com.valbeza.io.JarManifest;
import com.valbeza.ui.Swinger;
import com.valbeza.util.PropertyList;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.net.HttpURLConnection;

/**
 * This panel checks whether an update is needed and, if so, gets the
 * local and remote manifests.
 */
public class GetFileListPanel extends StatusPanel implements UpdatePropertyNames,
		JExpressConstants {

	/**
	 * Total number of bytes in the file
	 */
	private static long totalBytes = 0;
	/**
	 * Total bytes written so far
	 */
	private static long bytesWritten = 0;

	/**
	 * These fields are filled in swingBefore on each entry; the background work relies on them.
	 */
	private String programDir;
	private String updateDir;
	private String updateUrl;
	private String hostName;

	private boolean webUpdate = true;

	// Manifests
	private JarManifest updatedManifest;
	private File updatedManifestFile = null;
	private JarManifest remoteManifest;
	private File remoteManifestFile = null;

	private String progressLabel = "";

	public GetFileListPanel(PropertyList theProperties) {
		super(theProperties);

		// If the property is absent, hostName is empty.
		if (getPropertyList().getBooleanProperty("webUpdate", true)) {
			// hostName is read here because getProgressBarText below needs it, and it uses it only
			// when webUpdate is true.
			hostName = getPropertyList().getProperty("hostName", "");
		}
		progressLabel = getProgressBarText();
		progressBarLabel.setText(progressLabel);
		CustomUpdater.log("   for GetFileListPanel");
	}

	public String getName() {
		return "GetFileListPanel";
	}

	public void prepareToEnter() {
		super.prepareToEnter();
		updateProgressBarLabel(progressLabel);
		setIndeterminate(true);
	}

	public void enter() {
		new GetFileSwinger().execute();
	}

	/**
	 * The estimate is 100 seconds plus one minute for each full 200 files. For example, 450 files
	 * gives 450/200 = 2, so 100 + 120 = 220 seconds. Because this is integer division, 199 files
	 * adds nothing.
	 */
	public int getEstimatedTime() {
		int timeInSeconds = 100;

		if (getPropertyList().getBooleanProperty("webUpdate", true)) {
			int totalFileCount = getPropertyList().getIntProperty("totalFileCount");
			timeInSeconds += (totalFileCount / 200) * 60;
		}

		return timeInSeconds;
	}

	private class GetFileSwinger extends Swinger {

		private boolean ok = true;
		private boolean needUpdate = false;

		public void swingBefore() {
			CustomUpdater.log("GetFileListPanel active ");
			updateProgressBarLabel(progressLabel);

			// Values are read again on each entry, and the progress text is rebuilt because
			// hostName may have changed.
			hostName = getPropertyList().getProperty("hostName", "");
			updateUrl = getPropertyList().getProperty("updateUrl", "");
			updateDir = getPropertyList().getProperty("updateDir", "");
			programDir = getPropertyList().getProperty("programDir", "");
			webUpdate = getPropertyList().getBooleanProperty("webUpdate", true);

			progressLabel = getProgressBarText();
			updateProgressBarLabel(progressLabel);
		}

		public void workInBackground() {
			CustomUpdater.log("update url: " + updateUrl);
			CustomUpdater.log("host name: " + hostName);

			// Do we have the newest files already?
			needUpdate = updateNeeded();

			// trackUpdate runs only when an update will actually happen.
			if (needUpdate) {
				trackUpdate();

				// Get the local and remote manifests
				ok = getManifests();
			} else {
				// totalNewFiles = 0 is what FinalPanel later reports as the count of new files.
				CustomUpdater.removeUpdateDir();
				getPropertyList().setProperty("totalNewFiles", 0);
				CustomUpdater.log("no need for an update");
			}
		}

		public void swingAfter() {
			// ok stays true when no update was needed, because getManifests never ran.
			if (ok) {
				if (needUpdate) {
					showNextPanel();
				} else {
					// Both "up to date" and failure return to the last active panel; only failure
					// also sets errorInPanel.
					showLastActivePanel();
				}
			} else {
				CustomUpdater.log("Error in GetFileListPanel");
				getPropertyList().setProperty("errorInPanel", "GetFileListPanel");
				showLastActivePanel();
			}
		}
	}

	/**
	 * Is the program out of date?
	 */
	private boolean updateNeeded() {
		boolean needUpdate = true;

		long localDate = getLocalDate();
		long remoteDate = getRemoteDate();

		// A date of -1 means the file could not be read, and it forces an update. For example,
		// local 1000 and remote 1000 means no update, and remote 1001 means an update. A missing
		// local file (-1) also means an update.
		if ((localDate < 0) || (remoteDate < 0) ||
			(remoteDate > localDate)) {
			needUpdate = true;
		} else {
			needUpdate = false;
		}

		return needUpdate;
	}

	/**
	 * Get the date, in seconds, of this program.
	 */
	private long getLocalDate() {
		// Stays -1 when created.txt is missing or readReads fails.
		long seconds = -1;
		File localDir = new File(programDir, "JExpress");
		File localUrlName = new File(localDir, "created.txt");
		if (localUrlName.exists()) {
			seconds = readSeconds(localUrlName);
		}
		CustomUpdater.log("local seconds: " + seconds);
		return seconds;
	}

	/**
	 * Get the date, in seconds, of the download file.
	 */
	private long getRemoteDate() {
		long seconds = -1;
		boolean got = true;

		File localDir = new File(updateDir, "JExpress");
		File localUrlName = new File(localDir, "created.txt");
		// The directory must exist before the download or copy writes into it. Deleting first
		// removes any copy left from an earlier run.
		localDir.mkdirs();
		localUrlName.delete();

		// Download the file
		if (webUpdate) {
			got = getRemoteDateFileFromWeb(localUrlName);
		} else {
			got = getRemoteDateFileFromNetwork(localUrlName);
		}

		// A failed fetch skips the read, so the result stays -1 and updateNeeded treats it as
		// "update needed".
		if (got) {
			seconds = readSeconds(localUrlName);
		}

		CustomUpdater.log("remote seconds: " + seconds);
		return seconds;
	}

	/**
	 * Get the remote date file from the web.
	 */
	private boolean getRemoteDateFileFromWeb(File localUrlName) {
		boolean got = true;

		// Figure out the file name
		String remoteJExpressDir = CustomUpdater.extendUrl(updateUrl, "JExpress");
		String remoteUrlName = CustomUpdater.extendUrl(remoteJExpressDir, "created.txt");
		CustomUpdater.log("remoteJExpressDir: " + remoteJExpressDir);
		CustomUpdater.log("remoteUrlName: " + remoteUrlName);

		// Download the file
		got = getRemoteFileFromWeb(remoteUrlName, localUrlName);

		return got;
	}

	/**
	 * Get the remote date file from the network.
	 */
	private boolean getRemoteDateFileFromNetwork(File localUrlName) {
		boolean got = true;

		// Figure out the file name
		File remoteJExpressDir = new File(updateUrl, "JExpress");
		File remoteUrlName = new File(remoteJExpressDir, "created.txt");

		// Download the file
		try {
			FileSystem.copyFile(remoteUrlName, localUrlName);
		} catch (Exception e) {
			CustomUpdater.log(e.getMessage());
			got = false;
		}

		return got;
	}

	/**
	 * Get the number in the url file.
	 */
	private long readSeconds(File fileName) {
		long seconds = -1;
		try (FileReader fileReader = new FileReader(fileName);
				BufferedReader reader = new BufferedReader(fileReader)) {
			// Only the first line is parsed. A missing or empty file, surrounding spaces or
			// non-digits all throw, so the result stays -1.
			String secondsStr = reader.readLine();
			seconds = Long.parseLong(secondsStr);
		} catch (Exception e) {
			CustomUpdater.log(e.getMessage());
		}
		return seconds;
	}

	/**
	 * Report the update when conversion tracking is on.
	 */
	private void trackUpdate() {
		if (getPropertyList().getBooleanProperty("trackConversions", false)) {
			String programName = getPropertyList().getProperty("programName", "");
			new JExpressConvertAPI(programName, updateUrl, "update");
		}
	}

	/**
	 * Get the local manifest and the remote manifest.
	 * @return whether both manifests were obtained
	 */
	private boolean getManifests() {
		boolean got;

		// The remote fetch is tried only after the local step. As written, getLocalManifest always
		// reports true, so the outcome rests on the remote manifest.
		got = getLocalManifest();
		if (got) {
			got = getRemoteManifest();
		}

		// Configure filename properties
		if (got) {
			getPropertyList().setProperty("oldManifestFilename", updatedManifestFile.getPath());
			getPropertyList().setProperty("newManifestFilename", remoteManifestFile.getPath());
		} else {
			// FinalPanel reads filesUpdatedOk and shows the "unable to update" message when it is
			// false.
			getPropertyList().setBooleanProperty("filesUpdatedOk", false);
			CustomUpdater.log("Got manifests: " + got);
		}

		return got;
	}

	/**
	 * Get the old manifest.
	 */
	private boolean getLocalManifest() {
		boolean got = true;

		// The manifest path uses '/' and is converted to this platform's separator before it is
		// joined to local directories.
		String localManifestFilename = JarManifest.getManifestPathname().replace('/',
				File.separatorChar);
		File updateJExpressDir = new File(updateDir, "JExpress");
		updatedManifestFile = new File(updateJExpressDir, localManifestFilename);

		// A manifest already in updateDir is reused rather than copied again from programDir.
		if (!updatedManifestFile.exists()) {
			File updateJexInfDir = new File(updateJExpressDir, JarManifest.getManifestDirname());
			updateJexInfDir.mkdirs();
			try {
				File programJExpressDir = new File(programDir, "JExpress");
				File localManifestFile = new File(programJExpressDir, localManifestFilename);
				FileSystem.copyFile(localManifestFile, updatedManifestFile);
			} catch (Exception e) {
				// A failed copy is only logged; the read below then fails and falls back to an
				// empty JarManifest.
				CustomUpdater.log("Unable to copy the original manifest to " + updatedManifestFile);
			}
		} else {
			CustomUpdater.log("The temporary manifest file (" + updatedManifestFile + ") exists");
		}

		try (FileInputStream manifestInputStream = new FileInputStream(updatedManifestFile)) {
			updatedManifest = new JarManifest(manifestInputStream);
		} catch (Exception e) {
			updatedManifest = new JarManifest();
			CustomUpdater.log("The manifest file (" + updatedManifestFile + ") didn't exist.");
			CustomUpdater.logError(e);
		}

		CustomUpdater.log("got local manifest: " + got);
		return got;
	}

	/**
	 * Get the new manifest.
	 */
	private boolean getRemoteManifest() {
		boolean got = true;
		if (webUpdate) {
			got = getRemoteManifestFromWeb();
		} else {
			got = getRemoteManifestFromNetwork();
		}
		CustomUpdater.log("got remote manifest: " + got);
		return got;
	}

	/**
	 * Download the new manifest from the web.
	 */
	private boolean getRemoteManifestFromWeb() {
		boolean got = true;

		// Figure out the file name
		String remoteJExpressUrlDir = CustomUpdater.extendUrl(updateUrl, "JExpress");
		String remoteManifestUrlDir = CustomUpdater.extendUrl(remoteJExpressUrlDir, "JEX-INF");
		String remoteManifestUrlName = CustomUpdater.extendUrl(remoteManifestUrlDir, "JEX-MANIFEST.MF");
		CustomUpdater.log("remoteJExpressDir: " + remoteJExpressUrlDir);
		CustomUpdater.log("remoteManifestUrlDir: " + remoteManifestUrlDir);
		CustomUpdater.log("remoteManifestUrlName: " + remoteManifestUrlName);

		// Download the file
		updateProgressBarLabel(CustomUpdater.getLocalizedString("GettingUpdateList"));
		// new.mf goes in the same directory as the local copy, so updatedManifestFile must already
		// be set by getLocalManifest. getManifests keeps that order.
		String jexpressDir = updatedManifestFile.getParent();
		remoteManifestFile = new File(jexpressDir, "new.mf");
		got = getRemoteFileFromWeb(remoteManifestUrlName, remoteManifestFile);

		return got;
	}

	/**
	 * Download the new manifest from the network.
	 */
	private boolean getRemoteManifestFromNetwork() {
		boolean got = true;

		// Figure out the file name
		File remoteJExpressFile = new File(updateUrl, "JExpress");
		File remoteManifestDirFile = new File(remoteJExpressFile, "JEX-INF");
		File remoteManifestFileName = new File(remoteManifestDirFile, "JEX-MANIFEST.MF");

		// Download the file
		String jexpressDir = updatedManifestFile.getParent();
		remoteManifestFile = new File(jexpressDir, "new.mf");
		// Any new.mf from an earlier run is deleted before copying; the web path does not do this.
		remoteManifestFile.delete();

		try {
			FileSystem.copyFile(remoteManifestFileName, remoteManifestFile);
		} catch (Exception e) {
			String intro = CustomUpdater.getLocalizedString("BadNewManifest");
			String description = intro + " " + remoteManifestFileName.getPath();
			setLastError(description, e);
			got = false;
		}
		return got;
	}

	/**
	 * Download a single remote file.
	 */
	private boolean getRemoteFileFromWeb(String remoteUrlName, File localUrlName) {
		// This is the time limit for one download, taken from the user property list.
		int maxMinutes = CustomUpdater.getUserPropertyList().getIntProperty("maxMinsToDownloadFile");
		boolean got = true;

		// Download the file
		GetWebFile downloader = new GetWebFile(false);
		got = downloader.get(remoteUrlName, localUrlName, maxMinutes);
		if (!got) {
			String errorDescription = "";
			String errorInstructions = "";
			// The downloader's own status is the default message; only 404 and 401 replace it with
			// localized texts.
			errorDescription = downloader.getFinalStatus();

			switch (downloader.getResultCode()) {
			case HttpURLConnection.HTTP_NOT_FOUND:
				errorDescription = CustomUpdater.getLocalizedString("FileNotFound");
				errorInstructions = CustomUpdater.getLocalizedString("GetTechSupport");
				break;
			case HttpURLConnection.HTTP_UNAUTHORIZED:
				// A 401 also records webAuthorizationFailed in the property list, besides the
				// message.
				getPropertyList().setBooleanProperty("webAuthorizationFailed", true);
				errorDescription = CustomUpdater.getLocalizedString("NeedAuthorization");
				errorInstructions = CustomUpdater.getLocalizedString("AuthSuggestion");
				break;
			}

			// Tell the user and the log
			CustomUpdater.log(errorDescription);
			ErrorLog.getLog().write(errorDescription);
			// Instructions exist only for the two handled codes, so other failures write just the
			// description.
			if ((errorInstructions != null) && (errorInstructions.length() > 0)) {
				ErrorLog.getLog().write(errorInstructions);
			}
			setLastError(errorDescription);
		}

		return got;
	}

	/**
	 * Build the progress bar text: the host being connected to, without
	 * its protocol prefix, or a note that local files are used.
	 */
	private String getProgressBarText() {
		String progressBarText;
		String host, http = "http://", https = "https://";
		if (getPropertyList().getBooleanProperty("webUpdate", true)) {
			host = hostName;
			if (host.indexOf(http) >= 0) {
				host = host.substring(http.length());
			} else if (host.indexOf(https) >= 0) {
				host = host.substring(https.length());
			}
			progressBarText = CustomUpdater.getLocalizedString("ConnectingTo", host);
		} else {
			progressBarText = CustomUpdater.getLocalizedString("LookAtLocalFiles");
		}
		return progressBarText;
	}
}
