/*
 * Tests WebFile against an in-process HTTP server on a loopback port: /file answers with the five
 * bytes "hello", /moved sends a 302 and /gone a 301 to /file, and any other path gets a 404. A
 * fresh server is started before each test and stopped after it. Each test reuses one WebFile
 * across several getFile calls, so it also checks that redirect settings and the progress listener
 * stay in force from one download to the next.
 */
package com.valbeza.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WebFileTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private HttpServer server;
    private String site;

    @Before
    public void serve() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                if (path.equals("/file")) {
                    byte[] body = "hello".getBytes();
                    exchange.sendResponseHeaders(200, body.length);
                    exchange.getResponseBody().write(body);
                } else if (path.equals("/moved") || path.equals("/gone")) {
                    exchange.getResponseHeaders().set("Location", "/file");
                    // A length of -1 tells HttpExchange the response has no body, so only the
                    // status and the Location header are sent.
                    exchange.sendResponseHeaders(path.equals("/moved") ? 302 : 301, -1);
                } else {
                    exchange.sendResponseHeaders(404, -1);
                }
                // Closing the exchange ends the response; without it the client would keep waiting
                // for the exchange to finish.
                exchange.close();
            }
        });
        server.start();
        site = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void redirectsAreFollowedUnlessTurnedOff() throws Exception {
        File local = temp.newFile();
        WebFile webFile = new WebFile();
        webFile.getFile(site + "/moved", local);
        assertTrue(webFile.isOk());
        webFile.getFile(site + "/gone", local);
        assertTrue(webFile.isOk());
        assertEquals("hello", new String(Files.readAllBytes(local.toPath())));

        webFile.setFollowRedirections(false);
        webFile.getFile(site + "/moved", local);
        assertFalse(webFile.isOk());
        assertEquals(302, webFile.getHttpReturnCode());
        webFile.getFile(site + "/gone", local);
        assertTrue(webFile.isOk());

        webFile.setFollowPermanentRedirections(false);
        webFile.getFile(site + "/gone", local);
        assertEquals("Error 301: Moved Permanently", webFile.getStatus());
    }

    @Test
    public void downloadReportsItsProgressAndItsFailures() throws Exception {
        // One-element arrays let the anonymous listener change values the test reads, since
        // captured locals must be final.
        final long[] received = new long[1];
        final boolean[] done = new boolean[1];
        WebFile webFile = new WebFile();
        webFile.setWebFileProgress(new WebFileProgress() {
            public void setUrl(URL url) {
            }

            public void setBytesReceived(long bytes) {
                received[0] += bytes;
            }

            public void setTotalBytes(long total) {
            }

            public void setDone(boolean isDone) {
                done[0] = isDone;
            }
        });

        webFile.getFile(site + "/file", new File(temp.getRoot(), "file"));
        assertEquals("Ok", webFile.getStatus());
        assertEquals(5, received[0]);
        assertTrue(done[0]);

        File missing = new File(temp.getRoot(), "missing");
        webFile.getFile(site + "/missing", missing);
        assertFalse(webFile.isOk());
        assertEquals("Error 404: Not Found", webFile.getStatus());
        // A 404 leaves no file at the target path.
        assertFalse(missing.exists());

        // With the server stopped the connection fails before any HTTP reply, so the code is 0
        // while the status still carries a message.
        server.stop(0);
        webFile.getFile(site + "/file", missing);
        assertFalse(webFile.isOk());
        assertEquals(0, webFile.getHttpReturnCode());
        assertTrue(webFile.getStatus().length() > 0);
    }
}
