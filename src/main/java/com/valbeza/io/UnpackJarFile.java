/*
 * Gunzips a downloaded file into the jar it names, copying through FileSystem.copy and reporting
 * failure by return value and the errors log.
 */
package com.valbeza.io;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * Unpacks a jar downloaded in gzipped form: X.jar.jex.gz becomes X.jar beside it.
 */
public class UnpackJarFile {

    private static final String PackedSuffix = ".jex.gz";

    /**
     * @return true when X.jar was written; a failure is logged
     */
    public boolean unpack(String filename) {
        boolean ok = false;

        // The suffix is matched without regard to case, and its seven characters are cut:
        // lib/App.JAR.JEX.GZ gives lib/App.JAR.
        if (filename.toLowerCase().endsWith(PackedSuffix)) {
            String jarFilename = filename.substring(0, filename.length() - PackedSuffix.length());
            try {
                InputStream in = new GZIPInputStream(new FileInputStream(filename));
                try {
                    // copy closes the jar file it writes; an existing jar of that name is
                    // overwritten.
                    FileSystem.copy(in, new FileOutputStream(jarFilename));
                } finally {
                    in.close();
                }
                ok = true;
            } catch (IOException e) {
                // These lines reach errors.log only after ErrorLog.setLogging(true).
                ErrorLog.getLog().write("unable to unpack " + filename);
                ErrorLog.getLog().write(e);
            }
        } else {
            ErrorLog.getLog().write("not a packed jar file: " + filename);
        }

        return ok;
    }
}
