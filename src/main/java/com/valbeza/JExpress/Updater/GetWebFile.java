/*
 * Downloads one URL to a local file through WebFile, applying redirect settings, an optional time
 * limit and proxy and web-server credentials taken from CustomUpdater's user property list. It
 * then records the HTTP return code and, on failure, a shortened status text. The object also
 * registers itself as WebFile's progress listener: setUrl keeps the file name, setTotalBytes keeps
 * the size and shows an "Updating" message, setBytesReceived moves the progress display, and
 * setDone marks completion. The display is used only when showFileProgress is true and a
 * TextDisplayable was given. getResultCode and getFinalStatus report on the most recent call to
 * get.
 */
package com.valbeza.JExpress.Updater;

import com.valbeza.net.WebFile;
import com.valbeza.net.WebFileProgress;
import com.valbeza.ui.TextDisplayable;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class GetWebFile implements WebFileProgress, UpdatePropertyNames {

    /**
     * Web-server and proxy credentials are read again from the user properties on every call to
     * get, so property changes take effect on the next download.
     */
    private String webPageUsername;
    private String webPagePassword;
    private String proxyUsername;
    private String proxyPassword;
    private TextDisplayable textDisplay = null;
    private boolean showFileProgress = false;
    /**
     * Size reported through setTotalBytes; setDone shows it as the final progress value so the
     * display ends at full.
     */
    private long totalBytes;
    private int totalNewFiles = 0;
    private String filename;
    /**
     * Reset to empty at the start of each get and set only when the download fails, so it stays
     * empty after a success.
     */
    private String status = "";
    /**
     * Set only after WebFile returns; if an exception is thrown before that, the value from the
     * previous get remains.
     */
    private int resultCode = 0;
    private boolean finished = false;


    public GetWebFile(boolean showFileProgress) {
        this.showFileProgress = showFileProgress;
    }

    public GetWebFile(boolean showFileProgress, TextDisplayable textDisplay) {
        this.showFileProgress = showFileProgress;
        this.textDisplay = textDisplay;
    }

    /**
     * Returns WebFile's ok flag. A malformed URL or any other exception returns false, with status
     * set to a localized message followed by the URL. A maxMinutes of zero or less leaves
     * WebFile's own wait limit in place.
     */
    public boolean get(String url, File localfile, int maxMinutes) {
        boolean ok;
        status = "";

        try {
            URL theURL = new URL(url);
            final WebFile webFile = new WebFile();

            webFile.setWebFileProgress(this);

            webFile.setFollowRedirections(
                    CustomUpdater.getUserPropertyList().getBooleanProperty("followRedirections", true));

            webFile.setFollowPermanentRedirections(
                    CustomUpdater.getUserPropertyList().getBooleanProperty("followPermanentRedirections", true));

            if (maxMinutes > 0) {
                // Minutes become milliseconds, with the cast to long done before multiplying: 5
                // minutes gives 5 * 1000 * 60 = 300000.
                webFile.setMaxWait((long) maxMinutes * 1000 * 60);
                CustomUpdater.log("Max mins to wait for file to download: " + maxMinutes);
            }

            // Credentials are passed to WebFile only when both the name and the password are
            // non-empty; a name without a password sends neither.
            getProxyNameAndPassword();
            if (proxyAuthenticating()) {
                webFile.setProxyUsername(proxyUsername);
                webFile.setProxyPassword(proxyPassword);
                CustomUpdater.log("set proxy authorization with " + proxyUsername);
            }

            getWebPageNameAndPassword();
            if (webPageAuthenticating()) {
                webFile.setUsername(webPageUsername);
                webFile.setPassword(webPagePassword);
                CustomUpdater.log("set web server authorization with " + webPageUsername);
            }

            CustomUpdater.log("getting " + theURL.toString());
            // The URL was parsed first, so a malformed string reaches the MalformedURLException
            // handler before any download starts.
            webFile.getFile(theURL.toString(), localfile);

            resultCode = webFile.getHttpReturnCode();
            ok = webFile.isOk();
            CustomUpdater.log("got ok: " + ok);
            if (!ok) {
                status = webFile.getStatus();
                CustomUpdater.logError(status);

                // show the user friendly part of the status
                String error = ": ";
                // Keeps only the text after the first ": ". For example, "Error 404: Not Found"
                // becomes "Not Found". When nothing follows the separator, or no separator exists,
                // the full status is kept.
                int errorStart = status.indexOf(error);
                if (errorStart >= 0 && status.substring(errorStart + error.length()).length() > 0) {
                    status = status.substring(errorStart + error.length());
                }
            }
        }
        catch (MalformedURLException e) {
            ok = false;
            status = CustomUpdater.getLocalizedString("NoProtocol") + " " + url;
            CustomUpdater.logError(e);
        } catch (Exception e) {
            ok = false;
            status = CustomUpdater.getLocalizedString("BadNewManifest") + " " + url;
            CustomUpdater.logError(e);
        }
        return ok;
    }

    /**
     * Returns the status from the last get, which is empty after a successful download because get
     * sets it only on failure.
     */
    public String getFinalStatus() {
        if (status == "Ok") {
            status = "";
        }
        return status;
    }

    public int getResultCode() {
        return resultCode;
    }

    public boolean fileFinished() {
        return finished;
    }

    /**
     * Only whether each value has content is logged, never the values themselves.
     */
    private void getWebPageNameAndPassword() {
        webPageUsername = CustomUpdater.getUserPropertyList().getProperty("userName");
        webPagePassword = CustomUpdater.getUserPropertyList().getProperty("password");
        boolean hasLength = (webPageUsername != null && webPageUsername.length() > 0);
        CustomUpdater.log("webPageUsername has content: " + hasLength);
        hasLength = (webPagePassword != null && webPagePassword.length() > 0);
        CustomUpdater.log("webPagePassword has content: " + hasLength);
    }

    private void getProxyNameAndPassword() {
        proxyUsername = CustomUpdater.getUserPropertyList().getProperty("proxyUserName");
        proxyPassword = CustomUpdater.getUserPropertyList().getProperty("proxyPassword");
        boolean hasLength = (proxyUsername != null && proxyUsername.length() > 0);
        CustomUpdater.log("proxyUsername has content: " + hasLength);
        hasLength = (proxyPassword != null && proxyPassword.length() > 0);
        CustomUpdater.log("proxyPassword has content: " + hasLength);
    }

    /**
     * Both the name and the password must be non-null and non-empty.
     */
    private boolean webPageAuthenticating() {
        return (webPageUsername != null && webPageUsername.length() > 0 &&
                webPagePassword != null && webPagePassword.length() > 0);
    }

    private boolean proxyAuthenticating() {
        return (proxyUsername != null && proxyUsername.length() > 0 &&
                proxyPassword != null && proxyPassword.length() > 0);
    }

    //  Interface Below

    @Override
    public void setUrl(URL url) {
        // extract the filename from the url
        filename = url.toString();
        final String slash = "/";
        int filenameStart = filename.lastIndexOf(slash);
        if (filenameStart >= 0) {
            filename = filename.substring(filenameStart + 1);
        }
    }

    @Override
    public void setBytesReceived(long bytes) {
        if (showFileProgress && textDisplay != null) {
            textDisplay.displayProgress((int) bytes);
        }
    }

    @Override
    public void setTotalBytes(long total) {
        totalBytes = total;
        CustomUpdater.log("total bytes: " + totalBytes);
        if (showFileProgress && textDisplay != null) {
            // The message uses the filename stored by setUrl, so it names the file only if setUrl
            // ran first.
            textDisplay.displayText(CustomUpdater.getLocalizedString("Updating") + " " + filename);
        }
    }

    @Override
    public void setDone(boolean done) {
        // After the flag is set, the display is driven to the full byte count reported earlier by
        // setTotalBytes.
        finished = done;

        if (showFileProgress && textDisplay != null) {
            textDisplay.displayProgress((int) totalBytes);
        }
    }
}
