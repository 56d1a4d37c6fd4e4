/*
 * Reads os.name once, lower-cased, and answers platform questions by prefix match; it also offers
 * a sleep that swallows interruption.
 */
package com.valbeza.runtime;

/**
 * Tells which operating system this JVM runs on, from the os.name property, and sleeps.
 */
public class OS {

    /**
     * A missing property gives an empty string, so every is* test then returns false; lower-casing
     * lets the prefixes match whatever case the JVM reports.
     */
    private static final String OsName = System.getProperty("os.name", "").toLowerCase();

    public static boolean isWindows() {
        return OsName.startsWith("windows");
    }

    /**
     * True on any Mac, macOS included.
     */
    public static boolean isMac() {
        // Any name starting with "mac os x" also starts with "mac", so isMacOsX() being true means
        // isMac() is true as well.
        return OsName.startsWith("mac");
    }

    public static boolean isMacOsX() {
        return OsName.startsWith("mac os x");
    }

    public static boolean isLinux() {
        return OsName.startsWith("linux");
    }

    public static boolean isSolaris() {
        return OsName.startsWith("sunos") || OsName.startsWith("solaris");
    }

    /**
     * Sleeps for ms milliseconds; an interruption just ends the sleep early.
     */
    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }
}
