/*
 * Defines the string keys under which update settings and results are stored in the property lists
 * passed between the update classes, plus five panel names.
 */
package com.valbeza.JExpress.Updater;

/**
 *	Property names passed between various classes in the update.
 */
public interface UpdatePropertyNames {

    /**
     * Server login keys, kept separate from the proxy login keys below.
     */
    public static final String UpdateUserName = "userName";
    public static final String UpdatePassword = "password";

    public static final String ProxyHost = "proxyHost";
    public static final String ProxyPort = "proxyPort";
    public static final String ProxyUserName = "proxyUserName";
    public static final String ProxyPassword = "proxyPassword";

    public static final String HostName = "hostName";
    public static final String UpdateUrl = "updateUrl";
    /**
     * UpdateDir is the local directory that UpdateFilesPanel copies, as a whole tree, into
     * ProgramDir.
     */
    public static final String UpdateDir = "updateDir";

    public static final String ProgramArg = "programArg";
    public static final String ProgramDir = "programDir";
    public static final String ProgramClass = "programClass";
    public static final String ProgramName = "programName";
    public static final String ProgramIcon = "programIcon";
    public static final String TotalObsoleteFiles = "totalObsoleteFiles";
    /**
     * Read by UpdateFilesPanel as a count; zero skips its copy step.
     */
    public static final String TotalNewFiles = "totalNewFiles";

    public static final String OldManifestFilename = "oldManifestFilename";
    public static final String NewManifestFilename = "newManifestFilename";
    public static final String TotalFileCount = "totalFileCount";
    public static final String TotalFileSize = "totalFileSize";

    /**
     * UpdateFilesPanel both reads and writes FullUpdateOk, so a false value coming in suppresses
     * its copy and cleanup.
     */
    public static final String FullUpdateOk = "fullUpdateOk";
    public static final String FilesUpdatedOk = "filesUpdatedOk";
    public static final String FinishedUpdate = "finishedUpdate";

    public static final String SilentUpdate = "silentUpdate";

    /**
     * Set true when a new updater jar is staged as NewJExpressUpdater.jar, and false when none was
     * downloaded.
     */
    public static final String NewUpdater = "newUpdater";

    public static final String MaxMinsToDownloadFile = "maxMinsToDownloadFile";
    /**
     * These two keys keep install in their stored strings, so property files must use those
     * strings rather than the constant names.
     */
    public static final String UpdateImageFilename = "installImageFilename";
    public static final String UpdateImagePosition = "installImagePosition";

    public static final String UpdateButtonsPosition = "installButtonsPosition";

    /**
     * Holds a comma-separated list of menu file names, relative to the program directory.
     */
    public static final String JavaMenus = "javaMenus";
    /**
     * Holds the name of the panel that failed; UpdateFilesPanel stores its own name here before
     * returning to the last active panel.
     */
    public static final String ErrorInPanel = "errorInPanel";
    public static final String JvmParameters = "jvmParameters";
    /**
     * Read from both the user and the JEX property lists; after separator conversion, '|' in its
     * value becomes ':'.
     */
    public static final String UserClasspath = "userClasspath";
    public static final String UseJavaConsole = "useJavaConsole";
    public static final String LastError = "lastError";
    public static final String WebAuthorizationFailed = "webAuthorizationFailed";
    public static final String WebUpdate = "webUpdate";
    public static final String ShowOverallProgress = "showOverallProgress";
    public static final String ShowFileProgress = "showFileProgress";
    public static final String CustomBeforeUpdate = "customBeforeUpdate";
    public static final String CustomAfterGetFileList = "customAfterGetFileList";
    public static final String CustomAfterFilesCompared = "customAfterFilesCompared";
    public static final String CustomAfterFilesDownloaded = "customAfterFilesDownloaded";
    public static final String CustomAfterUpdate = "customAfterUpdate";
    
    public static final String TrackConversions = "trackConversions";
    
    public static final String FollowRedirections = "followRedirections";
    public static final String FollowPermanentRedirections = "followPermanentRedirections";
    
    /**
     * Obsolete files are removed only when this is true; UpdateFilesPanel reads it with a default
     * of false.
     */
    public static final String DeleteObsoleteFiles = "deleteObsoleteFiles";
    

    public final static String GetFileListPanelName	= "GetFileListPanel";
    public final static String CompareFilesPanelName = "CompareFilesPanel";
    public final static String DownloadFilesPanelName = "DownloadFilesPanel";
    /**
     * The value UpdateFilesPanel returns from getName and writes under ErrorInPanel on failure.
     */
    public final static String UpdateFilesPanelName = "UpdateFilesPanel";
    public final static String FinalPanelName		= "FinalPanel";
}
