/*
 * Writes a classpath into a Mac bundle's Info.plist as one string element per entry, passing each
 * entry through Exec.unquote; the caller copies the surrounding plist lines itself.
 */
package com.valbeza.runtime;

import java.io.BufferedReader;
import java.io.File;
import java.io.PrintWriter;
import java.util.StringTokenizer;

/**
 * Writes the classpath of a Mac application bundle's Info.plist.
 */
public class MacOS {

    /**
     * Writes each classpath entry (split at File.pathSeparator) as a string line of the
     * ClassPath array. The caller has copied the array's opening line and prints its closing
     * line afterwards; in is left unread.
     */
    public static void insertClasspath(String classpath, BufferedReader in, PrintWriter out) {
        // StringTokenizer skips empty tokens, so doubled separators write no empty line and an
        // empty classpath writes nothing.
        StringTokenizer entries = new StringTokenizer(classpath, File.pathSeparator);
        while (entries.hasMoreTokens()) {
            out.println("<string>" + Exec.unquote(entries.nextToken()) + "</string>");
        }
    }
}
