/*
 * Downloads or copies every entry queued in the shared update list into updateDir, after
 * CompareFilesPanel has filled that list. On entry a DownloadSwinger reads the settings from the
 * property list and skips straight on if nothing is queued. Otherwise it loads the local manifest
 * and fetches the files one by one, over HTTP or from a network path. After each success it
 * rewrites the in-memory manifest section, and it unpacks .jex.gz jars when packing is enabled.
 * Finally the manifest is written back to disk, and filesUpdatedOk and fullUpdateOk are published
 * for later panels. The first failed file stops the loop.
 */
package com.valbeza.JExpress.Updater;

import com.valbeza.io.ErrorLog;
import com.valbeza.io.FileSystem;
import com.valbeza.io.JarManifest;
import com.valbeza.io.UnpackJarFile;
import com.valbeza.lang.TimeSharer;
import com.valbeza.ui.Swinger;
import com.valbeza.ui.TextDisplayable;
import com.valbeza.util.PropertyList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class DownloadFilesPanel extends StatusPanel implements UpdatePropertyNames, TextDisplayable {
    /**
     * The field is static, so the running byte total is shared by every instance and is never
     * reset in this code.
     */
    private static long bytesWritten = 0;
    
    /**
     * Counts files handled so far; it drives both the "n of total" text and the percentage, and
     * only advances when showOverallProgress is on.
     */
    private int count = 0;
    private String updateDir;
    private String updateUrl;
    private boolean webUpdate = true;
    private int totalNewFiles = 0;

    /**
     * Becomes false on any download, copy or unpack failure. No code in this file sets it back to
     * true, so one failure marks the whole run.
     */
    private boolean filesUpdatedOk = true;
    /**
     * Holds the result of the latest downloadFile call; getFiles stops looping once it turns
     * false.
     */
    private boolean fullUpdateOk = true;

    private boolean showOverallProgress = true;
    private boolean showFileProgress = false;
    private List filesToUpdate = null;
    private List newJarFiles = null;
    
    private JarManifest updatedManifest = null;

    public DownloadFilesPanel(PropertyList props) {
    	super(props);
    	// See if the caller wants to display the OverallProgress bar.
    	if (getPropertyList().getBooleanProperty("showOverallProgress", true)) {
            progressBarLabel.setText(CustomUpdater.getLocalizedString("PreparingToUpdate"));
    	}
    	CustomUpdater.log("  for DownloadFilesPanel");
    }

    public String getName() { return "DownloadFilesPanel"; }

    public void prepareToEnter() {
    	super.prepareToEnter();

    	// The progress bar shows how many files have been downloaded.
        setIndeterminate(false);
    }

    public void enter() {
    	(new DownloadSwinger()).execute();
    }
    
    /**
     * The long is divided first, then rounded; e.g. 70 MB gives 73400320 / 31457280 = 2, so 3
     * shares, and anything under 30 MB gives 1 share.
     */
    public int getPanelProgressShares() {
    	// The number of "shares" is how many segments in the progress bar
    	// that this particular panel is to consume.
    	// We'll just give 1 share for every 30Mb of files.
        int shares = 1 + Math.round(getPropertyList().getLongProperty("uncompressedTotalSize") / (30 * 1024 * 1024));
    	return shares;
    }
    
    /**
     * Shows text on the progress bar label.
     */
    public void displayText(String text) {
    	// This method gets called from another thread when it has a file to display.
    	// Put the text on the progress bar label.
    	updateProgressBarLabel(text);
    }
    
    public void displayProgress(int byteCount) {
    	// Add to the count of bytes downloaded.
    	bytesWritten += byteCount;
    	CustomUpdater.log("bytes: " + bytesWritten);
    }

    /**
     * The loop condition means the first failed file ends the run and the rest are never tried.
     * With no list, the value read in swingBefore is returned unchanged.
     */
    private boolean getFiles() {
        if (filesToUpdate != null) {
			Iterator i = filesToUpdate.iterator();
			fullUpdateOk = true;
			while (fullUpdateOk && i.hasNext()) {
			    Properties props = (Properties)i.next();
			    fullUpdateOk = downloadFile(updateUrl, props, totalNewFiles);
				TimeSharer.yield();
			}
	    }
		return fullUpdateOk;
    }

    /**
     * getFiles only calls this while fullUpdateOk is true, so the result is in effect
     * filesUpdatedOk; that value also turns false after an earlier failure.
     */
    private boolean downloadFile(String updateUrl, Properties props, int totalNewFiles) {
        try {
    		// Get the file name for local file in local format and name and url format.
    		String name = props.getProperty("Name");
    		// Names may use either separator; localName is for the disk and urlName for the URL,
    		// e.g. lib\a.jar becomes lib/a.jar in the URL.
    		String localName = name.replace('/', File.separatorChar);
    		String urlName = name.replace('\\', '/');

			if (showOverallProgress) {
				// Update the progress bar.
				count++;
	    		displayProgress(CustomUpdater.getLocalizedString("Updating")
				    			+ " " + String.valueOf(count)
				    			+ " " + CustomUpdater.getLocalizedString("Of")
				    			+ " " + totalNewFiles
				    			+ " " + CustomUpdater.getLocalizedString("Files"));
			    try {
					// E.g. file 3 of 8 gives 37 percent; if totalNewFiles is zero the division
					// throws and the bar is bumped instead.
					updateProgressBar(count * 100 / totalNewFiles);
			    } catch (Exception ignored) {
					incrementProgressBar(count);
			    }
			}
			
		    // If necessary, make the local path elements.
		    // Note: we use the local format filename and not the url filename, not that this matters.
		    File localFile = new File(updateDir, localName);
		    // The check rejects names that resolve outside updateDir, e.g. ../x under /u resolves
		    // to /x. It returns false without changing filesUpdatedOk, yet getFiles still stops
		    // because fullUpdateOk becomes false.
		    if (!isWithinDir(new File(updateDir, "."), localFile)) {
		    	setLastError(CustomUpdater.getLocalizedString("UnableToUpdate", localName));
		    	return false;
		    }
		    String parent = localFile.getParent();
		    if (parent != null) {
			    File d = new File(parent);
			    d.mkdirs();
		    }
		    
		    // Now we know where to put the new file and what path it is to be.
		    // Get the file.
		    boolean ok = false;
		    if (webUpdate) {
				URL remoteUrl = new URL(CustomUpdater.extendUrl(updateUrl, urlName));
				ok = downloadWebFile(remoteUrl, localFile, localName);
		    } else {
				ok = downloadNetworkFile(localFile, localName);
		    }
		    // The manifest only records files that were actually fetched, so after a partial run
		    // the next comparison still sees the missing ones as new.
		    if (ok) {
			    // Keep track of what we've done by
		    	// updating the updated manifest file.
			    updateUpdatedManifest(props);
	
			    // Unpack any jar files which are only present in gzipped format.
				String filename = localFile.getPath();
				String lowerCaseFilename = filename.toLowerCase();
				// A .jar is added to newJarFiles, while a .jex.gz may first need unpacking.
				if (lowerCaseFilename.endsWith(".jar") || lowerCaseFilename.endsWith(".jex.gz")) {
				    if (!updateJarFile(localName, filename)) {
				    	filesUpdatedOk = false;
				    	setLastError(CustomUpdater.getLocalizedString("UnableToUpdate", localName));
				    }
				}
		    }
        } catch (Exception e) {
        	// This is an error that we should tell the user about
        	// and we shouldn't continue.
    	    filesUpdatedOk = false;
    	    setLastError(CustomUpdater.getLocalizedString("UnknownError"), e);
        }
        return fullUpdateOk && filesUpdatedOk;
    }

    /**
     * Both paths are made canonical, which resolves .. and links. The trailing separator stops a
     * sibling like /u2/x from matching dir /u.
     */
    private boolean isWithinDir(File dir, File file) throws IOException {
    	String dirPath = dir.getCanonicalPath();
    	if (!dirPath.endsWith(File.separator)) {
    		dirPath += File.separator;
    	}
    	return file.getCanonicalPath().startsWith(dirPath);
    }

    /**
     * Unpacking only happens when packJarFile is true, e.g. lib/a.jar.jex.gz becomes lib/a.jar and
     * is listed. If unpacking fails, or packing is off, a .jex.gz name is never listed, because it
     * does not end in .jar.
     */
    private boolean updateJarFile(String localName, String filename) {
    	boolean ok = true;
		String lowerCaseFilename = filename.toLowerCase();

    	CustomUpdater.log("unpacking " + filename);
		
		// If we've selected to download jar files in compressed format,
		if (getPropertyList().getBooleanProperty("packJarFile", false)) {
		    // Uncompress the jar file as appropriate based on the filename suffix.
		    if (lowerCaseFilename.endsWith(".jex.gz")) {
			    // Unpack the .jex.gz file, i.e. /Jiffer/jiffer.jar.jex.gz becomes jiffer.jar.
				UnpackJarFile p = new UnpackJarFile();
			    ok = p.unpack(filename);
				CustomUpdater.log("unpacked jar file ok: " + ok);
				if (ok) {
					// Remove the .jex.gz suffix from the filenames.
				    lowerCaseFilename = filename.substring(0, lowerCaseFilename.indexOf(".jex.gz")).toLowerCase();
				    localName = localName.substring(0, localName.toLowerCase().indexOf(".jex.gz"));
					CustomUpdater.log("unpacked jar: " + localName);
				}
			}
		}
				
	    // Put the jar filename in whatever format it happens to be uncompressed
		// or compressed in a list that everyone else can find.
		if (lowerCaseFilename.endsWith(".jar")) {
	    	newJarFiles.add(localName);
			CustomUpdater.log("added jar to list: " + localName);
		}
		return ok;
    }

    private boolean downloadWebFile(URL remoteUrl, File localFile, String localName) {
        try {
	        int timeoutInMinutes = CustomUpdater.getUserPropertyList().getIntProperty("maxMinsToDownloadFile");
    		GetWebFile getter = new GetWebFile(showFileProgress, this);
	        // Success needs both a true return from get and a finished file. The timeout comes
	        // from the user's property list, not this panel's.
	        filesUpdatedOk = getter.get(remoteUrl.toString(), localFile, timeoutInMinutes) && getter.fileFinished();
	        if (filesUpdatedOk) {
	        	if (showFileProgress) {
		        	// Put the per-file status in the progress text.
		        	String finalStatus = getter.getFinalStatus();
					CustomUpdater.log("final status: " + finalStatus);
		        	if ((finalStatus != null) && (finalStatus.trim().length() > 0)) {
			            updateProgressBarLabel(finalStatus);
		        	}
	        	}
	        } else {
	        	String hint = "";
	        	String message = getter.getFinalStatus();
	        	// A 401 also records webAuthorizationFailed so later steps can react; a 404 swaps
	        	// in a not-found message. Other codes keep the getter's own status text.
	        	if (getter.getResultCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
	        		getPropertyList().setBooleanProperty("webAuthorizationFailed", true);
	        		message = CustomUpdater.getLocalizedString("NeedAuthorization");
	        		hint = CustomUpdater.getLocalizedString("AuthSuggestion");
	        	} else if (getter.getResultCode() == HttpURLConnection.HTTP_NOT_FOUND) {
	        		message = CustomUpdater.getLocalizedString("FileNotFound");
	        		hint = CustomUpdater.getLocalizedString("GetTechSupport");
	        	}
	            setLastError(message);
	            if ((hint != null) && (hint.length() > 0)) {
	    		    ErrorLog.getLog().write(hint);
	            }
	        }
	    } catch (Exception e) {
    	    // This is an error that we should tell the user about
    	    // and we shouldn't continue.
    	    filesUpdatedOk = false;
    	    setLastError(CustomUpdater.getLocalizedString("UnknownError"), e);
        }
	    return filesUpdatedOk;
    }
    
    private boolean downloadNetworkFile(File localFile, String localName) {
    	try {
    	    // For non-web updates, updateUrl is used as a directory path and the file is copied
    	    // from the same relative local name.
    	    File fromFile = new File(updateUrl, localName);
	    	FileSystem.copyFile(fromFile, localFile);
		    CustomUpdater.log("copied " + localFile.getPath());
    	} catch (Exception e) {
    	    filesUpdatedOk = false;
    	    setLastError(CustomUpdater.getLocalizedString("UnableToUpdate", localName), e);
    	}
    	return filesUpdatedOk;
    }

    /**
     * Updates the updatedManifest with the new file.
     * 
     * @param the props for the new file
     */
    private void updateUpdatedManifest(Properties props) {
    	// Rebuild the manifest w/ the new Properties.

		String name = props.getProperty("Name");
    	JarManifest am = new JarManifest();
		boolean found = false;
	    Iterator i = updatedManifest.getItems().iterator();
	    while (i.hasNext()) {
	    	Properties properties = (Properties)i.next();
		    if (name.equals(properties.getProperty("Name"))) {
		    	am.addSection(props);
		    	found = true;
		    } else {
		    	am.addSection(properties);
		    }
		    TimeSharer.yield();
	    }
	    if (!found) {
	    	am.addSection(props);
	    }
	    // Update the updated manifest with latest.
	    updatedManifest = am;
    }

    /**
     * swingBefore loads settings and may end the panel early, workInBackground downloads, and
     * swingAfter picks the next panel.
     */
    private class DownloadSwinger extends Swinger {
	    boolean filesReady = true;

		public void swingBefore() {
			CustomUpdater.log("DownloadFilesPanel active ");
		    updateUrl = getPropertyList().getProperty("updateUrl", "");
		    updateDir = getPropertyList().getProperty("updateDir", "");
		    webUpdate = getPropertyList().getBooleanProperty("webUpdate", true);
		    showOverallProgress = getPropertyList().getBooleanProperty("showOverallProgress", true);
			CustomUpdater.log("show overall progress: " + showOverallProgress);
		    showFileProgress = getPropertyList().getBooleanProperty("showFileProgress", false);
			CustomUpdater.log("show file progress: " + showFileProgress);
		    totalNewFiles = getPropertyList().getIntProperty("totalNewFiles");
		    filesUpdatedOk = getPropertyList().getBooleanProperty("filesUpdatedOk", true);
		    fullUpdateOk = getPropertyList().getBooleanProperty("fullUpdateOk", true);
		    filesToUpdate = CustomUpdater.getFilesToUpdateList();
		    newJarFiles = CustomUpdater.getNewJarFiles();

		    // Before we start the download,
			// see if everything is ok.
			if ((totalNewFiles > 0) && filesUpdatedOk && fullUpdateOk) {
				CustomUpdater.log("downloading " + totalNewFiles + " files");
				if (showOverallProgress) {
					updateProgressBarLabel(CustomUpdater.getLocalizedString("PreparingToUpdate", String.valueOf(totalNewFiles)));
				}
			} else {
				filesReady = false;
				showNextPanel();
			}
		}
	
		public void workInBackground() {
			if (filesReady) {
				try { 
				    // Open the old MANIFEST.MF.
				    String oldFileName = getPropertyList().getProperty("oldManifestFilename", "");
				    File oldManifestFile = new File(oldFileName);
					updatedManifest = new JarManifest(oldManifestFile);
				    
				    // Download all the files.
				    filesUpdatedOk = getFiles();
				    
				    // Write the updated manifest to disk.
				    try (FileOutputStream fos = new FileOutputStream(oldManifestFile)) {
					    updatedManifest.write(fos);
				    } catch (Exception e) {
				    	filesUpdatedOk = false;
				    	setLastError(CustomUpdater.getLocalizedString("BadLocalManifest") + " " + oldManifestFile.getPath(), e);
				    }
				} catch (Exception e) {
				    filesUpdatedOk = false;
				    setLastError(CustomUpdater.getLocalizedString("UnknownError"), e);
				}
			}
            // The flags are published in every case, including when filesReady was false, when
            // they are just the values read in swingBefore.
            getPropertyList().setBooleanProperty("filesUpdatedOk", filesUpdatedOk);
            getPropertyList().setBooleanProperty("fullUpdateOk", fullUpdateOk);
		}
	
	    public void swingAfter() {
			if (!filesReady) {
				// swingBefore has already moved on.
				return;
			}
			if (filesUpdatedOk) {
				// The update is finished, so just proceed
                // to the next panel.
	    		showNextPanel();
	    	} else {
	    		CustomUpdater.logError("Error in DownloadFilesPanel");
	    		getPropertyList().setProperty("errorInPanel", "DownloadFilesPanel");
	    		showLastActivePanel();
	    	}
		}
    }
}
