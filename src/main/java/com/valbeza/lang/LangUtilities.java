/*
 * Keeps a single static last error, a message and an exception. Callers clear it with clearError
 * before an operation and test it with isError after; getResourceAsStream records its failures
 * there too.
 */
package com.valbeza.lang;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Remembers the last error for callers that report failure by a return value, and finds
 * class-path resources.
 */
public class LangUtilities {

    private static String lastError = null;
    private static Exception lastException = null;

    public static void rememberError(Exception exc) {
        // The message may be null, yet isError still reports the error through the remembered
        // exception.
        rememberError(exc.getMessage(), exc);
    }

    public static void rememberError(String error) {
        rememberError(error, null);
    }

    public static void rememberError(String error, Exception exc) {
        lastError = error;
        lastException = exc;
    }

    public static boolean isError() {
        return lastError != null || lastException != null;
    }

    public static String getLastError() {
        return lastError;
    }

    public static Exception getLastException() {
        return lastException;
    }

    public static void clearError() {
        lastError = null;
        lastException = null;
    }

    /**
     * Looks with the thread's context class loader, then with this class's loader. Returns null
     * after remembering a FileNotFoundException that names the resource.
     */
    public static InputStream getResourceAsStream(String name) {
        InputStream stream = null;

        // getContextClassLoader can return null, so that loader is skipped then.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader != null) {
            stream = loader.getResourceAsStream(name);
        }
        if (stream == null) {
            stream = LangUtilities.class.getClassLoader().getResourceAsStream(name);
        }
        if (stream == null) {
            // Success does not clear an earlier error, so isError can stay true after a resource
            // is found.
            rememberError(new FileNotFoundException("resource not found: " + name));
        }

        return stream;
    }
}
