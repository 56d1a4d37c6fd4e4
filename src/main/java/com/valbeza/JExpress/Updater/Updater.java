/*
 * Runs an update wizard in a Swing frame for a program installed in the working directory. When
 * the updater is given a main class, it then launches that program and exits. The constructor
 * fixes programDir from user.dir and points temp files and logs at its JExpress subdirectory.
 * run() builds the locale and hands the rest to a SwingWorker: doInBackground loads the packaged
 * jex.control into the static update PropertyList and the on-disk update.control into the user
 * list, then derives the update URL, host name and local-or-web mode into the update properties;
 * done() lays out the frame and starts the wizard. Exiting goes through timers that hide the frame
 * and end the process after a fixed delay or, when conversions are tracked, after the launched
 * program's thread ends and its stop notice finishes. The exit code is 0 or -1, from the
 * fullUpdateOk property.
 */
package com.valbeza.JExpress.Updater;

import com.valbeza.JExpress.Installer.InstallPropertyNames;
import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.JExpress.JExpressConvertAPI;
import com.valbeza.io.ErrorLog;
import com.valbeza.io.FileSystem;
import com.valbeza.io.JarManifest;
import com.valbeza.io.LineEndingInputFilter;
import com.valbeza.io.Log;
import com.valbeza.io.TempFiles;
import com.valbeza.lang.LangUtilities;
import com.valbeza.runtime.JRE;
import com.valbeza.runtime.ThreadManager;
import com.valbeza.ui.ButtonsIcons;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.LookAndFeel;
import com.valbeza.ui.NoteDialog;
import com.valbeza.ui.SwingWorker;
import com.valbeza.ui.UiLayoutUtilities;
import com.valbeza.ui.UserNotices;
import com.valbeza.util.DataFinder;
import com.valbeza.util.LocaleTranslator;
import com.valbeza.util.PropertyList;
import com.valbeza.util.StringConversions;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 *
 * Main frame of the JExpress updater. Runs the update wizard and,
 * when started with a program class, launches that program afterwards.
 *
 */
public class Updater extends JFrame implements Runnable, JExpressConstants, UpdatePropertyNames, InstallPropertyNames {

    /**
     * Name of the manifest file that deleteNewManifest removes from the manifest directory under
     * programDir/JExpress.
     */
    protected static final String NewManifestName = "new.mf";
    /**
     * File names used by UpdateUpdater: the running updater jar and the downloaded replacement
     * that is copied over it. A third name, "Old" plus the first, keeps the previous copy.
     */
    private static final String UpdaterJarFilename = "JExpressUpdater.jar";
    private static final String NewUpdaterJarFilename = "NewJExpressUpdater.jar";
    /**
     * Quote and Space drive argument quoting in runJavaProgram and quote stripping in
     * stripDoubleQuotes.
     */
    private static final String Quote = "\"";
    private static final String Space = " ";
    private static final boolean debugging = false;
    /**
     * Delays in seconds, multiplied by OneSecond (milliseconds) and truncated to int when
     * scheduled, so 5.0 becomes 5000 ms for both the exit and hide timers.
     */
    private static final double SecsToExit = 5.0;
    private static final double SecsToHide = 5.0;
    private static final double SecsToCheckProgram = 1.0;
    private static final int OneSecond = 1000;
    // updateProperties is a global, static object so we can
    // access it from anywhere inside the updater.
    private static PropertyList updateProperties = null;
    /**
     * Static like updateProperties. userProperties holds update.control read from disk.
     * jexProperties holds the on-disk jex.control and is loaded only on first use by
     * getJexPropertyList.
     */
    private static PropertyList userProperties = null;
    private static PropertyList jexProperties = null;
    /**
     * The single updater instance, set by the constructor and returned by getUpdater, so other
     * classes can reach it without being handed a reference.
     */
    private static Updater updater = null;
    /**
     * runningProgram turns true once a launch is attempted and keeps exit() from disposing the
     * frame; it is reset on launch failure or when ProgramTimer sees the program end.
     * updatingUpdater is true while UpdateUpdater runs, and exit() waits on it. silentUpdate holds
     * only the command-line flag.
     */
    private boolean runningProgram = false;
    private boolean updatingUpdater = false;
    private boolean silentUpdate = false;
    private Log updateLog;
    // name of running program directory
    private String programDir;
    /**
     * updateDir is programDir/JExpress/updates, set by configTempDir. updateUrl and hostName are
     * derived in configUpdaterProperties, and updateUrl becomes a local directory path when
     * webUpdate is false.
     */
    private String updateDir;
    private String updateUrl;
    private String hostName;
    private String filename;
    /**
     * A non-null programClass marks an auto updater; programArgs are stripped of quotes in
     * configureUpdater and passed on to the launched program.
     */
    private String programClass;
    private String[] programArgs;
    private UpdateWizard updateWizard;
    private LocaleTranslator locale;
    /**
     * Cached full paths, filled lazily by userPropertiesFilename and jexPropertiesFilename on
     * their first call.
     */
    private String updatePropertiesName = null;
    private String userPropertiesName = null;
    private String jexPropertiesName = null;
    // JExpress directory inside the program directory
    private File tempDirFile;
    private JPanel updaterPanel;
    private JPanel logoPanel;
    /**
     * Each list is created on first request by its getter, so callers always share one list per
     * kind.
     */
    private List filesToUpdate = null;
    private List filesToRemove = null;
    private List newJarFiles = null;
    private boolean webUpdate = true;
    /**
     * Set when a launch begins. exitUpdater treats a non-null exitTimer or programTimer as a sign
     * that a timer will call exit() later. programThread exists only on the tracked-conversion
     * launch path.
     */
    private Timer exitTimer = null;
    private Timer hideTimer = null;
    private Timer programTimer = null;
    private Thread programThread = null;

    /**
     * Keeps the frame hidden until startWizard decides whether to show it. It must finish before
     * any log call, because init creates updateLog.
     */
    public Updater() {
        setVisible(false);

        // For this updater we use the updater as a global
        // object so it can be accessed easily.
        updater = this;

        // init only prepares directories and logging; properties, locale and UI are set up later
        // by run().
        init();
    }

    /**
     * If setup cannot build the locale, the updater exits at once; updateProperties is still null
     * at that point, so getFullUpdateOk is false and the exit code is -1.
     */
    public void run() {
        if (setup()) {
            SwingWorker sw = new UpdaterSwingWorker();
            sw.execute();
        } else {
            exit();
        }
    }

    /**
     * Must be called after the constructor, since log needs updateLog, and before run, because
     * configureUpdater reads programClass, silentUpdate and programArgs. For example, a
     * mainClassName of ` "app.Main" ` is trimmed and then unquoted to app.Main. A null name leaves
     * programClass null, so the updater only updates on demand.
     */
    protected void saveCommandLineArgs(String mainClassName, boolean commandSilentUpdate, String[] commandArgs) {

        if (mainClassName != null) {
            programClass = stripDoubleQuotes(mainClassName.trim());
        }
        log("Program class: " + programClass);

        silentUpdate = commandSilentUpdate;
        log("Silent update: " + silentUpdate);

        programArgs = commandArgs;
        String programArgsDebug = StringConversions.fromStrings(programArgs);
        log("args: " + programArgsDebug);
    }

    /**
     * Does nothing unless the newManifestFilename property is non-empty. In that case it deletes
     * the named file and also the fixed new.mf under the manifest directory.
     */
    protected void cleanUpManifestFiles() {
        // clean up manifest file
        String newManifestFilename = updateProperties.getProperty("newManifestFilename", "");
        if (newManifestFilename != null && newManifestFilename.length() > 0) {
            File file = new File(newManifestFilename);
            if (file.exists()) {
                file.delete();
            }
            deleteNewManifest();
        }
    }

    /**
     * The path is programDir/JExpress/<JarManifest manifest dir>/new.mf. A missing file is
     * silently skipped.
     */
    protected void deleteNewManifest() {
        File jexInstallDir = new File(programDir, "JExpress");
        File manifestDir = new File(jexInstallDir, JarManifest.getManifestDirname());
        File file = new File(manifestDir, NewManifestName);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Starts UpdateUpdater on its own thread and returns immediately. The thread sets
     * finishedUpdate when it ends, whatever the outcome.
     */
    protected void updateUpdater() {
        Thread updateUpdater = new UpdateUpdater();
        updateUpdater.start();
    }

    /**
     * Returns a list of files that need updating
     *
     * @return filesToUpdate a list of files
     */
    protected List getFilesToUpdate() {
        if (filesToUpdate == null) {
            filesToUpdate = new Vector();
        }

        return filesToUpdate;
    }

    /**
     * Return a list of files that need to be removed
     *
     * @return filesToRemove a list of files
     */
    protected List getFilesToRemove() {
        if (filesToRemove == null) {
            filesToRemove = new Vector();
        }

        return filesToRemove;
    }

    /**
     * Return a list of new .jar files
     *
     * @return newJarFiles a list of .jar files
     */
    protected List getNewJarFiles() {
        if (newJarFiles == null) {
            newJarFiles = new Vector();
        }

        return newJarFiles;
    }

    /**
     * Static lookups into the shared updateProperties. A missing key yields "" or the given
     * default. updateProperties must have been created by configureUpdater first.
     */
    protected static String getUpdateProperty(String key) {
        return getUpdateProperty(key, "");
    }

    protected static String getUpdateProperty(String key, String defaultValue) {
        return updateProperties.getProperty(key, defaultValue);
    }

    protected static Updater getUpdater() {
        return updater;
    }

    /**
     * Returns the parent of whatever TempFiles reports as its default directory, or "" when it
     * reports none.
     */
    protected String getTempDirectory() {
        String directory = "";
        File tempDir = TempFiles.getDefaultDirectory();
        if (tempDir != null) {
            directory = tempDir.getParent();
        }

        return directory;
    }

    /**
     * Puts a resource at the TempFiles location for filePath, copying it only if no file exists
     * there yet, so a second call reuses the first copy. True means the file was already present
     * or the copy succeeded.
     */
    protected boolean extractFile(String filePath) {
        File file = TempFiles.getFile(filePath);
        boolean result = file.exists();
        if (!result) {
            result = getResourceAsFile(filePath, file.getPath());
        }

        return result;
    }

    protected boolean getResourceAsFile(String filePath) {
        return getResourceAsFile(filePath, null);
    }

    /**
     * Copies a resource byte for byte to destPath. When destPath is null, it defaults to filePath
     * itself, resolved against the working directory. Returns false if the resource is not found
     * or the copy fails. The stream is closed here in every case where it exists; getFile also
     * closes it after a successful copy.
     */
    protected boolean getResourceAsFile(String filePath, String destPath) {

        boolean result = false;
        if (destPath == null) {
            destPath = filePath;
        }
        InputStream stream = getResourceAsStream(filePath);
        result = (stream != null && getFile(destPath, stream));

        if (stream != null) {
            try {
                stream.close();
            } catch (IOException x) {
                logError(x);
            }
        }

        return result;
    }

    /**
     * Lookup order is DataFinder first, then LangUtilities. Null means neither found it, and the
     * last LangUtilities exception is logged.
     */
    protected InputStream getResourceAsStream(String resourceName) {
        InputStream stream = null;

        // First, try to find it as a file or resource
        stream = DataFinder.getStream(resourceName);
        if (stream == null) {
            // Not found as a file or a resource, so try to find it as a stream.
            stream = LangUtilities.getResourceAsStream(resourceName);
        }

        if (stream == null) {
            log(LangUtilities.getLastException());
        }

        return stream;
    }

    /**
     * Unlike getResourceAsFile, copies through LineEndingInputFilter, and the destination file has
     * the same name as the resource. Any exception is logged and gives false.
     */
    protected boolean getFile(String filename) {
        boolean loaded = false;
        InputStream stream = null;

        try {
            stream = getFileStream(filename);
            if (stream != null) {
                loaded = getFile(filename, stream);
                stream.close();
            }
        } catch (Exception exc) {
            logError(exc);
        }

        return loaded;
    }

    /**
     * Reads up to 50000 bytes at a time and writes each chunk, stopping at the first read that
     * returns 0 or -1. FileOutputStream creates or truncates the output, and try-with-resources
     * closes it. A null stream throws NullPointerException instead of returning false.
     */
    protected boolean getFile(String filename, InputStream stream) {
        boolean loaded = false;

        if (stream != null) {

            byte[] data = null;
            int bytesRead = 0;

            try (FileOutputStream fos = new FileOutputStream(filename)) {
                data = new byte[50000];
                int count = 0;
                bytesRead = stream.read(data);
                while (bytesRead > 0) {
                    fos.write(data, 0, bytesRead);

                    bytesRead = stream.read(data);
                    count++;

                    // Yields after every tenth read so other threads can run during long copies. A
                    // 1,000,000-byte stream read in full 50000-byte chunks takes 20 loop passes,
                    // with count reaching 10 and 20, so it yields twice.
                    if (count % 10 == 0) {
                        Thread.yield();
                    }
                }
                stream.close();

                loaded = true;
            } catch (Exception ex) {
                logError(ex);
            }

            if (!loaded) {
                log("Unable to load " + filename);
            }

        } else {
            throw new NullPointerException();
        }

        return loaded;
    }

    /**
     * Wraps the located resource in LineEndingInputFilter and returns null when it is not found.
     * Exceptions from the lookup or the wrapping are logged here rather than thrown to the caller.
     */
    protected InputStream getFileStream(String filename) throws Exception {
        InputStream stream = null;

        try {
            InputStream s = getResourceAsStream(filename);
            if (s != null) {
                stream = new LineEndingInputFilter(filename, s);
            }
        } catch (Exception exc) {
            logError(exc);
        }

        return stream;
    }

    /**
     * The stored flag is what getFullUpdateOk later reads to choose exit code 0 or -1.
     */
    protected void setUpdaterStatus(boolean status) {
        // Indicate whether or not we were able to update all the files successfully.
        updateProperties.setBooleanProperty("fullUpdateOk", status);
        log("fullUpdateOk " + status);
    }

    protected boolean autoUpdater() {
        // If the updater has an program main class,
        // it is an auto updater.
        return programClass != null;
    }

    /**
     * The locale is created by setup(), so these translation helpers need a successful setup
     * first.
     */
    protected LocaleTranslator getCurrentLocale() {
        return locale;
    }

    protected String getLanguage() {
        return locale.getLanguage();
    }

    protected PropertyList getUpdatePropertyList() {
        return updateProperties;
    }

    protected PropertyList getUserPropertyList() {
        return userProperties;
    }

    /**
     * Loads on first use from programDir/JExpress/jex.control. A failed load still leaves an empty
     * list in place, so later calls return it without retrying.
     */
    protected PropertyList getJexPropertyList() {
        if (jexProperties == null) {
            loadJexPropertyList();
        }
        return jexProperties;
    }

    /**
     * Because the update has not completed successfully,
     * ask the user what to do, then return appropriately.
     *
     * @return true if the update should be stopped
     */
    protected boolean cancelUpdate() {
        // Silent updates never prompt and always stop. Otherwise the user sees a warning with the
        // IncompleteUpdate item and Stop/Continue choices, Stop being the default, and the answer
        // is returned.
        boolean stopUpdate = true;
        int result = 0;

        if (updateProperties.getBooleanProperty("silentUpdate", false)) {
            stopUpdate = true;
        } else {
            List items = new Vector();
            items.add(getLocalizedString("IncompleteUpdate"));
            String stop = getLocalizedString("StopNow");
            String cont = getLocalizedString("Continue");

            UserNotices note = new UserNotices();
            stopUpdate = note.ask(getLocalizedString("Warning"),
                    getLocalizedString("WantToStopUpdate"),
                    items,
                    stop,
                    cont,
                    stop);
        }

        return stopUpdate;
    }

    /**
     * Starts the program if this is an auto updater, then exits
     * unless an exit or program timer is already waiting to exit.
     *
     */
    protected void exitUpdater() {

        // Launching comes first because it may create exitTimer or programTimer, which changes the
        // decision below.
        if (autoUpdater()) {
            startProgram();
        }

        // When a timer exists, that timer calls exit() itself later, after the hide delay, the
        // fixed exit delay or the stop notice, so nothing more is done here.
        if (exitTimer != null || programTimer != null) {
            log("waiting to exit");
        } else {
            log("starting to exit");
            exit();
        }
    }

    /**
     * Shows the message in an error note, then takes the normal exit path, which still launches
     * the program when this is an auto updater.
     */
    public void fatalError(String error) {
        List items = new Vector();
        items.add(error);

        NoteDialog note = new NoteDialog();
        note.setNote(items);
        note.setIconName("error-valbeza.png");
        note.setOkLabel("OK");
        note.createPanel();
        note.setVisible(true);

        exitUpdater();
    }

    /**
     * Removes updateDir, normally programDir/JExpress/updates, with FileSystem.removeDirectory.
     */
    protected void removeUpdateDir() {

        // log at this stage because once the files are deleted, we
        // wouldn't be able to get to the dir to create the log file
        log("deleting temporary directory " + updateDir);
        File file = new File(updateDir);
        FileSystem.removeDirectory(file);
        log("temporary directory deleted");
    }

    /**
     * returns the localized string
     *
     * @param name the string to be translated
     * @return the localized string
     */
    protected String getLocalizedString(String name) {
        return locale.getString(name);
    }

    /**
     * The extra argument is passed unchanged to LocaleTranslator.getString.
     */
    protected String getLocalizedString(String name, String exampleString) {
        return locale.getString(name, exampleString);
    }

    protected String getLocalizedString(String name, String[] parameters) {
        return locale.getString(name, parameters);
    }

    /**
     * Adds the path and filename to the base URL.
     *
     * @param baseUrl the url of the site
     * @param filename the name of the file, which may contain a path as well
     * @return the complete url -- http: + baseurl + / + filename
     */
    protected String extendUrl(String baseUrl, String filename) {
        String url = baseUrl;

        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }

        if (!url.endsWith("/")) {
            url = url + "/";
        }
        url = url + filename;

        // check for embedded spaces
        int index = url.indexOf(' ');
        // Each pass replaces the first remaining space and scans again from the start. Only spaces
        // are escaped; every other character is left as is.
        while (index != -1) {
            String start = url.substring(0, index);
            String end = url.substring(index + 1);

            // replace the space with %20
            url = start + "%20" + end;

            index = url.indexOf(' ');
        }

        return url;
    }

    /**
     * All log helpers write through updateLog, which init creates.
     */
    protected void log(String msg) {
        updateLog.write(msg);
    }

    protected void log(Exception exc) {
        updateLog.write(exc);
    }

    protected void log(String msg, Exception exc) {
        log(msg);
        log(exc);
    }

    /**
     * The logError variants write both to the updater log and to the shared ErrorLog, whose
     * logging init switches on.
     */
    protected void logError(String msg) {
        updateLog.write(msg);

        ErrorLog errors = ErrorLog.getLog();
        errors.write(msg);
    }

    protected void logError(Exception exc) {
        updateLog.write(exc);

        ErrorLog errors = ErrorLog.getLog();
        errors.write(exc);
    }

    protected void logError(Throwable ex) {
        updateLog.write(ex);

        ErrorLog errors = ErrorLog.getLog();
        errors.write(ex);
    }

    protected void logError(String msg, Throwable ex) {
        updateLog.write(msg);
        updateLog.write(ex);

        ErrorLog errors = ErrorLog.getLog();
        errors.write(msg);
        errors.write(ex);
    }

    /**
     * getImageFilename returns the literal "jexupd.jpg" when no image is configured. Since equal
     * literals are the same interned object, the identity check skips exactly that default case.
     */
    private void setMinimizedIcon() {
        // we only set if there is an image, otherwise
        // we are stuck with the default
        try {
            String imageFilename = getImageFilename("minimizedImageFilename");

            if (imageFilename != null && imageFilename != "jexupd.jpg") {
                LookAndFeel.setMinimizedIcon(this, imageFilename);
                log("set minimized image from " + imageFilename);
            } else {
                log("no image defined so no minimized icon set");
            }
        } catch (Exception exc) {
            log(exc);
        }
    }

    /**
     * Reads "jex.control" through getResourceAsStream (DataFinder or resource), not the on-disk
     * file that jexPropertiesFilename names. updateProperties is replaced by a fresh list first,
     * so a failure leaves an empty list rather than null, and getFullUpdateOk then defaults to
     * true.
     */
    private boolean loadUpdatePropertyList() {
        boolean status = true;
        InputStream istream;

        updateProperties = new PropertyList();

        try {
            String filename = updatePropertiesFilename();
            istream = getResourceAsStream(filename);

            // A null stream, meaning the resource was not found, fails inside this try, so the
            // error is logged and false is returned.
            updateProperties.load(istream);
            istream.close();
            log("loaded update properties from " + filename);
        } catch (Exception exc) {
            logError(exc);
            status = false;
        }

        return status;
    }

    /**
     * Reads programDir/JExpress/update.control from disk. A missing file raises
     * FileNotFoundException, which is logged here; userProperties then stays an empty list, so
     * later lookups see defaults or null.
     */
    private boolean loadUserPropertyList() {
        boolean status = true;
        FileInputStream istream;

        userProperties = new PropertyList();

        try {
            istream = new FileInputStream(userPropertiesFilename());
            if (istream != null) {
                userProperties.load(istream);
                istream.close();
                istream = null;
            } else {
                status = false;
                log("unable to load user properties");
            }
        } catch (Exception exc) {
            status = false;
            log("unable to load user properties");
            logError(exc);
        }

        return status;
    }

    private boolean loadJexPropertyList() {
        boolean status = true;
        FileInputStream istream;

        jexProperties = new PropertyList();

        try {
            istream = new FileInputStream(jexPropertiesFilename());
            if (istream != null) {
                jexProperties.load(istream);
                istream.close();
                istream = null;
            } else {
                status = false;
                log("unable to load jex properties");
            }
        } catch (Exception exc) {
            status = false;
            log("unable to load jex properties");
            logError(exc);
        }

        return status;
    }

    /**
     * A fixed resource name, resolved through getResourceAsStream rather than as a path.
     */
    private String updatePropertiesFilename() {
        return "jex.control";
    }

    /**
     * tempDirFile must already be set by configTempDir. With a null parent, File yields a bare
     * "update.control" relative to the working directory, and that value would be cached.
     */
    protected String userPropertiesFilename() {
        // The file is at <programDir>/JExpress/update.control
        if (userPropertiesName == null || userPropertiesName.length() <= 0) {
            userPropertiesName = new File(tempDirFile, "update.control").getPath();
            log("userPropertiesName " + userPropertiesName);
        }

        return userPropertiesName;
    }

    protected String jexPropertiesFilename() {
        // The file is at <programDir>/JExpress/jex.control
        if (jexPropertiesName == null || jexPropertiesName.length() <= 0) {
            jexPropertiesName = new File(tempDirFile, "jex.control").getPath();
            log("jexPropertiesName " + jexPropertiesName);
        }

        return jexPropertiesName;
    }

    /**
     * A loaded list without the key counts as ok. Only an explicit false or properties that never
     * loaded give false, which exit() turns into code -1.
     */
    protected boolean getFullUpdateOk() {
        // Properties that never loaded mean the update never ran.
        boolean ok = updateProperties != null && updateProperties.getBooleanProperty("fullUpdateOk", true);
        log("fullUpdateOk: " + ok);

        return ok;
    }

    /**
     * finishedUpdate is set true by UpdateUpdater when it ends. Until then, closing the window
     * asks the user first.
     */
    protected boolean updateDone() {
        boolean done = updateProperties.getBooleanProperty("finishedUpdate", false);
        log("finishedUpdate: " + done);

        return done;
    }

    /**
     * Read from the update properties, defaulting to false when the key is absent.
     */
    protected boolean needToUpdateUpdater() {
        // Flag for whether the updater itself needs updating.
        boolean needUpdater = updateProperties.getBooleanProperty("newUpdater", false);
        log("needToUpdateUpdater: " + needUpdater);

        return needUpdater;
    }

    protected JPanel getLogoPanel() {
        return logoPanel;
    }

    protected JPanel getUpdaterPanel() {
        return updaterPanel;
    }

    /**
     * Cleans up and exits. Normal completion
     * is flagged by the boolean fullUpdateOk == true
     *
     */
    protected void exit() {
        // The order is: hide the UI, wait for the updater jar swap, delete temp files, dispose
        // unless a program was launched, then end the process.
        if (updaterPanel != null) {
            updaterPanel.setVisible(false);
        }
        setVisible(false);

        int count = 0;
        // If we're updating the updater,
        // leave time for the thread to finish before we actually exit
        while (updatingUpdater && count < 20) {
            ThreadManager.sleep(1);
            count++;
        }

        TempFiles.delete();

        // Only dispose of the frame if we're not running the program
        if (!runningProgram) {
            log("disposing of resources");
            dispose();
        }

        int exitCode = 0;
        // For example, unloaded properties or fullUpdateOk=false give -1; a loaded list with the
        // flag true or absent gives 0.
        if (!getFullUpdateOk()) {
            exitCode = -1;
        }
        log("exiting with result code: " + exitCode);
        System.exit(exitCode);
    }

    /**
     * Only called when autoUpdater() is true, so programClass is non-null here. runningProgram is
     * set before launching so that exit() skips dispose(). Any failure is logged and returns
     * false.
     */
    protected boolean startProgram() {
        boolean success = true;

        try {
            // this flag indicates that we believe we are running the client program at the OS level
            runningProgram = true;

            String className = getMainClassName();

            if (className != null) {
                runJavaProgram(className);
            } else {
                success = false;
                logError("Main Class null");
            }
        } catch (Exception x) {
            success = false;
            logError(x);
        }

        return success;
    }

    /**
     * Builds a single command string from the class name and the arguments. For example, app.Main
     * with args ["-v", "my file", " "] becomes app.Main -v "my file": the blank argument is
     * dropped after trim, and the one with a space is quoted.
     */
    private synchronized void runJavaProgram(String className) {
        runningProgram = true;

        // The command is the class name followed by the program arguments
        String cmd = className;

        int index = 0;
        try {
            for (; index < programArgs.length; index++) {
                String arg = programArgs[index].trim();
                // If arg includes a space and isn't already quoted, add quotes
                if (arg.indexOf(Space) != -1 && !arg.startsWith(Quote)) {
                    arg = Quote + arg + Quote;
                }

                // Arguments that are empty after trimming are skipped, so they add no stray
                // spaces.
                if (arg.length() > 0) {
                    cmd = cmd + Space + arg;
                }
            }

            // Launch settings come from update.control. classpath and jvmParameters may be null,
            // while programName and programIcon default to "".
            String programName = userProperties.getProperty("programName", "");
            String programIcon = userProperties.getProperty("programIcon", "");
            String classpath = userProperties.getProperty("userClasspath");
            String jvmParameters = userProperties.getProperty("jvmParameters");
            boolean useJavaConsole = userProperties.getBooleanProperty("useJavaConsole");
            log("Running: \"" + cmd + "\" in directory \"" + programDir + "\" with classpath of \"" + classpath + "\" using jvm parameters \"" + jvmParameters + "\"");

            if (programName != null && programName.length() > 0) {
                log("program name: " + programName);
            }

            if (programIcon != null && programIcon.length() > 0) {
                // The icon is likely a relative path, so have to attach to programDir
                File file = new File(programDir, programIcon);
                if (file.exists()) {
                    programIcon = file.getPath();
                }
                log("program icon: " + programIcon);
            }

            // get rid of temporary files
            TempFiles.delete();

            File dir = new File(programDir);
            log("Classname: " + cmd);
            if (classpath != null) {
                log("Local classpath: " + classpath);
            }

            runJavaProgram(programName, programIcon, cmd, classpath, jvmParameters, dir, useJavaConsole);
        } catch (Exception exc) {
            runningProgram = false;
            logError(exc);
            log(exc.getMessage());
        }

        // Only logged. exitTimer is still null on the tracked-conversion path, where ProgramTimer
        // creates it later.
        boolean readyToExit = (exitTimer == null);
        log("ready to exit: " + readyToExit);
    }

    /**
     * Two launch modes, chosen by trackConversions. Failures reset runningProgram so exit()
     * disposes the frame again.
     */
    private synchronized void runJavaProgram(String programName, String programIcon, String cmd, String classpath, String jvmParameters, File dir, boolean useJavaConsole) {
        runningProgram = true;

        try {
            // The hide timer starts first, so the frame disappears five seconds in under either
            // mode.
            startHideTimer();

            if (userProperties.getBooleanProperty("trackConversions", false)) {
                // send note to conversion server about new production instance
                new JExpressConvertAPI(programName, updateUrl, "start");

                log("Starting program");
                // ProgramThread runs JRE.execApp, and ProgramTimer checks once a second whether
                // the thread is still alive, treating the thread's end as the program's end.
                programThread = new ProgramThread(programName, programIcon, cmd, classpath, jvmParameters, dir, useJavaConsole);
                programThread.start();

                startProgramTimer(programName, updateUrl);
            } else {
                // The untracked path calls execJRE on this thread, then ends the updater after a
                // fixed five-second delay, whether or not the program is still running.
                JRE.execJRE(programName, programIcon, cmd, classpath, jvmParameters, dir, useJavaConsole);
                log("Program launched: " + runningProgram);

                // Give the system time to start the client program before exiting
                startExitTimer();
            }
        } catch (Exception exc) {
            runningProgram = false;
            logError(exc);
            log(exc.getMessage());
        }
    }

    /**
     * One-shot: fires once after 5000 ms.
     */
    private void startHideTimer() {
        int msToHide = (int) (SecsToHide * OneSecond);

        hideTimer = new Timer();
        hideTimer.schedule(new HideTimer(), msToHide);
    }

    /**
     * Fires first after 1000 ms and then every 1000 ms until ProgramTimer cancels itself.
     */
    private void startProgramTimer(String programName, String baseUrl) {
        programTimer = new Timer();
        programTimer.schedule(new ProgramTimer(programName, baseUrl), OneSecond, OneSecond);
    }

    /**
     * One-shot: exit() runs once after 5000 ms.
     */
    private void startExitTimer() {
        int msToExit = (int) (SecsToExit * OneSecond);

        exitTimer = new Timer();
        exitTimer.schedule(new ExitTimer(), msToExit);
    }

    /**
     * Repeats every second until the conversion notice is finished; exit() then ends the process,
     * so the task is never cancelled explicitly.
     */
    private void startExitTimer(JExpressConvertAPI convertAPI) {
        exitTimer = new Timer();
        exitTimer.schedule(new ExitTimer(convertAPI), OneSecond, OneSecond);
    }

    /**
     * Drops a trailing ".class" by cutting at the last dot, so "app.Main.class" becomes
     * "app.Main"; other names are returned unchanged. programClass must be non-null.
     */
    private String getMainClassName() {
        String className = programClass;

        if (className.endsWith(".class")) {
            int index = className.lastIndexOf('.');
            className = className.substring(0, index);
        }

        return className;
    }

    /**
     * Closes the updater, asking the user first if the update is not done.
     *
     */
    private void closeUpdater() {
        // Reached from the window-closing handler. A finished update exits without asking;
        // otherwise cancelUpdate decides, and a false answer leaves the updater running.
        boolean exit = true;

        if (!updateDone()) {
            exit = cancelUpdate();
        }

        if (exit) {
            exitUpdater();
        }
    }

    /**
     * On failure the exception is only logged, and the frame keeps its packed size.
     */
    private void adjustBounds() {
        // the frame is adjusted so that it doesn't grow larger than the size of the screen
        try {
            UiLayoutUtilities.adjustBounds(this);
        } catch (Exception ex) {
            log(ex);
        }
    }

    /**
     * The wizard is started before the frame is shown. With silentUpdate set in the update
     * properties, the frame is never made visible here.
     */
    private void startWizard() {
        log("Starting wizard");

        updateWizard.startWizard();

        if (!updateProperties.getBooleanProperty("silentUpdate", false)) {
            setVisible(true);
        }
    }

    /**
     * createPanel builds updateWizard, so layoutFrame must run before startWizard. pack() sets
     * preferred sizes before adjustBounds clamps them to the screen, and centering comes last so
     * it uses the final size.
     */
    private void layoutFrame() {
        setTitle("JExpress Updater");
        Container container = getContentPane();
        container.setLayout(new BorderLayout());

        createPanel();

        container.add(getUpdaterPanel(), BorderLayout.CENTER);
        pack();
        // the following line reviews the display size and adjusts the frame accordingly
        adjustBounds();

        setResizable(false);
        UiLayoutUtilities.centerOnScreen(this);
        addWindowListener(new UpdaterWindow());
    }

    /**
     * Returns true regardless of outcome; failures are only reported and logged.
     */
    private boolean init() {
        boolean success = true;

        try {
            // Save program location
            programDir = new File(System.getProperty("user.dir", ".")).getPath();

            // programDir/JExpress serves as both the temp-file and log directory, so the updater
            // log is written next to the temp files.
            File dir = new File(programDir, "JExpress");
            // set this dir as the temporary directory for this application
            TempFiles.setDefaultDirectory(dir);

            // set this dir as the logging directory for this application
            Log.setUseTempDirectory(true);
            Log.setLogDir(dir.getPath());
            ErrorLog errors = ErrorLog.getLog();
            errors.setLogging(true);

            updateLog = new Log("updater");
        } catch (Throwable ex) {
            if (!updateProperties.getBooleanProperty("silentUpdate", false)) {
                UserNotices note = new UserNotices();
                note.awtNoteError("Unexpected error");
            }
            logError("Unexpected error", ex);
        }

        return success;
    }

    /**
     * Only builds the locale. A false result makes run() exit before any configuration or UI work.
     */
    private boolean setup() {
        boolean success = true;

        try {
            locale = new LocaleTranslator("jexpress.updater.resources");
        } catch (Throwable ex) {
            success = false;
            // The update properties are not loaded yet, so only the command line tells silent.
            if (!silentUpdate) {
                UserNotices note = new UserNotices();
                note.awtNoteError("Unexpected error setting up locale");
            }
            logError("Unexpected error setting up locale", ex);
        }

        return success;
    }

    /**
     * Order matters. configTempDir sets tempDirFile and updateDir, which the property filenames
     * and configUpdaterProperties use. Properties must be loaded before the silent flag is merged,
     * the look and feel is read, and URLs are derived. Any Throwable is caught and logged, leaving
     * false.
     */
    private boolean configureUpdater() {
        boolean success = false;

        try {
            success = configTempDir();
            if (success) {

                loadUpdaterProperties();

                // If it is a silent update, then set that fact in the properties. It may be set
                // either in the update properties or from the command line.
                boolean updaterSilent = updateProperties.getBooleanProperty("silentUpdate", false);
                log("updater set to silent via custom class: " + updaterSilent);
                // Either source forces silent mode on, and neither can switch off a true from the
                // other.
                if (silentUpdate || updaterSilent) {
                    updateProperties.setBooleanProperty("silentUpdate", true);
                    log("updater set to silent via command line: " + silentUpdate);
                }

                setLookAndFeel();

                configUpdaterProperties();

                log("Host name " + hostName);
                if (webUpdate) {
                    log("Update URL " + updateUrl);
                } else {
                    log("Update from " + updateUrl);
                }
                log("Update dir " + updateDir);
                log("Program dir " + programDir);

                if (programClass != null) {
                    log("Program main class: " + programClass);
                } else {
                    log("Update on-demand");
                }

                log("about to parse program args");

                // store the arguments
                if (programArgs != null) {
                    // Arguments are unquoted in place, so the launched program later gets the
                    // stripped values. Each one is also stored as programArg0, programArg1 and so
                    // on.
                    for (int i = 0; i < programArgs.length; i++) {
                        programArgs[i] = stripDoubleQuotes(programArgs[i]);
                        log("Arg [" + i + "] is " + programArgs[i]);
                        updateProperties.setProperty("programArg" + String.valueOf(i), programArgs[i]);
                    }
                }
            }
        } catch (Throwable th) {
            // A missing class is reported on the console when silent, or in a dialog otherwise,
            // and is always logged.
            if (th instanceof java.lang.NoClassDefFoundError) {
                if (updateProperties.getBooleanProperty("silentUpdate", false)) {
                    // Put in console log
                    System.out.println("Missing class. See errors.log for more details");
                } else {
                    UserNotices note = new UserNotices();
                    note.awtNoteError("Missing class. See errors.log for more details");
                }
                logError("Missing class", th);
            } else {
                logError("Unable to instantiate", th);
            }
        }

        return success;
    }

    private void configUpdaterProperties() {
        // retrieve the update control data
        updateUrl = userProperties.getProperty("downloadUrl");
        log("initial update url: " + updateUrl);
        if (updateUrl == null) {
            // We note the error but go on
            updateUrl = "";
            log("Error: downloadUrl not defined in update.control");
        }

        if (!updateUrl.endsWith("/")) {
            updateUrl = updateUrl + "/";
            log("update url after appending /: " + updateUrl);
        }
        String urlExtension = "updates";

        updateUrl = updateUrl + urlExtension;

        hostName = updateUrl;

        log("initial host name: " + hostName);

        // strip path segments until only the scheme and host remain
        if (hostName.lastIndexOf('/') != -1) {
            int firstOffset = hostName.indexOf("//");
            int secondOffset = hostName.lastIndexOf('/');
            while (firstOffset + 1 < secondOffset && firstOffset != -1 && secondOffset > 0) {
                hostName = hostName.substring(0, secondOffset);
                firstOffset = hostName.indexOf("//");
                secondOffset = hostName.lastIndexOf('/');
                log("host name: " + hostName);
                log("first index: " + firstOffset);
                log("last index: " + secondOffset);
            }
        }

        log("final host name: " + hostName);

        // If the URL starts with local://, we assume it should be a disk operation rather than a web operation
        String local = "local://";

        int offset = updateUrl.indexOf(local);
        if (offset >= 0) {
            webUpdate = false;
            updateUrl = updateUrl.substring(offset + local.length());
            // The URL beginning with local:// needs to be converted to a local path
            updateUrl = updateUrl.replace('/', File.separatorChar);
            updateUrl = updateUrl.replace('|', ':');
            log("update url as dir: " + updateUrl);
            offset = hostName.indexOf("://");
            if (offset != -1) {
                hostName = hostName.substring(offset + "://".length());
                log("host name after stripping :// " + hostName);
            }
        }

        // The updateUrl and updateDir are both stored for easy access
        updateProperties.setProperty("hostName", hostName);
        updateProperties.setProperty("updateUrl", updateUrl);
        updateProperties.setProperty("updateDir", updateDir);
        updateProperties.setProperty("programDir", programDir);
        updateProperties.setBooleanProperty("webUpdate", webUpdate);

        // filesUpdatedOk starts out true before the wizard runs.
        updateProperties.setBooleanProperty("filesUpdatedOk", true);

        if (programClass != null) {
            updateProperties.setProperty("programClass", programClass);
        }

        // Copies programName into the update properties, or "" when update.control lacks it.
        if (userProperties != null) {
            String programName = userProperties.getProperty("programName", "");
            updateProperties.setProperty("programName", programName);
        }
    }

    /**
     * Strips only when the argument both starts and ends with a quote, removing the first quote
     * and the last one. For example, "\"my file\"" becomes my file, and any inner quotes are kept.
     */
    private String stripDoubleQuotes(String arg) {
        // Arguments passed in double quotes come out as part of the arg, so
        // must be stripped.
        if (arg.startsWith(Quote) && arg.endsWith(Quote)) {
            String temp = arg.substring(1);
            int index = temp.lastIndexOf(Quote);
            arg = temp.substring(0, index);
        }

        return arg;
    }

    /**
     * Recomputes programDir/JExpress, as init does, and derives updateDir inside it.
     */
    private boolean configTempDir() {
        boolean success = true;

        // The temporary directory is <programDir>/JExpress
        tempDirFile = new File(programDir, "JExpress");

        try {
            // set up the temp file framework
            TempFiles.setDefaultDirectory(tempDirFile);
            updateDir = new File(tempDirFile, "updates").getPath();
        } catch (Exception ex) {
            success = false;
            // We can't do much without this information
            if (updateProperties.getBooleanProperty("silentUpdate", false)) {
                // Put in console log
                System.out.println("Bad program directory name: " + programDir);
            } else {
                UserNotices note = new UserNotices();
                note.awtNoteError("Bad program directory name: " + programDir);
            }
        }

        return success;
    }

    /**
     * Loads the update properties, then the user properties.
     *
     */
    private void loadUpdaterProperties() {
        // loadUpdatePropertyList loads from jex.control
        loadUpdatePropertyList();

        // loadUserPropertyList loads from update.control
        loadUserPropertyList();
    }

    private void setLookAndFeel() {
        // Set the minimized icon, then the LookAndFeel, defaulting to the native one.

        String lookAndFeelClassname = updateProperties.getProperty("lookAndFeel");

        setMinimizedIcon();

        LookAndFeel.set(lookAndFeelClassname, "Native");
    }

    /**
     * Lays out the logo panel and the wizard box according to the
     * configured image position.
     *
     */
    private void createPanel() {
        // The wizard is added with constraints c (fill BOTH, weights 1), so it takes any extra
        // space, while the logo uses the control's defaults.
        int margin = UiLayoutUtilities.getDefaultMargin();
        EmptyBorder outsideBorder = new EmptyBorder(margin, margin, margin, margin);

        log("Creating panels");

        updaterPanel = new JPanel();
        updaterPanel.setLayout(new BorderLayout());

        JPanel topPanel = new JPanel();
        GridBagControl control = new GridBagControl(topPanel);
        GridBagConstraints c = control.getConstraints();

        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        c.weighty = 1.0;

        // test the position
        String position = updateProperties.getProperty("installImagePosition", BorderLayout.WEST);
        log("position of image: " + position);

        if (position.equals(BorderLayout.WEST)) {
            control.add(createLogoPanel());
            control.addBlankCell();
            control.add(c, createWizardBox());
        } else if (position.equals(BorderLayout.NORTH)) {
            control.add(createLogoPanel());
            control.addBlankRow();
            control.add(c, createWizardBox());
        } else if (position.equals(BorderLayout.EAST)) {
            control.add(c, createWizardBox());
            control.addBlankCell();
            control.add(createLogoPanel());
        } else if (position.equals(BorderLayout.SOUTH)) {
            control.add(c, createWizardBox());
            control.addBlankRow();
            control.add(createLogoPanel());
        }

        JPanel wrapper = new JPanel();
        wrapper.setLayout(new BorderLayout());
        wrapper.setBorder(outsideBorder);
        wrapper.add(topPanel);

        updaterPanel.add(wrapper);
    }

    /**
     * Creates updateWizard, which startWizard later relies on. It receives only the command-line
     * silent flag.
     */
    private Box createWizardBox() {
        Box wizardBox = Box.createVerticalBox();

        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        panel.setBorder(BorderFactory.createLoweredBevelBorder());

        log("Instantiating wizard panel");

        updateWizard = new UpdateWizard(this);
        updateWizard.setSilent(silentUpdate);
        updateWizard.buildWizard();

        log("Done instantiating and building wizard panel");

        panel.add(updateWizard, BorderLayout.CENTER);

        wizardBox.add(panel);

        return wizardBox;
    }

    /**
     * Also stores the panel in logoPanel for getLogoPanel. A missing image leaves the panel empty,
     * but it is still framed.
     */
    private JPanel createLogoPanel() {

        logoPanel = new JPanel();
        logoPanel.setLayout(new BorderLayout());

        // create a logo panel
        String filename = getImageFilename("installImageFilename");

        ButtonsIcons buttonsIcons = new ButtonsIcons();
        ImageIcon image = buttonsIcons.getIcon(filename);

        if (image != null) {
            JLabel logo = new JLabel(image);
            logoPanel.add(logo, BorderLayout.CENTER);

            // Struts as wide and as tall as the image keep the panel at least the image's size on
            // both axes.
            logoPanel.add(Box.createHorizontalStrut(image.getIconWidth()), BorderLayout.NORTH);
            logoPanel.add(Box.createVerticalStrut(image.getIconHeight()), BorderLayout.WEST);

            log("Image width is " + image.getIconWidth());
            log("Image height is " + image.getIconHeight());
        }

        return UiLayoutUtilities.addDoubleBevel(logoPanel, 1);
    }

    /**
     * Keeps only the last name component, after turning both '\' and '/' into the platform
     * separator so either style works; "images\logo.png" becomes logo.png. A missing or empty key
     * gives the default jexupd.jpg.
     */
    private String getImageFilename(String imageFileKey) {
        String filename;
        // Get the name of our image file from the control file
        // We only use the filename, not the path
        String pathname = updateProperties.getProperty(imageFileKey);
        if (pathname != null && pathname.length() > 0) {
            pathname = pathname.trim();
            pathname = pathname.replace('\\', File.separatorChar);
            pathname = pathname.replace('/', File.separatorChar);
            filename = new File(pathname).getName();
        } else {
            filename = "jexupd.jpg";
            log("using default icon file because no image defined");
        }

        log(imageFileKey + " filename: " + filename);

        return filename;
    }

    /**
     * Configuration runs in doInBackground; layout and wizard start follow in done().
     * configureUpdater's result is not checked, so done() lays out the frame even after a
     * configuration failure.
     */
    private class UpdaterSwingWorker extends SwingWorker {

        public UpdaterSwingWorker() {
        }

        @Override
        public Object doInBackground() {
            Object result = null;

            configureUpdater();
            result = new Object();
            log("Configured the updater");

            return result;
        }

        @Override
        public void done() {

            layoutFrame();
            log("Frame prepared");

            startWizard();
            log("Wizard started");
        }

    }

    /**
     * Swaps in a new updater jar when one is present, then marks the update finished.
     */
    private class UpdateUpdater extends Thread {

        public UpdateUpdater() {
        }

        /**
         * Replaces the updater jar with the new one, keeping a copy of the old jar.
         *
         */
        @Override
        public synchronized void run() {
            updatingUpdater = true;
            File jexInstallDir = new File(programDir, "JExpress");
            File file = new File(jexInstallDir, NewUpdaterJarFilename);
            if (file.exists()) {
                log("starting to update updater");
                String jexInstallPath = file.getParent();
                File oldUpdaterJar = new File(jexInstallPath, "Old" + UpdaterJarFilename);
                File updaterJar = new File(jexInstallPath, UpdaterJarFilename);
                // Temp files are cleared before the jar copies.
                TempFiles.delete();
                try {
                    // The old backup is deleted first, then the current jar is copied to
                    // OldJExpressUpdater.jar, the new jar is copied over JExpressUpdater.jar, and
                    // the new file is removed. A failure partway is logged and leaves the files as
                    // they are at that point.
                    oldUpdaterJar.delete();
                    FileSystem.copyFile(updaterJar, oldUpdaterJar);
                    FileSystem.copyFile(file, updaterJar);
                    // The new jar has been copied into place
                    file.delete();
                    log("finished updating updater");
                } catch (Exception x) {
                    logError(x);
                }
            }
            // Set even when no new jar exists or the copy failed, so closing the window no longer
            // asks, and exit() stops waiting once updatingUpdater is cleared.
            updateProperties.setBooleanProperty("finishedUpdate", true);
            updatingUpdater = false;
        }
    }

    /**
     * Without convertAPI it exits on its first run; with one it is scheduled repeatedly and exits
     * only once the notice is finished.
     */
    private class ExitTimer extends TimerTask {

        JExpressConvertAPI convertAPI = null;

        public ExitTimer() {
            log("exit timer started");
        }

        public ExitTimer(JExpressConvertAPI convertAPI) {
            this.convertAPI = convertAPI;
            log("exit timer started");
        }

        /**
         * synchronized here locks the task object, not the Updater.
         */
        @Override
        public synchronized void run() {
            if (convertAPI == null) {
                exit();
            } else if (convertAPI.finishedNotice()) {
                log("sent notice ok: " + convertAPI.noticeSentOk());
                exit();
            } else {
                // Not finished yet: the next one-second tick checks again.
                log("not finished");
            }
        }
    }

    /**
     * Timer tasks run on the Timer's own thread, so the hiding is passed to
     * SwingUtilities.invokeLater to run on the Swing event thread.
     */
    private class HideTimer extends TimerTask {

        @Override
        public synchronized void run() {

            // Hide the updater on the event dispatch thread
            SwingUtilities.invokeLater(
                    new Runnable() {

                        public void run() {
                            if (updaterPanel != null) {
                                log("Hiding updater panel");
                                updaterPanel.setVisible(false);
                                log("Updater panel hidden");
                            }
                            log("Hiding updater frame");
                            setVisible(false);
                            log("Updater frame hidden");
                        }
                    });
        }
    }

    /**
     * Holds the name and URL for the stop notice sent once the launched program's thread ends.
     */
    private class ProgramTimer extends TimerTask {

        String programName, updateUrl;

        public ProgramTimer(String program, String url) {
            programName = program;
            updateUrl = url;
        }

        @Override
        public synchronized void run() {
            // Checked once a second. The launched program is treated as ended when its thread is
            // gone, and that sends the "stop" notice once and starts the polling exit timer.
            if (programThread == null || !programThread.isAlive()) {
                // Cancelled first so this task never runs again and sends only one stop notice.
                cancel();
                // The program has shut down, so send a stop notice
                JExpressConvertAPI convertAPI = new JExpressConvertAPI(programName, updateUrl, "stop");
                runningProgram = false;
                log("Program finshed");

                startExitTimer(convertAPI);
            }
        }
    }

    /**
     * Holds the launch parameters for JRE.execApp. A failure resets runningProgram, so the next
     * exit() disposes the frame.
     */
    private class ProgramThread extends Thread {

        String programName, cmd, classpath, jvmParameters, programIcon;
        File dir;
        boolean useJavaConsole;

        public ProgramThread(String pName, String pIcon, String command, String path, String parameters, File fileDir, boolean javaConsole) {
            programName = pName;
            programIcon = pIcon;
            cmd = command;
            classpath = path;
            jvmParameters = parameters;
            dir = fileDir;
            useJavaConsole = javaConsole;
        }

        @Override
        public void run() {
            try {
                JRE.execApp(programName, programIcon, cmd, classpath, jvmParameters, dir, useJavaConsole);
            } catch (Exception exc) {
                runningProgram = false;
                logError(exc);
                log(exc.getMessage());
            }
        }
    }

    /**
     * Routes window closing to closeUpdater, which may ask before exiting.
     */
    private class UpdaterWindow extends WindowAdapter {

        /**
         * Called when the window is closing.
         *
         * @param event information about the event
         *
         */
        @Override
        public void windowClosing(WindowEvent event) {
            // Close the updater only if this frame is the source of the event
            if (event.getSource() == Updater.this) {
                closeUpdater();
            }
        }
    }
}
