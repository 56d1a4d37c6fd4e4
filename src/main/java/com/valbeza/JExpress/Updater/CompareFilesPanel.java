/*
 * Decides which files an update must download and which local files it may delete, by comparing
 * two JAR-style manifests, one local (read from oldManifestFilename) and one new (read from
 * newManifestFilename). When the panel is entered, a CompareSwinger opens both manifests in its
 * background step. It then matches entries by Name and digests, adding changed or missing entries
 * to the shared update list and, when the user asked for it, adding local-only names to the shared
 * remove list. The counts are written to the property list as totalNewFiles and totalObsoleteFiles
 * for later panels. The panel then always moves forward, or returns to the last active panel on
 * error.
 */
package com.valbeza.JExpress.Updater;

import com.valbeza.io.JarManifest;
import com.valbeza.lang.TimeSharer;
import com.valbeza.ui.Swinger;
import com.valbeza.util.PropertyList;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class CompareFilesPanel extends StatusPanel implements UpdatePropertyNames {
	/**
	 * Both manifests stay null until CompareSwinger.workInBackground loads them, so the counting
	 * methods must only run after that step.
	 */
	private JarManifest updatedManifest = null;
	private JarManifest remoteManifest = null;
	/**
	 * These lists come from CustomUpdater, and this panel only appends to them; the entries stay
	 * behind for the download and removal steps.
	 */
	private List filesToUpdate = null;
	private List filesToRemove = null;
	private String progressLabel = "";
	
	public CompareFilesPanel(PropertyList props) {
		super(props);
		progressLabel = CustomUpdater.getLocalizedString("ComparingFiles");
		progressBarLabel.setText(progressLabel);
		CustomUpdater.log("  for CompareFilesPanel");
	}
	
	public String getName() { return "CompareFilesPanel"; }
	
	public void prepareToEnter() {
		super.prepareToEnter();
		updateProgressBarLabel(progressLabel);
		setIndeterminate(true);
	}
	
	public void enter() {
		CustomUpdater.log("CompareFilesPanel active");
		// Compare what files are currently here and
		// what files we should be updating.
		(new CompareSwinger()).execute();
	}
	
	/**
	 * Integer division groups files in whole blocks of 200, so 199 files gives 100, while 450
	 * files gives 100 + 2 * 60 = 220; local (non-web) updates always get 100.
	 */
	public int getEstimatedTime() {
		int time = 100;
		if (getPropertyList().getBooleanProperty("webUpdate", true)) {
			int totalFileCount = getPropertyList().getIntProperty("totalFileCount");
			time += (totalFileCount / 200) * 60;  // Estimate about 60 sec per 200 files.
		}
		return time;
	}

	/**
	 * Counts the files in the new manifest that are new or changed,
	 * adding each of them to the list of files to update.
	 *
	 * @return number of files to download.
	 */
	private int countNewFiles() {
		int newFiles = 0;
		// The hasNext guard means an empty new manifest returns 0 without setting fullUpdateOk.
		Iterator i = remoteManifest.getItems().iterator();		
		if (i.hasNext()) {
			int count = 0;
			int totalFiles = remoteManifest.getItems().size();
			if (totalFiles <= 0) {
				totalFiles = 1;
			}
		    while (i.hasNext()) {
				Properties props  = (Properties)i.next();
				// The entry is wrapped in a PropertyList, so that wrapper (not the raw Properties)
				// is what isNewFile adds to filesToUpdate.
				if (isNewFile(new PropertyList(props))) {
					newFiles++;
				}
				
				// Update the progress bar.
				count++;
				// Percent is computed in double and truncated, e.g. 3 of 8 entries gives 37.5,
				// shown as 37.
				int percent = (int)((double) count / totalFiles * 100.0);
				updateProgressBar(percent);
		    	CustomUpdater.log("percent: " + percent);
				TimeSharer.yield();
			}
		    // With nothing to download, fullUpdateOk is recorded as true so the download panel
		    // sees a clean state.
		    if (newFiles <= 0) {
		    	getPropertyList().setBooleanProperty("fullUpdateOk", true);
		    }
		}
		return newFiles;
	}
	
	/**
	 * Returns if the Properties represent a new file that isn't 
	 * already here.
     
	 * @param the Properties from the new manifest that represent an updated file
	 * @return boolean true if the Properties represent a new file that isn't already here.
	 */
	private boolean isNewFile(Properties props) {
		boolean isNew = false;
		// With no local manifest nothing counts as new, so the method returns false and adds
		// nothing.
		if (updatedManifest != null) {
			
			// MANIFEST.MF Properties: Name: xalan\XObjectConstructor.java SHA-Digest: 
			// wqOYOOFLNk5JmP0cYZcvTkUSc0w= MD5-Digest: ZoalbsRGZMBTHxFEiDLHkQ==
			
			boolean found = false;
			String name = props.getProperty("Name");
			String hash = props.getProperty("SHA-Digest");
			String md5 = props.getProperty("MD5-Digest");

			// Go through all the files we have to see if we already have this file.
			Iterator i = updatedManifest.getItems().iterator();
			CustomUpdater.log("looking up " + name + " with hash" + hash);
			// The scan stops at the first local entry with the same Name, so later duplicate names
			// in the local manifest are never looked at.
			while (i.hasNext() && !found) {
			    Properties oldProps = (Properties)i.next();
			    String oldName = oldProps.getProperty("Name");
			    String oldHash = oldProps.getProperty("SHA-Digest");
			    String oldMd5 = oldProps.getProperty("MD5-Digest");
			    if (name.equals(oldName)) {
			    	found = true;
			        // A matching name is still new if either the SHA or the MD5 digest differs;
			        // both must match for the file to be skipped.
			        isNew = !hash.equals(oldHash) || !md5.equals(oldMd5);
			    	if (isNew) {
			    		filesToUpdate.add(props);
			    	}
			    }
			    TimeSharer.yield();
			}
			// A name absent from the local manifest is a brand new file and is always queued for
			// download.
			if (!found) {
				isNew = true;
				// Add it to the list of files to update.
				filesToUpdate.add(props);
			}
		}
		return isNew;
	}
	
	/**
	 * Walks the local manifest and counts the entries that isFileObsolete adds to the remove list;
	 * unlike countNewFiles it does not move the progress bar.
	 */
	private int getObsoleteFileList() {
		int total = 0;
		Iterator i = updatedManifest.getItems().iterator();		
		if (i.hasNext()) {
			int count = 0;
			int totalFiles = updatedManifest.getItems().size();
			if (totalFiles <= 0) {
				totalFiles = 1;
			}
		    while (i.hasNext()) {
				Properties props  = (Properties)i.next();
				if (isFileObsolete(new PropertyList(props))) {
					total++;
				}
				TimeSharer.yield();
			}
		}
		return total;
	}
	
	private boolean isFileObsolete(Properties props) {
		boolean isObsolete = false;
		if (remoteManifest != null) {
			// MANIFEST.MF Properties: 
			// Name: com/MainFrame_appbar_info.gif 
			// SHA-Digest: hdeRVh01j4UDUTnmEHqfLcc8ps0= 
			// MD5-Digest: ULHd5rye+OMA2ghBp5efow==
			
			boolean found = false;
			String name = props.getProperty("Name");
	
			// Go through the files in the new manifest to see if this file is still there.
			Iterator i = remoteManifest.getItems().iterator();
			CustomUpdater.log("looking for " + name);
			while (i.hasNext() && !found) {
			    Properties properties = (Properties)i.next();
			    if (name.equals(properties.getProperty("Name"))) {
			    	found = true;
			    }
				TimeSharer.yield();
			}
			// Only a name missing from the new manifest counts as obsolete; digests are ignored
			// here.
			if (!found) {
				isObsolete = true;
				// Add it to the list of files to remove.
				filesToRemove.add(name.replace('/', File.separatorChar));
			}
		}
		return isObsolete;
	}

	private class CompareSwinger extends Swinger {
	    private boolean ok = true;
	    int totalNewFiles = 0;
	    int totalObsoleteFiles = 0;

	    public void swingBefore() {
	    	updateProgressBarLabel(progressLabel);
	    }
	    
		public void workInBackground() {
			try {
				// Open the old MANIFEST.MF.
				String oldFileName = getPropertyList().getProperty("oldManifestFilename", "");
				File oldManifestFile = new File(oldFileName);
				updatedManifest = new JarManifest(oldManifestFile);

				// Open the new MANIFEST.MF.
				String newFileName = getPropertyList().getProperty("newManifestFilename", "");
				File newManifestFile = new File(newFileName);
				remoteManifest = new JarManifest(newManifestFile);

				// Ready the lists of files to update.
				filesToUpdate = CustomUpdater.getFilesToUpdateList();
				filesToRemove = CustomUpdater.getFilesToRemoveList();

				// Compare the new manifest to the old manifest and compile
				// the list of files to be updated.
				if (remoteManifest.getItems().iterator().hasNext()) {
				    // Count the number of files to download.
					totalNewFiles = countNewFiles();
				}
				
				// Check to see if the user wants obsolete files deleted.
				if (CustomUpdater.getUserPropertyList().getBooleanProperty("deleteObsoleteFiles", false)) {
					// Files in the old manifest that are missing from the new
					// manifest get added to the list of files to remove.
					totalObsoleteFiles = getObsoleteFileList();
					getPropertyList().setProperty("totalObsoleteFiles", totalObsoleteFiles);
					CustomUpdater.log("totalObsoleteFiles: " + totalObsoleteFiles);
				}
			} catch (Exception e) {
				ok = false;
				setLastError(CustomUpdater.getLocalizedString("UnknownError"), e);
			}
	    	// totalNewFiles is published even after an exception; countNewFiles only assigns it on
	    	// return, so the value is 0 or the full count.
	    	getPropertyList().setProperty("totalNewFiles", totalNewFiles);
			CustomUpdater.log("totalNewFiles: " + totalNewFiles);
		}

	    public void swingAfter() {
	    	if (ok) {
	    		// Both branches advance; the empty case first deletes the manifest files and
	    		// update directory, and later panels see totalNewFiles 0.
	    		if ((totalNewFiles > 0) || (totalObsoleteFiles > 0)) {
				    // Some files need to be updated.
	    	        showNextPanel();
	    		} else {
				    // No files to update, so clean up and move on.
	    		    String status = CustomUpdater.getLocalizedString("NewFiles", String.valueOf(totalNewFiles));
	    		    updateProgressBarLabel(status);
    	    		CustomUpdater.cleanUpManifestFiles();
	        		CustomUpdater.removeUpdateDir();
    		    	CustomUpdater.log("nothing to update");
	        		showNextPanel();
	    		}
	    	} else {
	    		CustomUpdater.logError("Error in CompareFilesPanel");
	    		getPropertyList().setProperty("errorInPanel", "CompareFilesPanel");
	    		showLastActivePanel();
	    	}
		}
	}
}
