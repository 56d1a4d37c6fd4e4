/*
 * Downloads a URL to a file through HttpURLConnection, following redirects itself so it can choose
 * by status code and count them. getFile resets the results, opens a connection per hop with
 * openConnection, writes a 200 body through copy, and sets httpReturnCode, ok and status. The
 * optional WebFileProgress hears the url, the length and each chunk. Credentials, redirect choices
 * and maxWait are set before getFile and apply to every hop and every later call.
 */
package com.valbeza.net;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Base64;

/**
 * Downloads one HTTP or HTTPS URL to a local file over HttpURLConnection. Failures are not
 * thrown; they show in getHttpReturnCode(), isOk() and getStatus().
 */
public class WebFile {

    private static final String Ok = "Ok";
    private static final int BufferSize = 8192;
    /**
     * The same limit HttpURLConnection uses when it follows redirects itself.
     */
    private static final int MaxRedirects = 20;

    private WebFileProgress progress = null;
    private String username = null;
    private String password = null;
    private String proxyUsername = null;
    private String proxyPassword = null;
    private boolean followRedirections = true;
    private boolean followPermanentRedirections = true;
    /**
     * Zero, or a negative value, sets no deadline.
     */
    private long maxWait = 0;

    private int httpReturnCode = 0;
    private boolean ok = false;
    private String status = "";

    public void setWebFileProgress(WebFileProgress progress) {
        this.progress = progress;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setProxyUsername(String proxyUsername) {
        this.proxyUsername = proxyUsername;
    }

    public void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }

    /**
     * Whether 302, 303 and 307 redirects are followed; they are unless turned off.
     */
    public void setFollowRedirections(boolean follow) {
        followRedirections = follow;
    }

    /**
     * Whether 301 and 308 redirects are followed; they are unless turned off.
     */
    public void setFollowPermanentRedirections(boolean follow) {
        followPermanentRedirections = follow;
    }

    /**
     * The longest the whole download may take, in milliseconds. Zero, the default, is no limit.
     */
    public void setMaxWait(long ms) {
        maxWait = ms;
    }

    public int getHttpReturnCode() {
        return httpReturnCode;
    }

    /**
     * True when the last getFile received a 200 and wrote the whole body.
     */
    public boolean isOk() {
        return ok;
    }

    /**
     * "Ok", "Error code: reason" for an HTTP failure, or the exception's message.
     */
    public String getStatus() {
        return status;
    }

    /**
     * Fetches url into local. The local file is written only once a 200 has come.
     */
    public void getFile(String url, File local) {
        // Results are reset first, so each call reports only its own outcome.
        httpReturnCode = 0;
        ok = false;
        status = "";

        // The deadline is absolute: with maxWait 10000, every hop and chunk must finish within ten
        // seconds of this point.
        long deadline = 0;
        if (maxWait > 0) {
            deadline = System.currentTimeMillis() + maxWait;
        }

        HttpURLConnection connection = null;
        try {
            // A URL that is not HTTP, such as file:, makes the cast in openConnection throw
            // ClassCastException, which ends in the catch below.
            URL current = new URL(url);
            if (progress != null) {
                progress.setUrl(current);
            }

            int redirects = 0;
            boolean redirected = true;
            while (redirected) {
                redirected = false;
                connection = openConnection(current, deadline);
                httpReturnCode = connection.getResponseCode();

                String location = connection.getHeaderField("Location");
                // A hop is followed only with a Location, a code isFollowed accepts and fewer than
                // 20 hops so far; otherwise the 3xx itself becomes the result, and status reads
                // Error 302 with the server's reason.
                if (location != null && isFollowed(httpReturnCode) && redirects < MaxRedirects) {
                    connection.disconnect();
                    // A relative Location is resolved against the current URL, and a hop may
                    // change between http and https, which HttpURLConnection's own following does
                    // not do.
                    current = new URL(current, location);
                    redirects++;
                    redirected = true;
                }
            }

            if (httpReturnCode == HttpURLConnection.HTTP_OK) {
                long total = connection.getContentLengthLong();
                if (progress != null) {
                    progress.setTotalBytes(total);
                }

                long received = copy(connection.getInputStream(), local, deadline);
                // A length of -1 means the server gave none, so any received size counts as whole;
                // a short body, such as 600 of 1000 bytes, leaves ok false and the partial file in
                // place.
                if (total < 0 || received == total) {
                    ok = true;
                    status = Ok;
                    if (progress != null) {
                        progress.setDone(true);
                    }
                }
                else {
                    status = "received " + received + " of " + total + " bytes";
                }
            }
            else {
                String reason = connection.getResponseMessage();
                if (reason == null) {
                    reason = "";
                }
                // A 404 with reason Not Found gives status Error 404: Not Found.
                status = "Error " + httpReturnCode + ": " + reason;
            }
        } catch (Exception e) {
            ok = false;
            status = e.getMessage();
            // Some exceptions carry no message, so the class name and details from toString are
            // used.
            if (status == null) {
                status = e.toString();
            }
        } finally {
            if (connection != null) {
                // Only the last hop's connection is still open; earlier hops were disconnected in
                // the loop.
                connection.disconnect();
            }
        }
    }

    /**
     * Opens a connection that does not follow redirects itself, with the credentials set and the
     * time left before the deadline as its timeouts.
     */
    private HttpURLConnection openConnection(URL url, long deadline) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Turned off so getFile sees each 3xx and decides by its own settings.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);

        if (deadline > 0) {
            // timeLeft throws once the deadline has passed, so the timeout is always at least 1 ms
            // and never the 0 that means wait forever; it is capped at Integer.MAX_VALUE.
            int timeout = (int) Math.min(timeLeft(deadline), Integer.MAX_VALUE);
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
        }

        // Headers are sent only when both parts are set, and are set again on every hop.
        if (username != null && password != null) {
            connection.setRequestProperty("Authorization", basic(username, password));
        }
        if (proxyUsername != null && proxyPassword != null) {
            connection.setRequestProperty("Proxy-Authorization", basic(proxyUsername, proxyPassword));
        }

        return connection;
    }

    private boolean isFollowed(int code) {
        boolean follow = false;

        // Any other code, such as 304, is never followed.
        if (code == 302 || code == 303 || code == 307) {
            follow = followRedirections;
        }
        else if (code == 301 || code == 308) {
            follow = followPermanentRedirections;
        }

        return follow;
    }

    /**
     * Writes the body to local, telling the progress the size of each chunk.
     */
    private long copy(InputStream in, File local, long deadline) throws IOException {
        long received = 0;
        byte[] buffer = new byte[BufferSize];
        OutputStream out = new FileOutputStream(local);
        try {
            int count = in.read(buffer);
            while (count != -1) {
                out.write(buffer, 0, count);
                received += count;
                if (progress != null) {
                    progress.setBytesReceived(count);
                }
                // The deadline is checked after each chunk because the read timeout limits only
                // one read, not the whole body.
                if (deadline > 0) {
                    timeLeft(deadline);
                }
                count = in.read(buffer);
            }
        } finally {
            out.close();
            in.close();
        }

        return received;
    }

    /**
     * Returns the milliseconds left before the deadline, throwing once none are left.
     */
    private long timeLeft(long deadline) throws SocketTimeoutException {
        long left = deadline - System.currentTimeMillis();
        if (left <= 0) {
            throw new SocketTimeoutException("download took longer than " + maxWait + " ms");
        }
        return left;
    }

    /**
     * Joins name:secret, encodes it in UTF-8 and then Base64, and prefixes Basic, the HTTP basic
     * scheme.
     */
    private static String basic(String name, String secret) throws IOException {
        String pair = name + ":" + secret;
        return "Basic " + Base64.getEncoder().encodeToString(pair.getBytes("UTF-8"));
    }
}
