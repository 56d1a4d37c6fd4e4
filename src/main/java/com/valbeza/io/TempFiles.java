/*
 * Holds one static default folder and the list of files getFile has handed out, so delete() can
 * remove exactly those files and then forget them.
 */
package com.valbeza.io;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

/**
 * Temporary files, kept in one default folder. delete() removes only the files handed out by
 * getFile: the folder itself may hold other files.
 */
public class TempFiles {

    private static File defaultDirectory = null;
    private static List files = new Vector();

    /**
     * Makes the folder if needed.
     *
     * @throws IOException when the folder can't be made
     */
    public static void setDefaultDirectory(File dir) throws IOException {
        dir.mkdirs();
        // mkdirs returns false when the folder already exists, so the outcome is judged by
        // isDirectory instead.
        if (!dir.isDirectory()) {
            throw new IOException("unable to make directory " + dir.getPath());
        }
        defaultDirectory = dir;
    }

    public static File getDefaultDirectory() {
        return defaultDirectory;
    }

    /**
     * A file of that name in the default folder, remembered for delete().
     */
    public static File getFile(String name) {
        // Before setDefaultDirectory, the folder is null and File gives a name relative to the
        // working folder.
        File file = new File(defaultDirectory, name);
        files.add(file);

        return file;
    }

    public static void delete() {
        for (int i = 0; i < files.size(); i++) {
            ((File) files.get(i)).delete();
        }
        // The list is cleared even when a delete fails, so a failed file is not tried again.
        files.clear();
    }
}
