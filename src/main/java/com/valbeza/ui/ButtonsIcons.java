/*
 * Turns a named data stream into an ImageIcon: the bytes are read fully into memory, decoded, and
 * accepted only when decoding completed, with each failure logged to ErrorLog.
 */
package com.valbeza.ui;

import com.valbeza.io.ErrorLog;
import com.valbeza.util.DataFinder;

import java.awt.MediaTracker;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.ImageIcon;

/**
 * Loads the images used for icons, buttons and logos from the program's data files.
 */
public class ButtonsIcons {

    /**
     * Reads the image through DataFinder.
     *
     * @return the icon, or null when there is no such image or it can't be read
     */
    public ImageIcon getIcon(String name) {
        ImageIcon icon = null;

        // With a null stream nothing is logged and null is returned.
        InputStream stream = DataFinder.getStream(name);
        if (stream != null) {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count = stream.read(buffer);
                // read returns -1 at the end of the stream, which ends the loop; with a non-empty
                // buffer it never returns 0.
                while (count > 0) {
                    bytes.write(buffer, 0, count);
                    count = stream.read(buffer);
                }

                ImageIcon image = new ImageIcon(bytes.toByteArray());
                // ImageIcon(byte[]) waits for loading, so the status is final here; an ERRORED or
                // ABORTED image is logged and dropped.
                if (image.getImageLoadStatus() == MediaTracker.COMPLETE) {
                    icon = image;
                } else {
                    ErrorLog.getLog().write("unable to load image " + name);
                }
            } catch (IOException e) {
                ErrorLog.getLog().write("unable to read image " + name);
                ErrorLog.getLog().write(e);
            } finally {
                try {
                    // Closing runs on every path, including after a read failure.
                    stream.close();
                } catch (IOException ignored) {
                }
            }
        }

        return icon;
    }
}
