/*
 * Wraps chmod and ln -s as Exec.runCommand calls, with each argument as its own array element, and
 * turns any exception into a LangUtilities.rememberError entry so callers carry on; it also builds
 * paths under java.io.tmpdir.
 */
package com.valbeza.runtime;

import com.valbeza.lang.LangUtilities;

import java.io.File;

/**
 * Runs the Unix file commands the menus need, and names files in the temporary folder. chmod
 * and ln do not throw; a failure is remembered through LangUtilities.
 */
public class UnixCommands {

    /**
     * Sets the permissions of path to the octal mode, such as "0754".
     */
    public static void chmod(String mode, String path) {
        try {
            Exec.runCommand(new String[] {"chmod", mode, path});
        } catch (Exception exc) {
            // The message carries both mode and path, so the remembered error shows which call
            // failed.
            LangUtilities.rememberError("unable to chmod " + mode + " " + path, exc);
        }
    }

    /**
     * Makes link a symbolic link to target.
     */
    public static void ln(String target, String link) {
        try {
            Exec.runCommand(new String[] {"ln", "-s", target, link});
        } catch (Exception exc) {
            LangUtilities.rememberError("unable to link " + link + " to " + target, exc);
        }
    }

    public static String getTempDir() {
        return System.getProperty("java.io.tmpdir");
    }

    /**
     * The path of a file of that name in the temporary folder.
     */
    public static String tempFilename(String name) {
        // File joins the folder and the name with the platform separator, so tmpdir "/tmp" and
        // name "a.log" give "/tmp/a.log".
        return new File(getTempDir(), name).getPath();
    }
}
