package com.valbeza.net;

import java.net.URL;

/**
 * Receives the progress of one WebFile download.
 */
public interface WebFileProgress {

    /**
     * The URL being fetched.
     */
    void setUrl(URL url);

    /**
     * The number of bytes in the chunk just read, not a running total.
     */
    void setBytesReceived(long bytes);

    /**
     * The length the server gives for the body, -1 when it gives none.
     */
    void setTotalBytes(long total);

    /**
     * Called with true once the whole body is written to the local file.
     */
    void setDone(boolean done);
}
