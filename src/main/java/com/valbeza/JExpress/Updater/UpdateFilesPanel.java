/*
 * Installs a downloaded update into the program directory, then rewrites launch menus whose
 * classpaths changed. enter reads updateDir, programDir, fullUpdateOk and totalNewFiles from the
 * shared property list and starts UpdateSwinger. swingBefore decides whether anything needs
 * copying. workInBackground copies the updater jar and the update tree, may delete obsolete files
 * and swap in a new manifest, cleans up, and finally rewrites the user classpath and each menu.
 * swingAfter records the result and moves to the next panel or back to the last active one; the
 * fields set in enter are shared by all of these steps.
 */
package com.valbeza.JExpress.Updater;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.FileSystem;
import com.valbeza.io.JarManifest;
import com.valbeza.runtime.Exec;
import com.valbeza.runtime.JRE;
import com.valbeza.runtime.MacOS;
import com.valbeza.runtime.OS;
import com.valbeza.runtime.UnixCommands;
import com.valbeza.ui.Swinger;
import com.valbeza.util.PropertyList;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.List;
import java.util.Vector;

/**
* The purpose of this panel is to copy the new
* local files into place.
*/
public class UpdateFilesPanel extends StatusPanel implements UpdatePropertyNames, JExpressConstants {

    private static final String UpdaterJarFilename = "JExpressUpdater.jar";
    private static final String NewUpdaterJarFilename = "New" + UpdaterJarFilename;
    private static final String Quote = "\"";
    private static final String Space = " ";
    /**
     * Looked up once when the class loads, and used two ways: as a whole token in parsed commands,
     * and as a substring of script lines.
     */
    private static final String ClasspathSwitch = JRE.getClasspathSwitch();

    /**
     * Cleared by any copy failure. When false, cleanup, obsolete-file removal and menu updates are
     * skipped; when a copy was attempted, the value is also written back to FullUpdateOk.
     */
    private boolean fullUpdateOk = true;

    /**
     * Read from TotalNewFiles; zero means nothing was downloaded, so the copy step is skipped.
     */
    private int totalNewFiles = 0;

    private String updateDir;
    private String programDir;
    /**
     * Jar paths from CustomUpdater.getNewJarFiles, set just before copying; getClasspathElement
     * removes each path it finds already on the classpath.
     */
    private List newJarFiles;
    private String progressLabel = "";
    
    public UpdateFilesPanel(PropertyList pList) {

        super(pList);

        // Kept in progressLabel so that swingBefore can show the same text again.
        progressLabel = CustomUpdater.getLocalizedString("CopyingFiles");
        progressBarLabel.setText(progressLabel);
        
        CustomUpdater.log("  for " + UpdateFilesPanelName);
    }

    public String getName() {
        return UpdateFilesPanelName;
    }

    public void prepareToEnter() {

        super.prepareToEnter();

        // set progress bar to determinate mode
        setIndeterminate(false);
    }

    public void enter() {
        CustomUpdater.log(UpdateFilesPanelName + " active");

        // get property preferences

        updateDir = getPropertyList().getProperty(UpdateDir, "");
        // Missing directory properties become empty strings, and FullUpdateOk defaults to true.
        programDir = getPropertyList().getProperty(ProgramDir, "");

        fullUpdateOk = getPropertyList().getBooleanProperty(FullUpdateOk, true);

        totalNewFiles = getPropertyList().getIntProperty(TotalNewFiles);

        // work in separate thread

        new UpdateSwinger().execute();
    }

    /**
     * Stages the updater jar from updateDir/JExpress as NewJExpressUpdater.jar in
     * programDir/JExpress and records NewUpdater. It runs before copyDirectory, so deleting the
     * source after a successful copy keeps that jar from also landing in programDir under its own
     * name. When no updater jar was downloaded, any staged jar in programDir/JExpress is deleted
     * and NewUpdater is set false. A copy failure clears fullUpdateOk but not the swinger's ok
     * flag, so the panel still advances.
     */
    private void copyUpdater() {

        File updateJarDir = new File(updateDir, "JExpress");
        File updaterJar = new File(updateJarDir, UpdaterJarFilename);

        File programJarDir = new File(programDir, "JExpress");
        File newUpdaterJar = new File(programJarDir, NewUpdaterJarFilename);

        if (updaterJar.exists()) {
            CustomUpdater.log("copying Updater.jar");
            try {
                FileSystem.copyFile(updaterJar, newUpdaterJar);
                getPropertyList().setBooleanProperty(NewUpdater, true);
                updaterJar.delete();
            } catch (Exception e) {
                fullUpdateOk = false;
                setLastError("DiskFull");
                CustomUpdater.logError(e);
            }
        }
        else {
            newUpdaterJar.delete();
            getPropertyList().setBooleanProperty(NewUpdater, false);
        }
    }
    
    /**
     * Runs only in the obsolete-file branch of workInBackground. If new.mf exists in the manifest
     * directory under programDir/JExpress, it replaces the manifest file. The old file is deleted
     * first because File.renameTo can fail on some platforms when the target exists.
     */
    private void copyManifest() {

    	File jexDir = new File(programDir, "JExpress");
        File manifestFile = new File(jexDir, JarManifest.getManifestPathname().replace('/', File.separatorChar));
    	File manifestDir = new File(jexDir, JarManifest.getManifestDirname());
    	File newManifest = new File(manifestDir, "new.mf");

    	// replace manifest with the new one
    	
    	if (newManifest.exists()) {

    		CustomUpdater.log("updating manifest");

    		// delete old manifest
    		manifestFile.delete();
    		
    		// rename file
    		newManifest.renameTo(manifestFile);
    	}
    }

    /**
     * 	Deletes obsolete local files.
     */
    private void deleteObsoleteFiles() {

		// Each name is resolved against programDir and checked with isInProgramDir first. A name
		// such as ../other/x, whose canonical path falls outside programDir, is only logged.
		// Missing files are logged rather than treated as errors.
		List<String> filesToRemove = CustomUpdater.getFilesToRemoveList();
		for (String fileName : filesToRemove) {
			File file = new File(programDir, fileName);
			if (!isInProgramDir(file)) {
				CustomUpdater.log("not in program dir, not deleted: " + file.getPath());
			}
			else if (file.exists()) {
				file.delete();
				CustomUpdater.log("deleted: " + file.getPath());
			}
			else {
				CustomUpdater.log("already deleted: " + file.getPath());
			}
		}
    }

    /**
     * Compares canonical paths, so .. segments and symbolic links are resolved first. The
     * separator is appended to the base so that, with programDir /opt/app, /opt/app2/x is rejected
     * while /opt/app/lib/x is accepted; programDir itself is rejected too. An IOException counts
     * as outside, so the file is kept.
     */
    private boolean isInProgramDir(File file) {

    	try {
    		String base = new File(programDir, ".").getCanonicalPath();
    		String path = file.getCanonicalPath();
    		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
    		return path.startsWith(prefix);
    	} catch (IOException e) {
    		CustomUpdater.logError(e);
    		return false;
    	}
    }

    /**
     * Rebuilds the classpath only when the normalized value from the JEX property list differs
     * from the user's stored value. When they match, neither the user property list nor any menu
     * is touched.
     */
    private void updateMenus() {

    	String initialClasspath = CustomUpdater.getUserPropertyList().getProperty(UserClasspath, "");
    	String newClasspath = getNewClasspath(initialClasspath);

        if (initialClasspath.equals(newClasspath)) {

            CustomUpdater.log("no new jar files");
        }
        else {

	    	updateProgressBarLabel(CustomUpdater.getLocalizedString("SettingUpMenus"));

        	CustomUpdater.log("initial classpath: " + initialClasspath);

        	// strip quotes if they surround entire string
        	if (newClasspath.startsWith(Quote) && newClasspath.endsWith(Quote)) {
        		// With ':' as separator, "a.jar:b b.jar" becomes a.jar:b b.jar; quotes for single
        		// elements are restored by getClasspathElement.
        		newClasspath = newClasspath.substring(1, newClasspath.lastIndexOf(Quote));
        	}

        	String updatedClasspath = "";
        	String classpathElement = "";
        	boolean isLastElement = false;
        	int i;
        	// Splits on File.pathSeparator and passes each piece through getClasspathElement,
        	// which returns null for missing files, so those are dropped. With ':' as separator,
        	// a.jar:gone.jar:c.jar with gone.jar missing yields a.jar:c.jar. Empty pieces from
        	// doubled separators fail the length check and are skipped as well.
        	while (!isLastElement) {
                i = newClasspath.indexOf(File.pathSeparator);
                if (i < 0) {
                    isLastElement = true;
                    classpathElement = getClasspathElement(newClasspath);
                }
                else {
                	classpathElement = getClasspathElement(newClasspath.substring(0, i));
                	newClasspath = newClasspath.substring(i + 1);
                }

                // add element
                if (classpathElement != null && classpathElement.length() > 0) {
                    if (updatedClasspath.length() > 0) {
                        // add separator between elements (if there were any elements)
                        updatedClasspath = updatedClasspath + File.pathSeparator;
                    }
                    updatedClasspath = updatedClasspath + classpathElement;
                }
            }

        	CustomUpdater.log("new classpath: " + updatedClasspath);
        	
        	// update userClasspath with new classpath

			CustomUpdater.getUserPropertyList().setProperty(UserClasspath, updatedClasspath);
    		saveUserPropertyList();
            CustomUpdater.log("updated userClasspath for the auto-updated menus");

            String javaMenus = CustomUpdater.getUserPropertyList().getProperty(JavaMenus, "");
            if (javaMenus.length() > 0) {
            	CustomUpdater.log("updating menus with " + javaMenus.length() + " new classpath");
            	List<String> menusToUpdate = new Vector<>();

            	// JavaMenus is a comma-separated list of menu file names relative to programDir.
            	// For m1,m2 the loop adds m1 and the line after it adds m2. A trailing comma, as
            	// in m1, leaves an empty last name that is still added.
            	i = javaMenus.indexOf(",");
            	while (i != -1) {
            		menusToUpdate.add(javaMenus.substring(0, i));
            		if (i + 1 < javaMenus.length()) {
            			javaMenus = javaMenus.substring(i + 1);
            			i = javaMenus.indexOf(",");
            		}
            		else {
            			javaMenus = "";
            			i = -1;
            		}
            	}
            	menusToUpdate.add(javaMenus);

            	for (String menuFilename : menusToUpdate) {
                	CustomUpdater.log("updating menu: " + menuFilename);
            		updateMenu(menuFilename, updatedClasspath);
            	}
            }
        }
    }

    /**
     * Takes UserClasspath from the JEX list, falling back to the user's value. Both ':' and ';'
     * become the platform path separator, and both slash kinds become the platform file separator.
     * '|' is mapped to ':' last, so it is the only way to keep a colon: on Windows,
     * C|/lib/a.jar:b.jar becomes C:\lib\a.jar;b.jar.
     */
    private String getNewClasspath(String initialClasspath) {

    	String classpath = CustomUpdater.getJexPropertyList().getProperty(UserClasspath, initialClasspath);

	    classpath = classpath.replace(':', File.pathSeparatorChar);
	    classpath = classpath.replace(';', File.pathSeparatorChar);
	    classpath = classpath.replace('\\', File.separatorChar);
	    classpath = classpath.replace('/', File.separatorChar);
	    classpath = classpath.replace('|', ':');

    	return classpath;
    }

    /**
     * Returns the path without its quotes, quoted again if it holds a space, or null if no such
     * file exists either as given or under programDir. Also removes the path from newJarFiles,
     * which is only set once updateReady is true, the same condition that guards updateMenus.
     */
    private String getClasspathElement(String path) {

    	String entry = null;
    	path = Exec.unquote(path);

        if (newJarFiles.contains(path)) {
        	newJarFiles.remove(path);
        	CustomUpdater.log(path + " already exists in classpath");
        }

        File jar = new File(path);

        // A relative path is tried against the working directory first and then programDir, but
        // the returned entry keeps the path as given.
        if (!jar.exists()) {
        	jar = new File(programDir, path);
        }

        if (jar.exists()) {
	    	entry = path;
	    	// For example, lib/my app.jar is returned as "lib/my app.jar", so it stays one token
	    	// when a command is split into arguments.
	    	if (entry.indexOf(Space) != -1) {
	    		entry = Quote + entry + Quote;
	    	}
            CustomUpdater.log("   classpath element: " + entry);
        }
        else {
        	CustomUpdater.log(jar.getPath() + " no longer exists; removing from classpath");
        }

        return entry;
    }

    /**
     * Returns false when the user properties file cannot be opened or written; try-with-resources
     * closes the stream either way.
     */
    protected boolean saveUserPropertyList() {

        boolean ok = true;
        try (FileOutputStream out = new FileOutputStream(CustomUpdater.getUserPropertiesFilename())) {
            CustomUpdater.getUserPropertyList().save(out, "JExpress Update Properties");
        } catch (Exception e) {
            ok = false;
            CustomUpdater.logError("Unable to save options to " + CustomUpdater.getUserPropertiesFilename());
            CustomUpdater.log(e);
        }

        return ok;
    }

    /**
     * Any platform that is neither Windows nor Mac is handled as Unix, where a menu is a text
     * script holding the classpath on a line.
     */
    private void updateMenu(String menuFilename, String classpath) {

    	if (OS.isWindows()) {
    		updateWindowsMenu(menuFilename, classpath);
    	}
    	else if (OS.isMac()) {
    		updateMacMenu(menuFilename, classpath);
    	}
    	else {
    		updateUnixMenu(menuFilename, classpath);
    	}
    }

    /**
     * On Windows a menu is a properties file under programDir whose args property holds the launch
     * command; only the classpath inside it is replaced. Any exception is logged, and the rest of
     * the update carries on.
     */
    private void updateWindowsMenu(String menuFilename, String classpath) {

        FileInputStream in;
        FileOutputStream out;

        try {
	    	File menuFile = new File(programDir, menuFilename);

	        // read properties from file
	        in = new FileInputStream(menuFile);
	        if (in != null) {

	        	PropertyList pList = new PropertyList();
	        	try {
	        		pList.load(in);
	        	} finally {
	        		in.close();
	        	}

	        	String oldCommand = pList.getProperty("args", "");
	        	String newCommand = updateClasspath(oldCommand, classpath);
	        	pList.setProperty("args", newCommand);

	            // write properties file
	        	out = new FileOutputStream(menuFile);
	        	try {
	        		pList.save(out, "Menu for " + menuFilename);
	        	} finally {
	        		out.close();
	        	}
	        }
	        else
	            CustomUpdater.log("unable to load menu properties from " + menuFilename);
        } catch (Exception e) {
            CustomUpdater.log("unable to update menu " + menuFilename);
            CustomUpdater.logError(e);
        }
    }

    private void updateMacMenu(String menuName, String classpath) {

    	// A name ending in .command is a script handled like a Unix menu; any other name is an app
    	// bundle whose Contents/Info.plist is rewritten.
    	if (menuName.endsWith(".command")) {
    		// updateUnixMenu resolves the name against programDir itself
    		updateUnixMenu(menuName, classpath);
    	}
    	else {
    		File app = new File(programDir, menuName);
    		File contentsDir = new File(app, "Contents");
    		File plistFile = new File(contentsDir, "Info.plist");
    		File backup = new File(contentsDir, plistFile.getName() + ".bak");

    		try {
    			// The plist is copied aside and read back from the copy while the original is
    			// overwritten line by line. The backup is deleted only after a full pass, so it
    			// remains if an exception stops the rewrite.
    			FileSystem.copyFile(plistFile, backup);
    			FileInputStream in = new FileInputStream(backup);
    			FileOutputStream out = new FileOutputStream(plistFile);
    			PrintWriter p = new PrintWriter(out);
    			BufferedReader b = new BufferedReader(new InputStreamReader(in));
    			String line = getLine(b);
    			while (line != null) {
    				if (line.indexOf("<key>ClassPath</key>") != -1) {
    					// The key line is echoed first. replaceMacClasspath then consumes the old
    					// entries and returns the line that ended them, and the next println
    					// writes that line.
    					p.println(line);
    					// update classpath
    	    			line = replaceMacClasspath(b, p, classpath);
    				}
    				p.println(line);
    				line = getLine(b);
    			}
    			p.close();
    			out.close();
    			b.close();
    			in.close();
    			backup.delete();
    		} catch (Exception e) {
    			CustomUpdater.log("unable to update menu " + plistFile.getPath());
    			CustomUpdater.log(e);
    		}
    	}
    }

    private void updateUnixMenu(String menuFilename, String classpath) {

    	File menuFile = new File(programDir, menuFilename);
		File backup = new File(programDir, menuFilename + ".bak");

		try {
			// Uses the same backup-and-rewrite scheme as the Mac plist; only lines containing the
			// classpath switch go through updateClasspath.
			FileSystem.copyFile(menuFile, backup);
			FileInputStream in = new FileInputStream(backup);
			FileOutputStream out = new FileOutputStream(menuFile);
			PrintWriter p = new PrintWriter(out);
			BufferedReader b = new BufferedReader(new InputStreamReader(in));
			String line = getLine(b);
			while (line != null) {
				if (line.indexOf(ClasspathSwitch) != -1) {
					line = updateClasspath(line, classpath);
				}
				p.println(line);
				line = getLine(b);
			}
			p.close();
			out.close();
			b.close();
			in.close();
			// make the menu executable
			UnixCommands.chmod("0754", menuFile.getPath());
			backup.delete();
		} catch (Exception e) {
			CustomUpdater.log("unable to update menu " + menuFilename);
			CustomUpdater.log(e);
		}
    }

    /**
     * Returns the command unchanged unless it holds the classpath switch followed by an argument.
     * The token after the switch is the old classpath, and the one after that is the main class; a
     * menu whose main class is the updater's own keeps its classpath. Otherwise the text is cut at
     * the old classpath, and the new classpath, a space and the remaining text are appended.
     * Example: java <switch> a.jar Main x with new classpath a.jar:b.jar becomes java <switch>
     * a.jar:b.jar Main x.
     */
    private String updateClasspath(String command, String classpath) {

    	String newCommand = command;

		if (newCommand.indexOf(ClasspathSwitch) != -1) {

			// get old classpath from command

			String otherArgs = "";
			String oldClasspath = "";
			String mainClass = "";
	        try {
	            String[] commandArray = Exec.getCommandAsStringArray(newCommand);
	            if (commandArray != null && commandArray.length > 0) {
	                boolean found = false;
	                int i = 0;
	                while (i < commandArray.length && !found) {
	                    if (commandArray[i].equals(ClasspathSwitch))
	                        found = true;
	                    i++;
	                }
	                // A switch that is the last token has no classpath after it, so oldClasspath
	                // stays empty and the command is only logged.
	                if (found && i < commandArray.length) {
	                    oldClasspath = commandArray[i++];
	                    if (i < commandArray.length) {
	                    	mainClass = commandArray[i];
	                        CustomUpdater.log("main class " + mainClass);
	                    }
	                }
	            }
	        } catch (Exception e) {
	            CustomUpdater.logError(e);
	        }

	        if (oldClasspath.length() > 0) {
	        	CustomUpdater.log("old classpath " + oldClasspath);

	        	if (mainClass.length() > 0 && mainClass.equals("com.valbeza.JExpress.Updater.JExpressUpdater")) {
	        		CustomUpdater.log("JExpress Updater menu -- classpath not modified");
	        	}
	        	else {

		        	// add other args if exists for new command
		        	int n = newCommand.indexOf(ClasspathSwitch);
		    		if (n != -1) {
		    			// The search starts at the switch, so an identical substring earlier in
		    			// the command is not the one replaced.
		    			int m = newCommand.substring(n).indexOf(oldClasspath);
		    			if (m != -1) {
		    				n += m;
		    				int o = n + oldClasspath.length();
		    				// if characters after old classpath -- get other args
		    				if (o < newCommand.length()) {
			    				otherArgs = newCommand.substring(o).trim();
			    				CustomUpdater.log("other arguments " + otherArgs);
		    				}

				    		String newCommandWithClasspath = "";
				    		CustomUpdater.log("new classpath " + classpath);
			    			newCommand = newCommand.substring(0, n);
			    			CustomUpdater.log("newCommand without classpath " + newCommand);
			    			if (!newCommand.endsWith(Space)) {
			    				newCommand = newCommand + Space;
			    			}
			    			newCommandWithClasspath = newCommand + classpath;
			    			CustomUpdater.log("newCommand with classpath " + newCommandWithClasspath);
			    			if (!newCommandWithClasspath.endsWith(Space)) {
			    				newCommandWithClasspath = newCommandWithClasspath + Space;
			    			}
			    			if (otherArgs.length() > 0) {
			            		// add 'other' arguments
			    				newCommand = newCommandWithClasspath + otherArgs;
			    			}
			    			else {
			    				newCommand = newCommandWithClasspath;
			    			}
			    			CustomUpdater.log("newCommand in full " + newCommand);
		    			}
		    		}
	        	}
	        }
	        else {
	        	CustomUpdater.log("no classpath found in command for menu: " + command);
	        }
		}

		return newCommand;
    }

    /**
     * Reads the lines after the ClassPath key and echoes only the <array> opener, so the old
     * classpath entries are dropped. Reading stops at the first line with a key tag, </array> or
     * </dict>, or at end of input. Only when an <array> was seen and the stop line is </array>
     * does MacOS.insertClasspath write the new entries. The stop line is returned for the caller
     * to print, which keeps the closing tag.
     */
    private String replaceMacClasspath(BufferedReader b, PrintWriter p, String classpath) {

    	String line = null;
    	boolean done = false;
    	boolean inArray = false;

    	while (!done) {
    		try {
    			line = b.readLine();
    			if (line == null || line.indexOf("<key>") >= 0 ||
    					line.indexOf("</key>") >= 0 ||
    					line.indexOf("</array>") >= 0 ||
    					line.indexOf("</dict>") >= 0) {
    				done = true;
    			}
    			else if (line.indexOf("<array>") >= 0) {
    				inArray = true;
    				p.println(line);
    			}
    		} catch (Exception e) {
    			done = true;
    			line = null;
    			CustomUpdater.log("Unable to readLine of info.plist");
    			CustomUpdater.logError(e);
    		}
    	}

    	// we should be at the end of the classpath's array
    	if (inArray && line.indexOf("</array>") >= 0) {
    		MacOS.insertClasspath(classpath, b, p);
    	}
    	else {
    		CustomUpdater.log("unable to update the classpath: " + line);
    	}

    	return line;
    }

    /**
     * A reader that is not ready is treated as end of input, the same as readLine returning null.
     */
    private String getLine(BufferedReader b) throws IOException {

    	String line;

    	if (b.ready()) {
    		line = b.readLine();
    	}
    	else {
    		line = null;
    	}

    	return line;
    }

    ////////////////////////////////////////////////////////////////////
    //
    //                    UpdateSwinger
    //
    ////////////////////////////////////////////////////////////////////


    private class UpdateSwinger extends Swinger {

        /**
         * Becomes false only when copyDirectory fails, and it alone decides between the next panel
         * and the last active one.
         */
        private boolean ok = true;
        /**
         * Set in swingBefore when the incoming state allows copying. It guards the copy, the menu
         * update and the write-back of FullUpdateOk.
         */
        private boolean updateReady = false;

        public void swingBefore() {

            // When fullUpdateOk is already false or nothing was downloaded, the copy is skipped,
            // but workInBackground still cleans up while fullUpdateOk holds.
            if (fullUpdateOk && totalNewFiles > 0) {
                updateReady = true;
                updateProgressBarLabel(progressLabel);
            }
            else {
                ok = true;
                CustomUpdater.log("no files to update");
            }
        }

        public void workInBackground() {

            if (updateReady) {

                newJarFiles = CustomUpdater.getNewJarFiles();

                copyUpdater();

                try {
                    CustomUpdater.log("copying files to " + programDir);

                    FileSystem.copyDirectory(updateDir, programDir);

                    CustomUpdater.log("files copied");
                } catch (Exception e) {
                    ok = false;
                    fullUpdateOk = false;
                    setLastError("DiskFull");
                    CustomUpdater.logError(e);
                }
            }

            // Runs even when nothing was copied, so a run with zero new files still removes
            // obsolete files if asked and clears the update directory. copyManifest sits inside
            // the obsolete-file branch, so new.mf is swapped in only when files are removed.
            if (fullUpdateOk) {
                // if the user wants, we'll remove obsolete files
                if (CustomUpdater.getUserPropertyList().getBooleanProperty(DeleteObsoleteFiles, false) &&
                		CustomUpdater.getFilesToRemoveList().size() > 0) {
                    deleteObsoleteFiles();
                    copyManifest();
                }
                // we're finishing up -- delete extra files we don't want to keep
                CustomUpdater.cleanUpManifestFiles();
                CustomUpdater.removeUpdateDir();
                if (updateReady) {
                    // Menus are updated last, after the files are in place, because
                    // getClasspathElement drops any jar that does not exist yet.
                    updateMenus();
                }
            }

            CustomUpdater.log("fullUpdateOk: " + fullUpdateOk);
        }

        public void swingAfter() {

            if (updateReady) {
                // Written only when a copy was attempted, so a skipped run leaves the incoming
                // FullUpdateOk unchanged.
                getPropertyList().setBooleanProperty(FullUpdateOk, fullUpdateOk);
            }
            if (ok) {
                showNextPanel();
            }
            else {
                CustomUpdater.logError("Error in " + UpdateFilesPanelName);
                getPropertyList().setProperty(ErrorInPanel, UpdateFilesPanelName);
                showLastActivePanel();
            }
        }
    }


}
