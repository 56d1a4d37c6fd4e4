package com.valbeza.io;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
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

        if (filename.toLowerCase().endsWith(PackedSuffix)) {
            String jarFilename = filename.substring(0, filename.length() - PackedSuffix.length());
            try {
                InputStream in = new GZIPInputStream(new FileInputStream(filename));
                try {
                    OutputStream out = new FileOutputStream(jarFilename);
                    try {
                        byte[] buffer = new byte[8192];
                        int count = in.read(buffer);
                        while (count > 0) {
                            out.write(buffer, 0, count);
                            count = in.read(buffer);
                        }
                    } finally {
                        out.close();
                    }
                } finally {
                    in.close();
                }
                ok = true;
            } catch (IOException e) {
                ErrorLog.getLog().write("unable to unpack " + filename);
                ErrorLog.getLog().write(e);
            }
        } else {
            ErrorLog.getLog().write("not a packed jar file: " + filename);
        }

        return ok;
    }
}
