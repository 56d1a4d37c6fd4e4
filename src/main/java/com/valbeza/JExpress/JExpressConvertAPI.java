/*
 * Sends one notice to an update site in the background and lets callers poll for its end. The
 * constructor checks the url's scheme and either starts a thread that runs sendNotice or marks the
 * notice finished at once. The thread sets sentOk before finished, so a caller that sees
 * finishedNotice() true reads the final noticeSentOk().
 */
package com.valbeza.JExpress;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Reports one conversion notice ("update", "start" or "stop") for a program to its update site.
 * The notice is an HTTP GET of the update url with the program and action in its query, sent on
 * a thread of its own; a url that is not http or https finishes at once without sending.
 */
public class JExpressConvertAPI {

    /**
     * Volatile because the notice thread writes these flags while the constructing thread polls
     * them.
     */
    private volatile boolean finished = false;
    private volatile boolean sentOk = false;

    public JExpressConvertAPI(final String programName, final String url, final String action) {
        String lowerUrl = url.toLowerCase();
        if (lowerUrl.startsWith("http://") || lowerUrl.startsWith("https://")) {
            Thread notice = new Thread("conversion notice") {
                public void run() {
                    sendNotice(programName, url, action);
                }
            };
            notice.start();
        }
        else {
            finished = true;
        }
    }

    /**
     * True once the notice's request is over, whatever came of it.
     */
    public boolean finishedNotice() {
        return finished;
    }

    /**
     * True when the update site answered the notice with 200.
     */
    public boolean noticeSentOk() {
        return sentOk;
    }

    private void sendNotice(String programName, String url, String action) {
        HttpURLConnection connection = null;
        try {
            // URLEncoder turns spaces into plus signs: program My App and action stop give
            // ?program=My+App&action=stop.
            String query = "program=" + URLEncoder.encode(programName, "UTF-8")
                    + "&action=" + URLEncoder.encode(action, "UTF-8");
            connection = (HttpURLConnection) new URL(url + "?" + query).openConnection();
            connection.setUseCaches(false);
            // getResponseCode sends the request and waits for the answer; any failure, including a
            // malformed url, ends in the catch below.
            sentOk = (connection.getResponseCode() == HttpURLConnection.HTTP_OK);
        } catch (Exception ignored) {
            sentOk = false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            finished = true;
        }
    }
}
