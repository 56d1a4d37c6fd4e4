/*
 * Writes a shell launch script for a configured executable and registers it as freedesktop entry
 * files in the KDE menu directory, the GNOME menu directory and the user's Desktop folder. Callers
 * set the fields through the setters, then call addLaunchScript. That method builds the command
 * line and writes the script through writeLaunchScript, records it in CommandMap, and then calls
 * the createKdeMenu, createGnomeMenu, createXfceMenu and createDesktopShortcut methods it was
 * asked for. Each of these first deletes any older entry and then goes through createMenu to
 * createDesktopFile. Directory lookup is static and depends on the static allUsers flag, which
 * every instance shares. Failures are logged and stored through LangUtilities, so callers read
 * them back with isError and getLastError.
 */
package com.valbeza.runtime;

import com.valbeza.io.Log;
import com.valbeza.io.MakeDirs;
import com.valbeza.lang.LangUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.List;
import java.util.Vector;

/**
 * Each instance describes one program entry; the static members hold the directory lookup, the log
 * and the allUsers flag that every instance shares.
 */
public class UnixMenu {

   // name of the log file
   public static final String UnixMenuLogFilename = "unixmenus";

   /**
    * Suffix of every entry file that createMenu writes and that the delete methods remove; the
    * GNOME submenu file uses ".directory" instead.
    */
   public static final String MenuExtension = ".desktop";

   private static final String Quote = "\"";
   private static final String BlankString = "";
   private static final String Space = " ";
   private static final String CloseParan = ")";

   /**
    * Static, so one log serves every instance and the static lookup methods; the UnixMenu(Log)
    * constructor replaces it for all of them.
    */
   private static Log log = new Log(UnixMenuLogFilename);

   /**
    * Constant false, so debug() never writes anything.
    */
   private static final boolean debugging = false;

   // kde
   private static final String LocalKdeSubmenuDir = ".kde";
   /**
    * Public KDE roots: getKdeMenuDir tries /opt/share/applnk, then /usr/share/applnk, then
    * /usr/local/kde itself, while getKdeAutostartDir appends "Autostart" to each of them.
    */
   private static final String UsrLocalKdeDir = "/usr/local/kde";
   private static final String OptKdeDir = "/opt";
   private static final String UsrShareKdeDir = "/usr";
   
    // gnome
   private static final String GnomeShareSubdir = "share";
   private static final String GnomeAppSubdir = "applications";
   private static final String GnomeSubmenuDir = "share/applications";
   /**
    * First GNOME candidate; getGnomeMenuDir tries it even when allUsers is false, and uses it
    * whenever a test file can be written there.
    */
   private static final String PublicGnomeSubmenuDir = "/usr/share/applications";

   /**
    * Relative to user.home; getGnomeMenuDir creates the applications subdir below it only when
    * this share directory already exists.
    */
   private static final String LocalGnomeShareSubdir = ".local/share";
   private static final String LocalGnomeSubmenuDir = ".local/share/applications";
   private static final String AlacarteDesktopFile = "alacarte-made";

   private static final String XfceMenuXml = "menu.xml";
   
   private static final String XfceMenuName = "menu name";
   private static final String XfceAppName = "app name";
   private static final String XfceCmd = "cmd";
   private static final String XfceIcon = "icon";
   
   private static final String XdgMenus = "/etc/xdg/menus";
   
   private static final String DesktopSubdir = "Desktop";
   
   /**
    * Set to true whenever getGnomeMenuDir picks a system-wide directory.
    */
   private static boolean publicDir = false;
   
   /**
    * Null until createSubfolders records a new directory, so getCreatedDirs can return null;
    * entries are appended over repeated calls.
    */
   private List createdDirs = null;
   
	/**
	 * The text fields start as empty strings, so the length checks in the methods below run
	 * without a null check on values that were never set.
	 */
	private String installDir = BlankString;
	private String workingDir = BlankString;
	private String launchDirName = BlankString;
	private String submenu = BlankString;
	private String longName = BlankString;
	private String shortName = BlankString;
	private String executableFile = BlankString;
	private String commandLineArguments = BlankString;
	private String iconFilename = BlankString;
	
	/**
	 * Stored by setRunAsAdmin; none of the shown methods reads it.
	 */
	private boolean runAsAdmin = false;
	private boolean addDesktopShortcut = false;
	
	/**
	 * Static although an instance setter writes it, so setAllUsers on one object changes directory
	 * lookup for every object and for the static methods.
	 */
	private static boolean allUsers = false;
	
   public UnixMenu() {
   }

   public UnixMenu(Log log) {
      this();
      // Assigns the static field, so this log becomes the shared log from then on.
      this.log = log;
   }

   /**
    * Error state lives in LangUtilities rather than in this object; the four static methods only
    * delegate to it.
    */
   public static boolean isError() {
      return LangUtilities.isError();
   }

   public static Exception getLastException() {
      return LangUtilities.getLastException();
   }

   public static String getLastError() {
      return LangUtilities.getLastError();
   }

   public static void clearError() {
      LangUtilities.clearError();
   }

   /**
    * eg  dir1/dir2  with '/' converted to the platform's separator
   */
   public void setSubmenu(String submenu) {
   	// On Unix the separator is already '/', so "Tools/Editors" stays unchanged. A null argument
   	// throws NullPointerException because replace is called on it.
   	submenu = submenu.replace('/', File.separatorChar);
      this.submenu = submenu;
   }

   public void setInstallDir(String dir) {
   	installDir = dir;
   	// The working dir copies the install dir only while it is still empty, so whichever of the two
   	// setters runs first also fills the other; an explicit setWorkingDir call made later still
   	// overrides it.
   	if (workingDir == null || workingDir.length() <= 0)
   		workingDir = installDir;
   }
   
   public void setWorkingDir(String dir) {
   	workingDir = dir;
   	// Mirror rule of setInstallDir: the install dir defaults to the working dir only while it is
   	// empty.
   	if (installDir == null || installDir.length() <= 0)
   		installDir = workingDir;
   }
   
   public void setLaunchDirName(String dirname) {
   	launchDirName = dirname;
   }
   
   public void setLongName(String longName) {
      this.longName = longName;
   }

   public void setShortName(String shortName) {
      this.shortName = shortName;
   }

   public void setExecutableFile(String executableFile) {
      this.executableFile = executableFile;
   }

   public void setCommandLineArguments(String commandLineArguments) {
      this.commandLineArguments = commandLineArguments;
   }

   public void setIconFilename(String iconFilename) {
      this.iconFilename = iconFilename;
   }
   
   public void setRunAsAdmin(boolean val) {
   	runAsAdmin = val;
   }
   
   public void setAddDesktopShortcut(boolean val) {
   	addDesktopShortcut = val;
   }
   
   public void setAllUsers(boolean val) {
   	allUsers = val;
   }

   /**
    * True only when getKdeMenuDir returns a non-empty path that is an existing directory; each
    * call repeats that lookup and its log line.
    */
   public static boolean kdeMenusInstalled() {
   	boolean isInstalled = false;
   	
   	String dir = getKdeMenuDir();
   	if (dir != null && dir.length() > 0) {
	    	File file = new File(dir);
	    	isInstalled = file.exists() && file.isDirectory();
   	}
   	
   	return isInstalled;
   }

   /**
    * Same test as kdeMenusInstalled, applied to getGnomeMenuDir. That lookup writes and deletes a
    * test file and may create ~/.local/share/applications as a side effect.
    */
   public static boolean gnomeMenusInstalled() {
   	boolean isInstalled = false;
   	
   	String dir = getGnomeMenuDir();
   	if (dir != null && dir.length() > 0) {
	    	File file = new File(dir);
	    	isInstalled = file.exists() && file.isDirectory();
   	}
   	
   	return isInstalled;
   }

   /**
    * True when ~/.config/xfce4/desktop is an existing directory.
    */
   public static boolean xfceMenusInstalled() {
   	boolean isInstalled = false;
   	
   	String dir = getXfceMenuDir();
   	if (dir != null && dir.length() > 0) {
	    	File file = new File(dir);
	    	isInstalled = file.exists() && file.isDirectory();
   	}
   	
   	return isInstalled;
   }

   /**
    * Returns the first existing directory: with allUsers the public candidates in their order,
    * otherwise or when none exists, ~/.kde. The result is an empty string, never null, when
    * nothing exists.
    */
   public static String getKdeMenuDir() {
      String dirname = BlankString;
    
      File dir = null;

      if (allUsers) {
         // public kde dirs
         dir = new File(OptKdeDir, "share/applnk");
         if (!dir.exists() || !dir.isDirectory())
            dir = new File(UsrShareKdeDir, "share/applnk");
         if (!dir.exists() || !dir.isDirectory())
            dir = new File(UsrLocalKdeDir);
      }
      
      // dir is still null here when allUsers is false, so the private ~/.kde directory is the only
      // candidate in that case.
      if (dir == null || !dir.exists() || !dir.isDirectory()) {
         // private kde dir
         String kdeDirName = System.getProperty("user.home", ".") + 
                             File.separator + LocalKdeSubmenuDir;
         dir = new File(kdeDirName);
      }

      if (dir.exists() && dir.isDirectory()) {
         dirname = dir.getPath();
         log.write("kde menu dir: " + dirname);
      } else
         log.write("no private or public kde menu directory");
      
      return dirname;
   }


   /**
    * @param name name of submenu (defaults to "Utilities" in kde)
   */
   public static String getSubmenuDir(String parentDir, String name) {
      // Result path, built but not created; callers such as getKdeMenuName(String, String, String)
      // create it.
      String dir = BlankString;
      
      String kdeMenuDir = getKdeMenuDir();
      if (kdeMenuDir == null)
         kdeMenuDir = BlankString;
      
      // The parent must equal the KDE menu dir string exactly; any other parent is treated as a
      // GNOME or private directory and the name is simply appended.
      if (kdeMenusInstalled() && parentDir.equals(kdeMenuDir)) {
         File file = null;
         // kde menu subdirectory structuring

         String subname = name;
         // Worked cases under the KDE dir: null or empty gives <kde>/Utilities, "Games/Arcade"
         // gives <kde>/Games/Arcade, and "Tools" is outside the listed categories so it gives
         // <kde>/Utilities/Tools.
         if (subname == null || subname.length() <= 0)
            subname = "Utilities";
            
         if (!subname.startsWith("Development") &&
	          !subname.startsWith("Internet") &&
	          !subname.startsWith("Utilities") &&
	          !subname.startsWith("Graphics") &&
	          !subname.startsWith("Edutainment") &&
	          !subname.startsWith("Games") &&
	          !subname.startsWith("Office") &&
	          !subname.startsWith("Settings") &&
	          !subname.startsWith("System")) {
	       	File dir2 = new File(parentDir, "Utilities");
		       file = new File(dir2, name);
         } else
	       	file = new File(parentDir, subname);

         dir = file.getPath();
	   	log.write("kde subdir: " + dir);
      } else {
         // gnome or private
         File file = new File(parentDir, name);
         dir = file.getPath();
	   	log.write("subdir: " + dir);
      }

      return dir;
   }

   /**
    * Tries /usr/share/applications first, then, with allUsers, five more system directories, and
    * finally ~/.local/share/applications. A directory counts only if gnomeMenuDirOk can write and
    * delete a test file there; an empty string means none qualified.
    */
   public static String getGnomeMenuDir() {
      String subdir = BlankString;
      
      // try public gnome first
      boolean isMenuDirOk = false;

      isMenuDirOk = gnomeMenuDirOk(PublicGnomeSubmenuDir);
      if (isMenuDirOk) {
         File dir = new File(PublicGnomeSubmenuDir);
         subdir = dir.getPath();
         publicDir = true;
      }

      if (allUsers) {
	      if (!isMenuDirOk) {
	      	// The trailing slash is dropped by File, so getPath returns
	      	// "/usr/share/gnome/applications".
	      	String dirname = "/usr/share/gnome/applications/";
	         isMenuDirOk = gnomeMenuDirOk(dirname);
	         if (isMenuDirOk) {
	            File dir = new File(dirname);
	            subdir = dir.getPath();
	            publicDir = true;
	         }
	      }
	
	      if (!isMenuDirOk) {
	      	String dirname = "/usr/share/gnome/apps/";
	         isMenuDirOk = gnomeMenuDirOk(dirname);
	         if (isMenuDirOk) {
	            File dir = new File(dirname);
	            subdir = dir.getPath();
	            publicDir = true;
	         }
	      }

	      if (!isMenuDirOk) {
	      	String dirname = "/etc/X11/applnk/";
	         isMenuDirOk = gnomeMenuDirOk(dirname);
	         if (isMenuDirOk) {
	            File dir = new File(dirname);
	            subdir = dir.getPath();
	            publicDir = true;
	         }
	      }

	      if (!isMenuDirOk) {
	      	String dirname = "/usr/share/applnk/";
	         isMenuDirOk = gnomeMenuDirOk(dirname);
	         if (isMenuDirOk) {
	            File dir = new File(dirname);
	            subdir = dir.getPath();
	            publicDir = true;
	         }
	      }

	      if (!isMenuDirOk) {
	      	String dirname = "/etc/xdg/menus/";
	         isMenuDirOk = gnomeMenuDirOk(dirname);
	         if (isMenuDirOk) {
	            File dir = new File(dirname);
	            subdir = dir.getPath();
	            publicDir = true;
	         }
	      }

      }
      
      // Per-user fallback, reached when no system directory passed the write test.
      if (!isMenuDirOk) {
         // user gnome
         String parent = System.getProperty("user.home", ".");
         File dir = new File(parent, LocalGnomeSubmenuDir);

         // ok?
         isMenuDirOk = gnomeMenuDirOk(dir);
         
         if (!isMenuDirOk) {
            // share dir (without applications/) exists?
            dir = new File(parent, LocalGnomeShareSubdir);
            if (dir.exists()) {
               // create applications/ dir if not exist
               dir = new File(parent, LocalGnomeSubmenuDir);
               // mkdirs runs only when ~/.local/share already exists; otherwise the directory is
               // left missing, the check below fails and the result is empty.
               dir.mkdirs();
            } else {
	               dir = new File(parent, LocalGnomeSubmenuDir);
            }
         }

         isMenuDirOk = gnomeMenuDirOk(dir);
         if (isMenuDirOk)
            subdir = dir.getPath();
         else {
            log.write("no gnome menu directory");
            subdir = BlankString;
         }
      }

      return subdir;
   }

   /**
    * Only the per-user ~/.config/xfce4/desktop directory is checked; an empty string is returned
    * when it is missing or not a directory.
    */
   public static String getXfceMenuDir() {
   	String dirname = "";
   	
      // private xfce dir
      File dir = new File(System.getProperty("user.home"), ".config/xfce4/desktop");
      
      dirname = dir.getPath();
         
      if (!dir.exists() || !dir.isDirectory()) {
      	log.write("no xfce menu directory (" + dirname + ")");
      	dirname = BlankString;
      }
      
      return dirname;
   }

   /**
    * Returns ~/Desktop when it is an existing directory, otherwise an empty string, which makes
    * createDesktopShortcut write nothing.
    */
   public static String getDesktopDir() {
   	String dirname = BlankString;
   	
   	File desktopDir = new File(System.getProperty("user.home", "~"), DesktopSubdir);
   	if (desktopDir.exists() && desktopDir.isDirectory())
   		dirname = desktopDir.getPath();
   	
   	return dirname;
   }
   
   /**
    * The long name wins whenever it is non-empty; for longName "" and shortName "App" the result
    * is "App".
    */
   public static String getMenuName(String longName, String shortName) {
      String name = longName;
      if (name == null || name.length() <= 0)
         name = shortName;

      log.write("menu name: " + name);

      return name;
   }


   // --------------------------- menu items --------------------------------


   public void addLaunchScript() {
   	// Defaults to no JRE, no terminal and no classpath prefix, and creates an entry for each
   	// desktop whose menu directory is detected.
   	addLaunchScript(false, false, "");
   }
   
   public void addLaunchScript(boolean addJRE, boolean execInTerminal,
   		                      String classpathPrefix) {
   	addLaunchScript(addJRE, execInTerminal, classpathPrefix,
       	              kdeMenusInstalled(), gnomeMenusInstalled(), xfceMenusInstalled(),
       	              "");
   }
   
   public void addLaunchScript(boolean addJRE, boolean execInTerminal,
   		                      String classpathPrefix,
   		                      boolean createKdeMenu, boolean createGnomeMenu, boolean createXfceMenu
   		                      ) {
   	addLaunchScript(addJRE, execInTerminal,
   		           classpathPrefix,
   		            createKdeMenu, createGnomeMenu, createXfceMenu, "");
   }
   
   public void addLaunchScript(boolean addJRE, boolean execInTerminal,
   		                      String classpathPrefix,
   		                      boolean createKdeMenu, boolean createGnomeMenu, boolean createXfceMenu,
   		                      String preInstructions) {
   	// Without a JRE the executable is resolved against installDir: if it exists there it gets "./"
   	// and is chmodded, as makeFileExecutable does.
   	String fullTarget = executableFile;
   	String parentDir = getLaunchScriptDir(installDir);
   	
   	if (!addJRE)
   		fullTarget = makeFileExecutable(installDir, executableFile);

   	// put quotes around filenames which have spaces, so command line accepts as arguments
		if (fullTarget.indexOf(' ') != -1 && !fullTarget.startsWith(Quote))
			fullTarget = Quote + fullTarget + Quote;

   	if (addJRE)
   		fullTarget = JRE.adjustJreClasspath(classpathPrefix, installDir, false) + fullTarget;
   	
   	String cmdLine = fullTarget;
   	
   	String also = BlankString;
   	String args = commandLineArguments;
   	// "$@" forwards every argument given to the script, each kept as a separate word.
   	String scriptArgs = Quote + "$@" + Quote;
   	if (commandLineArguments != null && 
   	    commandLineArguments.length() > 0) {
   		// keep a trailing background '&' at the very end of the command
   		if (commandLineArguments.lastIndexOf(" &") != -1) {
   			// remove '&' from the end
   			int i = commandLineArguments.lastIndexOf(" &");
   	   	also = commandLineArguments.substring(i);
   	   	if (also.equals(" &"))
	   			args = commandLineArguments.substring(0, i);
	   		else
	   			also = "";
   		}
   		
   		cmdLine = cmdLine + Space + args + Space + scriptArgs + also;
   	} else
   		cmdLine = cmdLine + Space + scriptArgs;

		log.write("adding launch script");

   	log.write("    menu name " + shortName);
   	log.write("   install dir " + installDir);
   	log.write("   working dir " + workingDir);
   	log.write("   launch dir " + parentDir);
   	log.write("     use Java " + addJRE);
   	log.write("  use console " + execInTerminal);
   	log.write("   cmd prefix " + classpathPrefix);
   	log.write("   executable " + fullTarget);
   	log.write("     cmd args " + commandLineArguments);
   	log.write("      command " + cmdLine);
   	log.write("    icon file " + iconFilename);
	   log.write(" add KDE menu " + createKdeMenu);
	   log.write("    add gnome " + createGnomeMenu);
	   log.write("     add xfce " + createXfceMenu);
	   log.write("         echo " + preInstructions);
	   
   	// default launch script name (could be a directory with same name)
   	File script = new File(parentDir, shortName);
   	
   	// number extensions
   	int ext = 0;
   	// A directory with the script's name forces a numbered name (shortName0, shortName1 and so on)
   	// for at most 100 tries; an existing regular file of that name is simply overwritten.
   	while (script.exists() && script.isDirectory() && ext < 100) {
   		script = new File(parentDir, shortName + String.valueOf(ext));
   		ext ++;
      }

   	log.write("script name: " + script.getPath());
   	
   	// Menu entries are made only after the script is written, because each entry points at the
   	// script's path; CommandMap is keyed by the long name.
   	if (writeLaunchScript(script, cmdLine, preInstructions)) {
   		// put into lookup
   		CommandMap.put(longName, script.getPath());
   		
	      if (createKdeMenu)
	      	createKdeMenu(script.getPath(), execInTerminal);
	
	      if (createGnomeMenu)
	         createGnomeMenu(script.getPath(), execInTerminal);
	
	      if (createXfceMenu)
	         createXfceMenu(script.getPath(), execInTerminal);
	      
	      if (addDesktopShortcut)
	      	createDesktopShortcut(script.getPath(), execInTerminal);
   	}
   }
   
   // ------------------------- delete menu items  ------------------------

   public void deleteLaunchScript(String fullScriptName) {
   	deleteLaunchScript(fullScriptName, null, null);
   }
   
   /**
    * The script file is removed when present. The entry name then comes from longName, or from the
    * script's file name when longName is empty, with spaces removed. That name is deleted from the
    * KDE and GNOME menu directories.
    */
   public void deleteLaunchScript(String fullScriptName,
   		                         String submenu, String longName) {
      File scriptFile = new File(fullScriptName);
      
      if (scriptFile.exists()) {
         scriptFile.delete();
      }
      
      // For longName "My App" the name is "MyApp", matching the file name createMenu writes.
      String menuName = getKdeMenuName(longName, scriptFile.getName());
      if (menuName != null && menuName.length() > 0) {
	      deleteKdeMenu(submenu, menuName);
	      deleteGnomeMenu(submenu, menuName);
      }
   }
   
   
   // ---------------------------- kde items ------------------------------


   /**
    * @param fullExecutablePath script the menu item launches
    * @param execInTerminal run in a terminal
   */
   public boolean createKdeMenu(String fullExecutablePath,
   		                       boolean execInTerminal) {
      boolean added = false;

      if (kdeMenusInstalled()) {
         // remove any old versions of menu
         String menuName = getKdeMenuName(longName, shortName);
         if (menuName != null && menuName.length() > 0)
            deleteKdeMenu(submenu, menuName);

         String parentDir = getKdeMenuDir();
         // Wrapping the path in File only normalizes it, for example by dropping a trailing
         // separator.
         added = createMenu(new File(parentDir).getPath(), submenu,
                            fullExecutablePath, execInTerminal, false);
   
         // update KDE
         if (added) {
            try {
               Exec.execCommand("kbuildsycoca --noincremental");
               
            } catch (Exception exc) {
            	added = false;
               log.write(exc);
            }
         }
      }

      return added;
   }

   /**
    * Removes <menuName>.desktop from the KDE menu directory if it exists.
    */
   public void deleteKdeMenu(String subdir, String menuName) {
      if (kdeMenusInstalled()) {
         // delete kde
         String dirname = getKdeMenuDir();
         File file = new File(dirname, menuName + MenuExtension);
         if (file.exists()) {
            file.delete();
            log.write("deleted " + file.getPath());
         }

      } else
      	log.write("no kde menu directory");
   }
   
   /**
    * KDE needs menu name to be without spaces
   */
   public static String getKdeMenuName(String longName, String shortName) {
      // Strips surrounding whitespace, then every space character; tabs inside the name are kept.
      // "  My Cool App " becomes "MyCoolApp".
      String menuName = getMenuName(longName, shortName).trim();

      // remove spaces
      int spc = menuName.indexOf(Space);
      while (spc != -1) {
         menuName = menuName.substring(0, spc) + 
                    menuName.substring(spc + 1);
         spc = menuName.indexOf(Space);
      }
      
      log.write("kde menu name: " + menuName);

      return menuName;
   }
   
   
   /**
    * Builds the full path of the entry inside its KDE submenu and creates any missing folders,
    * recording them for getCreatedDirs. With KDE dir ~/.kde, subdir "Tools" and long name "My App"
    * the result is ~/.kde/Utilities/Tools/MyApp.desktop; it is empty when KDE is absent or the
    * folder could not be made.
    */
   public String getKdeMenuName(String subdir, String longName, String shortName) {
      String fullMenuName = BlankString;
      if (kdeMenusInstalled()) {
	      String parentDir = getKdeMenuDir();
			parentDir = getSubmenuDir(parentDir, subdir);
			File parentFile = new File(parentDir);
			
			// if doesn't exist yet, create it and remember such
			createSubfolders(parentFile);
		
			if (parentFile.exists()) {
				String menuName = getKdeMenuName(longName, shortName);
	   		File menuFile = new File(parentFile, menuName + MenuExtension);
	   		fullMenuName = menuFile.getPath();
	   		log.write("kde menu's name: " + fullMenuName);
			} else
				log.write("No kde app directory: " + parentFile.getPath());
      } else
      	log.write("no kde menu directory");
      
      return fullMenuName;
   }
   
   /**
    * Looks for Autostart under ~/.kde first, then under /usr/local/kde, /opt and /usr; this is the
    * reverse of the public-first order of getKdeMenuDir. Returns an empty string when none exists.
    */
   public String getKdeAutostartDir() {
   	String dirname = BlankString;
   	
      // private kde dir
      String kdeDirName = System.getProperty("user.home", ".") + 
                          File.separator + LocalKdeSubmenuDir;
      File kdeDir = new File(kdeDirName);
   	File menuFile = new File(kdeDir, "Autostart");
   	if (!menuFile.exists() || !menuFile.isDirectory()) {
   		menuFile = new File(UsrLocalKdeDir, "Autostart");
   	}
   	if (!menuFile.exists() || !menuFile.isDirectory()) {
   		menuFile = new File(OptKdeDir, "Autostart");
   	}
   	if (!menuFile.exists() || !menuFile.isDirectory()) {
   		menuFile = new File(UsrShareKdeDir, "Autostart");
   	}
   	
   	if (menuFile.exists() && menuFile.isDirectory()) {
   		dirname = menuFile.getPath();
   		log.write("autostart dir: " + dirname);
   	} else
   		log.write("no private or public autostart directory");
   	
      return dirname;
   }
   
   
   // ---------------------- gnome menu items ----------------------------------
   

	/**
	 * @param fullExecutablePath script the menu item launches
	 * @param execInTerminal run in a terminal
	*/
	public boolean createGnomeMenu(String fullExecutablePath,
			                         boolean execInTerminal) {
	   boolean added = false;
	
	   if (gnomeMenusInstalled()) {
	      // remove any old versions of menu
	      String menuName = getMenuName(longName, shortName);
	      if (menuName != null && menuName.length() > 0)
	         deleteGnomeMenu(submenu, menuName);
	         
	      // add new menu
	      boolean useAlacarte = false;
	      String parentDir = getGnomeMenuDir();
	
	      added = createMenu(parentDir, submenu, fullExecutablePath,
	                         execInTerminal, useAlacarte);
	      // When a submenu is set, its .directory file is written too, and the result is true only
	      // if both the entry and that file were written.
	      if (submenu != null && submenu.length() > 0) {
	         // createGnomeSubdir sits left of &&, so the .directory file is written even when the
	         // entry itself failed.
	         added = createGnomeSubdir(parentDir, submenu) && added;
	      }
	   }
	
	   return added;
	}
	
	/**
	 * Removes <menuName>.desktop from the GNOME menu directory if it exists; the subdir argument
	 * does not enter the path.
	 */
	public void deleteGnomeMenu(String subdir, String menuName) {
	   if (gnomeMenusInstalled()) {
	      String dirname = getGnomeMenuDir();
	      File file = new File(dirname, menuName + MenuExtension);   
	      if (file.exists()) {
	         file.delete();
	         log.write("deleted " + file.getPath());
	      }
	   }
	}
	
	public boolean createXfceMenu(String fullExecutablePath,
   		                       boolean execInTerminal) {
      boolean added = false;

      if (xfceMenusInstalled()) {
         // remove any old versions of menu
         String menuName = getMenuName(longName, shortName);
         if (menuName != null && menuName.length() > 0)
            deleteXfceMenu(submenu, menuName);

        added = true;
      }

      return added;
   }

   public void deleteXfceMenu(String subdir, String menuName) {
      if (xfceMenusInstalled()) {
      }
	}
	
	
	// ------------------------------ all menu items -----------------------------
	

   public boolean createDesktopShortcut(String fullExecutablePath,
   		                       boolean execInTerminal) {
      boolean added = false;

      if (gnomeMenusInstalled() || kdeMenusInstalled()) {
         // remove any old versions of menu
         String menuName = getMenuName(longName, shortName);
         if (menuName != null && menuName.length() > 0)
            deleteDesktopShortcut(submenu, menuName);

      	String desktopDir = getDesktopDir();
      	if (desktopDir != null && desktopDir.length() > 0)
            added = createMenu(desktopDir, submenu, fullExecutablePath,
                            execInTerminal, true);
      }

      return added;
   }
	
	/**
	 * Removes <menuName>.desktop from ~/Desktop when that folder exists and a GNOME or KDE menu
	 * dir is detected.
	 */
	public void deleteDesktopShortcut(String subdir, String menuName) {
      if (gnomeMenusInstalled() || kdeMenusInstalled()) {
			File userDir = new File(System.getProperty("user.home", "~"), DesktopSubdir);
			if (userDir.exists()) {
	      	String dirname = getGnomeMenuDir();
			   File file = new File(userDir, menuName + MenuExtension);
			   if (file.exists()) {
          		file.delete();
          		log.write("deleted " + file.getPath());
           	}
	   	}
		}
	}
	
	
	// ------------------------------- Misc... ---------------------------

	
	/**
	 * @return list of directories that were created
	*/
	public List getCreatedDirs() {
		// Null when no folder has been created yet.
		return createdDirs;
	}
	
	// ------------------- Helper methods: gnome menu -----------------------


   private boolean createAlacarteMenu(String parentDir, String subdir,
   		                             String menuName) {
      // Picks the first free name among alacarte-made.desktop, alacarte-made-1.desktop up to
      // alacarte-made-100.desktop, and links it to the entry file. If all of them exist, nothing
      // is linked and false is returned.
      boolean added = false;
      
   	// write a file using alacarte naming convention
   	
   	// menu files name:
      File menuLink = new File(parentDir, AlacarteDesktopFile + MenuExtension);

      // find unused filename
      int ext = 0;
      while (menuLink.exists() && ext < 100) {
         ext ++;
      	menuLink = new File(parentDir, 
                    AlacarteDesktopFile + "-" + String.valueOf(ext) +
                    MenuExtension);
      }

      if (!menuLink.exists()) {
	      // make a link to menufile
	      File menuFile = new File(parentDir, menuName + MenuExtension);
			UnixCommands.ln(menuFile.getPath(), menuLink.getPath());
			added = true;
				
			// With a submenu, the result becomes whatever createGnomeSubdir returns.
			if (subdir != null && subdir.length() > 0)
			   added = createGnomeSubdir(parentDir, subdir);
      }
      
      return added;
   }
   

	/**
	 * @param parentDir parent of desktop-directories/ subdir to hold icons
	 * @param subdir subdirectory name
	 * @return success
	 */
   private boolean createGnomeSubdir(String parentDir, String subdir) {
      boolean success = false;
      
      try {
      	File file = new File(parentDir);
			File dDir = new File(file.getParent(), "desktop-directories");
			dDir.mkdirs();
			
			file = new File(dDir, subdir + ".directory");
			
			log.write("creating gnome subdir in " + file.getPath());
			
			FileOutputStream iniOutStream = new FileOutputStream(file);
			PrintWriter iniOut = new PrintWriter(iniOutStream);
			iniOut.println("[Desktop Entry]");
			iniOut.println("Name=" + subdir);
			iniOut.println("Icon=" + iconFilename);
			iniOut.println("Type=Directory");
			iniOut.println("NoDisplay=false");
			iniOut.println("X-Ubuntu-Gettext-Domain=gnome-menus");
			
			iniOut.close();
			iniOutStream.close();
			
			success = true;

      } catch (Exception exc) {
         log.write("Unable to create menu subdir");
         // Any failure, including a missing parent or denied access, is logged and stored, and the
         // method returns false.
         rememberError("Unable to create menu subdir", exc);
      }
      
      return success;
   }


	/**
	 * @param subdir menu category, may be empty
	*/
	private boolean createMenu(String parentDir, String subdir,
	                           String fullExecutablePath,
	                           boolean execInTerminal, 
	                           boolean makeLink) {
	   boolean added = false;
	
	   String menuName = getMenuName(longName, shortName);
	
	   String menuFilename = getKdeMenuName(longName, shortName) + MenuExtension;
	   File menuFile = new File(parentDir, menuFilename);
	   log.write("creating desktop menu in " + menuFile.getPath());
	
	   added = createDesktopFile(menuFile, menuName, subdir,
	                             fullExecutablePath, execInTerminal, makeLink);
	   log.write("menu created " + added);

	   return added;
	}

	
	/**
	 * @param file Desktop file to create
	 * @param menuName Name field written into the desktop file
	 * @param subdirPath category added after "Applications;", may be empty
	 * @param fullExecutablePath executable to start
	 * @param execInTerminal run in a terminal if true
	 * @param makeLink write a Link entry instead of an Application entry;
	 * only used when /usr/bin/env and /usr/bin/xdg-open exist
	 * @return success
	*/
   private boolean createDesktopFile(File file,
                                    String menuName, String subdirPath,
                                    String fullExecutablePath, 
                                    boolean execInTerminal, boolean makeLink) {
      boolean success = false;

      try {
			FileOutputStream iniOutStream = new FileOutputStream(file);
			PrintWriter iniOut = new PrintWriter(iniOutStream);
			
			String execFile = fullExecutablePath;
			// Adds quotes only when the path has a space and neither starts nor ends with a quote,
			// so /opt/my app/run becomes "/opt/my app/run".
			if (fullExecutablePath.indexOf(" ") != -1 &&
			    !fullExecutablePath.startsWith(Quote) &&
			    !fullExecutablePath.endsWith(Quote))
				execFile = Quote + fullExecutablePath + Quote;
			
			File envBin = new File("/usr/bin/env");
			File xdgBin = new File("/usr/bin/xdg-open");
			
			if (envBin.exists() && xdgBin.exists())
				iniOut.println("#!/usr/bin/env xdg-open");
			else
				makeLink = false;
			
			iniOut.println("# Desktop Config File");
			
			iniOut.println("[Desktop Entry]");
			iniOut.println("Name=" + menuName);
			iniOut.println("Icon=" + iconFilename);
			
			if (makeLink) {
				execFile = "file://" + fullExecutablePath;
				iniOut.println("URL=" + execFile);
				iniOut.println("Type=Link");
			} else {
				iniOut.println("Exec=" + execFile);
				iniOut.println("Type=Application");
				
				// Subdir "Tools" gives Categories=Applications;Tools; and an empty subdir gives
				// Categories=Applications;.
				String category = BlankString;
				if (subdirPath != null && subdirPath.length() > 0)
					category = subdirPath + ";";
				iniOut.println("Categories=Applications;" + category);
			}
			
			if (execInTerminal) {
				iniOut.println("Terminal=true");
				iniOut.println("TerminalOptions=");
			} else
				iniOut.println("Terminal=false");
			
			iniOut.println("Name[en_US]=" + menuName);
			
			iniOut.close();
			iniOutStream.close();
			
			// Set before chmod, so a failing chmod is logged and stored but the method still
			// returns true.
			success = true;
			
			UnixCommands.chmod("0754", file.getPath());
			log.write("desktop made executable");
			
      } catch (Exception exc) {
         log.write("Unable to create desktop menu");
         rememberError("Unable to create desktop menu", exc);
      }
      
      return success;
   }
   
   private static boolean gnomeMenuDirOk(String dirname) {
      return gnomeMenuDirOk(new File(dirname));
   }
   
   /**
    * checks that the dir exists and a test file can be written and deleted in it
    */
   private static boolean gnomeMenuDirOk(File dir) {
      boolean ok = false;
      
      if (dir != null && dir.exists() && dir.isDirectory()) {
         File testFile = new File(dir, "__test__jex");
         try {
            FileOutputStream testStream = new FileOutputStream(testFile);
            testStream.write(999);
            testStream.close();
            
            ok = testFile.exists() && testFile.length() > 0L;
            testFile.delete();
            if (ok)
               ok = !testFile.exists();
         } catch (Exception exc) {
            ok = false;
         }
      }
      
      return ok;
   }
	
	/**
	 * Writes, in order: the shebang, an optional echo, ulimit on systems other than Linux, a cd
	 * into the working dir, and an exec of the command, so the program replaces the shell process.
	 * The file is then set to mode 0754; any exception yields false.
	 */
	private boolean writeLaunchScript(File file,
			                            String commandLine, 
			                            String preInstructions) {
		boolean success = true;
		try {
			FileOutputStream iniOutStream = new FileOutputStream(file);
			PrintWriter iniOut = new PrintWriter(iniOutStream);

			String shell = getShellCommand();
         if (shell != null) {
         	// put this on to the top
         	iniOut.println(shell);
				log.write("added shell command " + shell);
         }
         
         if (preInstructions != null && preInstructions.length() > 0) {
         	StringBuffer b = new StringBuffer();
         	b.append("echo '");
         	// Each single quote becomes '\'' so the text survives inside single quotes: it's ok is
         	// written as echo 'it'\''s ok'.
         	b.append(preInstructions.replace("'", "'\\''")).append("'");
         	iniOut.println(b.toString());
         }
			
	   	if (OS.isMacOsX() || !OS.isLinux()) {
				iniOut.println("ulimit -S -n 2000");
	   	}
	   	
	   	// When install and working dir differ, or the script is not in the install dir, the working
	   	// dir is written as an absolute path, so the script is tied to that location.
	   	if (installDir.equals(workingDir) && file.getParentFile().equals(new File(installDir))) {
	   		String dirname = "${0%/*}";
	   		dirname = "dir=" + Quote + dirname + Quote;
		   	iniOut.println(dirname);
		   	iniOut.println("cd \"$dir\"");
			} else {
				iniOut.println("dir=" + Quote + workingDir + Quote);
	      	iniOut.println("cd \"$dir\"");
			}
	
			iniOut.println("exec " + commandLine);
			
			iniOut.close();
			iniOutStream.close();
			log.write("script created");

			// make executable
			String permissions = "0754";  // 7 owner, 5 group, 4 all
			UnixCommands.chmod(permissions, file.getPath());
			log.write("script made executable");
			
      } catch (Exception exc) {
      	success = false;
         log.write("Unable to create script");
         rememberError("Unable to create script", exc);
      }
      
      return success;
	}
	

	/**
	 * @return a "#!" line for /bin/sh or some other valid shell used to run
	 * a shell script, or null if none found
	*/
	private String getShellCommand() {
		String shell = null;
		File shellFile;
		
		if (OS.isSolaris()) {
			shellFile = new File("/bin", "ksh");
			if (shellFile.exists()) {
				shell = "#!" + shellFile.getPath();
			}
		}
      
		if (shell == null) {
	      shellFile = new File("/bin", "sh");
	      if (shellFile.exists()) {
	         shell = "#!" + shellFile.getPath();
	      }
		}
      
      if (shell == null) {
	      shellFile = new File("/bin", "bash");
	      if (shellFile.exists()) {
	         shell = "#!" + shellFile.getPath();
	      }
      }

      if (shell == null) {
	      shellFile = new File("/usr/bin", "bash");
	      if (shellFile.exists()) {
	         shell = "#!" + shellFile.getPath();
	      }
      }

      if (shell == null) {
	      shellFile = new File("/usr/bin", "sh");
	      if (shellFile.exists()) {
	         shell = "#!" + shellFile.getPath();
	      }
      }

      return shell;
	}

	/**
	 * @return the launch dir if it exists, otherwise useDir
	 */
	private String getLaunchScriptDir(String useDir) {
		String dir = useDir;
		
	   if (launchDirName != null && launchDirName.length() > 0) {
	   	File dirFile = new File(launchDirName);
	   	if (dirFile.exists() && dirFile.isDirectory()) {
	   		dir = launchDirName;
	   	}
	   }
	   
	   return dir;
	}
	
	/**
	 * @return filename, prefixed with "./" if it exists in parentDir and is not
	 * already a relative or absolute path
	 */
	private String makeFileExecutable(String parentDir, String filename) {
		String fullName = filename;
		
		File file = new File(parentDir, fullName);
		if (file.exists()) {
			if (!filename.startsWith("." + File.separator) &&
			    !filename.startsWith(".." + File.separator) &&
			    !filename.startsWith(File.separator))
				fullName = "." + File.separator + fullName;

         String perms = "0754";  // 7 owner, 5 group, 4 all
	   	UnixCommands.chmod(perms, file.getPath());
		}
		
      return fullName;
	}


   /**
    * makes the dir and any missing parents, and remembers the newly
    * created dirs for later removal
   */
	private void createSubfolders(File parentFile) {
		MakeDirs maker = new MakeDirs();
		maker.mkdirs(parentFile);
		List newDirs = maker.getCreatedDirs();
	
		if (newDirs != null && !newDirs.isEmpty()) {
			if (createdDirs == null)
				createdDirs = new Vector();
			
	      int size = newDirs.size();
	      int i = 0;
	      while (i < size) {
	      	String dir = (String)newDirs.get(i);
	      	i ++;
	      	
	      	createdDirs.add(dir);
	      	log.write("created dir: " + dir);
	      }
		} else
			log.write("no newly created subdirectories");
	}
	
	
	/**
	 * Runs lsb_release --id into a temp file, lowercases its first line and checks it for
	 * "debian". Empty output makes readLine return null; the resulting exception is caught and the
	 * result stays false. The second try closes the readers and deletes the temp file whatever
	 * happened.
	 */
	private boolean isDebianDistro() {
		boolean isDebian = false;
		
		File file = null;
		FileReader reader = null;
		BufferedReader in = null;
		try {
			String tempFile = UnixCommands.tempFilename("zos.zos");
			String command = "lsb_release --id > " + Exec.quoteArg(tempFile);
			log.write("checking distro: " + command);
			Exec.runCommand(command, UnixCommands.getTempDir());
			
			file = new File(tempFile);
			reader = new FileReader(file);
			in = new BufferedReader(reader);
			
			String value = in.readLine().toLowerCase();
			isDebian = value.indexOf("debian") >= 0;
			
			log.write("distro results: " + value);
			
		} catch (FileNotFoundException exc) {
			log.write("lsb_release not found");
		} catch (Exception exc) {
			log.write("Unable to run lsb_release");
			log.write(exc);
		}
		
		try {
			if (reader != null)
				reader.close();
			if (in != null)
				in.close();
			if (file != null)
				file.delete();
		} catch (Exception exc) {
			log.write(exc);
		}

		log.write("debian distro: " + isDebian);
		
		return isDebian;
	}
	
	// ------------------------- Helper methods: misc ----------------------------
	

   private void runCommand(String[] commands) throws Exception {
      // Delegates to Exec.runCommand and lets its exceptions reach the caller.
      Exec.runCommand(commands);
   }


   /**
    * Writes only when debugging is true, which it is not.
    */
   private void debug(String s) {
      if (debugging)
         log.write(s);
   }
   
   /**
    * Each rememberError overload stores the error in LangUtilities, where isError, getLastError
    * and getLastException read it back.
    */
   void rememberError(Exception exc) {
      LangUtilities.rememberError(exc);
   }

   void rememberError(String error) {
      LangUtilities.rememberError(error);
   }
   
   void rememberError(String error, Exception exc) {
      LangUtilities.rememberError(error, exc);
   }

}
