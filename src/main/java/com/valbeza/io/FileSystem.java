/*
 * Copies single files and whole folder trees and deletes trees, all through java.io.File.
 * copyDirectory walks the source tree and hands each file to copyFile, which makes the target's
 * parent folders and streams the bytes through copy.
 */
package com.valbeza.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies and removes files and folders.
 */
public class FileSystem {

    /**
     * Copies from to to, making to's parent folders.
     *
     * @throws java.io.FileNotFoundException when from is missing
     */
    public static void copyFile(File from, File to) throws IOException {
        // The source is opened first, so a missing source throws before any target folder is made.
        InputStream in = new FileInputStream(from);
        try {
            File parent = to.getAbsoluteFile().getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            // copy closes the output stream; the finally here closes the input.
            copy(in, new FileOutputStream(to));
        } finally {
            in.close();
        }
    }

    /**
     * Copies every file under from to the same relative path under to, overwriting.
     */
    public static void copyDirectory(String from, String to) throws IOException {
        copyDirectory(new File(from), new File(to));
    }

    /**
     * Removes the folder and all in it.
     */
    public static void removeDirectory(File dir) {
        // listFiles is null when dir is a plain file or cannot be listed; dir.delete() below still
        // runs then. Delete failures are ignored.
        File[] files = dir.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    removeDirectory(files[i]);
                } else {
                    files[i].delete();
                }
            }
        }
        // The folder is deleted last because File.delete fails on a folder that still holds
        // entries.
        dir.delete();
    }

    /**
     * Copies the stream into out, then closes out.
     */
    static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count = in.read(buffer);
            // read returns -1 at the end of the stream, which stops the loop.
            while (count > 0) {
                out.write(buffer, 0, count);
                count = in.read(buffer);
            }
        } finally {
            out.close();
        }
    }

    private static void copyDirectory(File from, File to) throws IOException {
        File[] files = from.listFiles();
        // Folders are made only as files are copied into them, so an empty source folder gives no
        // target folder.
        if (files == null) {
            throw new IOException("unable to list " + from.getPath());
        }
        for (int i = 0; i < files.length; i++) {
            File target = new File(to, files[i].getName());
            if (files[i].isDirectory()) {
                copyDirectory(files[i], target);
            } else {
                copyFile(files[i], target);
            }
        }
    }
}
