/*
 * Each Log fixes its file in the constructor from the static settings. Every write opens that file
 * for appending, adds one line and closes it again, so lines from several Log objects of the same
 * name mix in one file.
 */
package com.valbeza.io;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Appends timestamped lines to <folder>/<name>.log. The folder is the one given to setLogDir,
 * else the default temporary folder once setUseTempDirectory(true) was called, else
 * java.io.tmpdir; it is fixed when the Log is made. Writing never throws.
 */
public class Log {

    private static String logDir = null;
    private static boolean useTempDirectory = false;

    private File file;

    /**
     * The static settings are read only here: setLogDir or setUseTempDirectory called later does
     * not move an existing Log.
     */
    public Log(String name) {
        String dir = logDir;
        if (dir == null && useTempDirectory && TempFiles.getDefaultDirectory() != null) {
            dir = TempFiles.getDefaultDirectory().getPath();
        }
        if (dir == null) {
            dir = System.getProperty("java.io.tmpdir");
        }
        file = new File(dir, name + ".log");
    }

    public static void setLogDir(String dir) {
        logDir = dir;
    }

    public static void setUseTempDirectory(boolean useTemp) {
        useTempDirectory = useTemp;
    }

    public synchronized void write(String message) {
        // A file that cannot be opened loses the message without any sign.
        try {
            PrintWriter out = new PrintWriter(new FileWriter(file, true));
            // Each line starts with the time as year-month-day hour:minute:second.millis, then a
            // space and the message.
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
            out.println(time + " " + message);
            out.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Writes the stack trace; null writes nothing.
     */
    public void write(Throwable throwable) {
        if (throwable != null) {
            StringWriter trace = new StringWriter();
            throwable.printStackTrace(new PrintWriter(trace));
            write(trace.toString());
        }
    }
}
