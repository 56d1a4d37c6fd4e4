/*
 * Keeps one shared Log named errors, made on the first getLog(), and drops every write until
 * setLogging(true).
 */
package com.valbeza.io;

/**
 * The one errors log, errors.log. Its writes are dropped until setLogging(true).
 */
public class ErrorLog extends Log {

    private static ErrorLog errorLog = null;

    private boolean logging = false;

    private ErrorLog() {
        super("errors");
    }

    public static synchronized ErrorLog getLog() {
        if (errorLog == null) {
            errorLog = new ErrorLog();
        }

        return errorLog;
    }

    public void setLogging(boolean on) {
        logging = on;
    }

    /**
     * Log.write(Throwable) calls this method, so stack traces are dropped too while logging is
     * off.
     */
    public void write(String message) {
        if (logging) {
            super.write(message);
        }
    }
}
