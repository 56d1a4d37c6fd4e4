/*
 * Turns command lines into argument arrays and runs them with ProcessBuilder and inheritIO.
 * getCommandAsStringArray does the splitting and getArguments strips quotes from its parts. The
 * run methods differ in whether they wait and whether they check the exit code.
 */
package com.valbeza.runtime;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

/**
 * Splits command lines and runs commands as separate processes. The processes share the
 * updater's standard input, output and error.
 */
public class Exec {

    private static final char Quote = '"';
    private static final char Space = ' ';

    /**
     * Splits command at spaces outside double quotes. Each part keeps its quotes, so it can be
     * found in the command again: Main -v "my file" gives Main, -v and "my file".
     */
    public static String[] getCommandAsStringArray(String command) {
        Vector parts = new Vector();
        StringBuffer part = new StringBuffer();
        boolean inQuotes = false;

        for (int i = 0; i < command.length(); i++) {
            char c = command.charAt(i);
            // Runs of spaces give no empty parts, and only the space character splits: tabs stay
            // inside a part.
            if (c == Space && !inQuotes) {
                if (part.length() > 0) {
                    parts.add(part.toString());
                }
                part.setLength(0);
            }
            else {
                if (c == Quote) {
                    // A quote may open or close mid-part, so a"b c"d stays one part, and an
                    // unclosed quote keeps the rest of the line in one part.
                    inQuotes = !inQuotes;
                }
                part.append(c);
            }
        }
        // An empty or all-space command gives an empty array.
        if (part.length() > 0) {
            parts.add(part.toString());
        }

        String[] array = new String[parts.size()];
        parts.copyInto(array);
        return array;
    }

    /**
     * Splits command as getCommandAsStringArray does and takes the quotes off each part, as a
     * shell does before it hands the parts to a process.
     */
    public static String[] getArguments(String command) {
        String[] parts = getCommandAsStringArray(command);
        for (int i = 0; i < parts.length; i++) {
            parts[i] = unquote(parts[i]);
        }
        return parts;
    }

    /**
     * Returns text without its double quotes.
     */
    public static String unquote(String text) {
        // Every double quote goes, inner ones included; a part that was only "" becomes an empty
        // argument.
        return text.replace(String.valueOf(Quote), "");
    }

    /**
     * Returns arg in double quotes when it holds a space, else arg itself.
     */
    public static String quoteArg(String arg) {
        String quotedArg = arg;
        // Only a space triggers quoting: an arg with a tab comes back unquoted.
        if (arg.indexOf(Space) != -1) {
            quotedArg = Quote + arg + Quote;
        }
        return quotedArg;
    }

    /**
     * Runs the command and waits for it, throwing if it cannot start or exits with a code other
     * than zero.
     */
    public static void runCommand(String[] command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).inheritIO().start();
        int exitCode = process.waitFor();
        if (exitCode != 0) {
            // Only the first word names the failure: running cp a b that exits with 1 throws cp
            // exited with code 1.
            throw new IOException(command[0] + " exited with code " + exitCode);
        }
    }

    /**
     * Runs commandLine through /bin/sh -c in the folder dir and waits for it.
     */
    public static void runCommand(String commandLine, String dir)
            throws IOException, InterruptedException {
        ProcessBuilder builder = new ProcessBuilder(new String[] {"/bin/sh", "-c", commandLine});
        builder.directory(new File(dir));
        // Unlike the array form, the exit code is not checked; dir must be given, as new File with
        // a null path throws NullPointerException.
        builder.inheritIO().start().waitFor();
    }

    /**
     * Starts the command, split as by getArguments, without waiting for it.
     */
    public static void execCommand(String command) throws IOException {
        // The child keeps the updater's standard streams even though nothing waits for it.
        new ProcessBuilder(getArguments(command)).inheritIO().start();
    }
}
