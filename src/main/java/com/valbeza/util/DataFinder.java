/*
 * Turns a name into an input stream by trying three places in a fixed order: the working folder,
 * the folder TempFiles reports as its default, and then the class path through LangUtilities. The
 * first place that yields a stream wins. A file stream handed back is the caller's to close.
 */
package com.valbeza.util;

import com.valbeza.io.TempFiles;
import com.valbeza.lang.LangUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Finds a data file, such as a control file or an image, wherever the program keeps it.
 */
public class DataFinder {

    /**
     * Looks for the file as named (relative to the working folder), then for a file of that name
     * in the default temporary folder, then for a class-path resource.
     *
     * @return a stream on the first found, or null when there is none
     */
    public static InputStream getStream(String name) {
        InputStream stream = null;

        File file = new File(name);
        File tempDir = TempFiles.getDefaultDirectory();
        // A directory of the given name counts as absent, because isFile is false for it. The
        // temporary folder is tried only when no TempFiles default folder is missing.
        if (!file.isFile() && tempDir != null) {
            file = new File(tempDir, name);
        }

        try {
            if (file.isFile()) {
                stream = new FileInputStream(file);
            }
        } catch (IOException ignored) {
        }

        // Also reached when the file exists but cannot be opened, because the IOException above is
        // swallowed and stream stays null.
        if (stream == null) {
            stream = LangUtilities.getResourceAsStream(name);
        }

        return stream;
    }
}
