/*
 * Builds the folder layout an update test needs under one root: program/ is the installed copy and
 * site/updates/ is the new release. Each side is released with a created.txt stamp and a manifest
 * of digests. serve exposes site/ over HTTP and records every request it answers. updateControl
 * points the installed copy at that address or at a local folder, and run starts the updater in
 * its own JVM inside program/. A test sets login before serve, calls serve before run when it uses
 * HTTP, and calls stop at the end.
 */
package com.valbeza.JExpress.Updater;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * A program folder, an update site whose updates/ folder is the new program folder, the site
 * served on 127.0.0.1, and the updater run as a JVM of its own in the program folder.
 */
class UpdateFixture {

    /**
     * Passed to the updater as the class to start, so a run that starts it ends with args.txt in
     * the program folder.
     */
    static final String ProgramClass = ArgsProgram.class.getName();

    final File root;
    final File program;
    final File site;
    final File updates;
    /** The path and query of each request the site received, in order. */
    final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** When set before serve(), the "user:password" the site asks for by basic authentication. */
    String login;

    /**
     * Null until serve runs. stop checks for null, so tests that never serve can still call it.
     */
    private HttpServer server;

    UpdateFixture(File root) {
        this.root = root;
        program = new File(root, "program");
        site = new File(root, "site");
        updates = new File(site, "updates");
    }

    static File write(File folder, String name, String content) throws IOException {
        File file = new File(folder, name);
        // Creates any missing parent folders, so a name such as "data/notes.txt" works in an empty
        // folder. An existing file is overwritten.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes("UTF-8"));
        return file;
    }

    static String read(File folder, String name) throws IOException {
        return new String(Files.readAllBytes(new File(folder, name).toPath()), "UTF-8");
    }

    /**
     * Writes JExpress/created.txt and a JExpress/JEX-INF/JEX-MANIFEST.MF that lists the named
     * files of the folder with their SHA-1 and MD5 digests.
     */
    static void release(File folder, long created, String... names) throws Exception {
        // The stamp is the number followed by a newline, so release(folder, 2000, ...) writes
        // "2000\n", which is the text the tests compare against.
        write(folder, "JExpress/created.txt", created + "\n");
        StringBuilder manifest = new StringBuilder("Manifest-Version: 1.0\n\n");
        for (String name : names) {
            // Every name must already exist in the folder, because its bytes are read to compute
            // both digests.
            byte[] data = Files.readAllBytes(new File(folder, name).toPath());
            // Each section is a Name line, the Base64 SHA-1 and MD5 of the file's bytes, and a
            // blank line. java.util.jar.Manifest reads that as one named entry.
            manifest.append("Name: ").append(name).append('\n')
                    .append("SHA-Digest: ").append(digest("SHA-1", data)).append('\n')
                    .append("MD5-Digest: ").append(digest("MD5", data)).append("\n\n");
        }
        write(folder, "JExpress/JEX-INF/JEX-MANIFEST.MF", manifest.toString());
    }

    /** The folder's manifest sections: each file name with its attributes. */
    static Map<String, Attributes> manifest(File folder) throws IOException {
        InputStream in = new FileInputStream(new File(folder, "JExpress/JEX-INF/JEX-MANIFEST.MF"));
        try {
            // Copied into a HashMap, so the manifests of two folders compare with equals by file
            // name and attributes, leaving the main section out.
            return new HashMap<String, Attributes>(new Manifest(in).getEntries());
        } finally {
            in.close();
        }
    }

    /**
     * Writes the program's JExpress/update.control: the site, the tests' classes as the
     * program's class path, then the extra "key=value" settings.
     */
    void updateControl(String downloadUrl, String... settings) throws Exception {
        Properties control = new Properties();
        control.setProperty("downloadUrl", downloadUrl);
        control.setProperty("programName", "Args Program");
        // The folder or jar holding the compiled test classes, which is where ArgsProgram is
        // loaded from.
        control.setProperty("userClasspath", classesOf(ArgsProgram.class));
        for (String setting : settings) {
            // Splits at the first '=', so "password=a=b" gives the key password and the value
            // "a=b". A setting with no '=' gives -1 here and makes substring throw.
            int equals = setting.indexOf('=');
            control.setProperty(setting.substring(0, equals), setting.substring(equals + 1));
        }
        new File(program, "JExpress").mkdirs();
        OutputStream out = new FileOutputStream(new File(program, "JExpress/update.control"));
        control.store(out, null);
        out.close();
    }

    /**
     * Serves the site folder on 127.0.0.1; a missing file answers 404, and a request without the
     * login, when one is set, 401.
     *
     * @return the site's address, for downloadUrl
     */
    String serve() throws IOException {
        // Port 0 lets the system pick a free port. The returned address reads that port back after
        // start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        HttpContext context = server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                requests.add(exchange.getRequestURI().toString());
                // The request path is resolved under site/, so "/updates/notes.txt" serves
                // site/updates/notes.txt. A query string is not part of getPath, so it plays no
                // part in the lookup.
                File file = new File(site, exchange.getRequestURI().getPath());
                if (file.isFile()) {
                    byte[] data = Files.readAllBytes(file.toPath());
                    // The body length is sent before the body. In the 404 branch, -1 means the
                    // response has no body at all.
                    exchange.sendResponseHeaders(200, data.length);
                    exchange.getResponseBody().write(data);
                } else {
                    exchange.sendResponseHeaders(404, -1);
                }
                // Closing completes the exchange and releases its streams, in both branches.
                exchange.close();
            }
        });
        if (login != null) {
            // The authenticator runs before the handler. A request without the right login is
            // answered 401, never reaches the file lookup, and is not added to requests.
            context.setAuthenticator(new BasicAuthenticator("updates") {
                public boolean checkCredentials(String user, String password) {
                    // Compares against the joined pair, so login "ann:secret" accepts only user
                    // ann with password secret.
                    return login.equals(user + ":" + password);
                }
            });
        }
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Runs the updater's main class in the program folder with the main and test classes on its
     * class path, and waits for it to end.
     *
     * @return its exit code
     */
    int run(Class<?> mainClass, String... args) throws Exception {
        List<String> command = new ArrayList<String>();
        // Uses the same Java installation as the test run, found under java.home.
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.add("-cp");
        // The main classes come first and the test classes second, joined with the platform's path
        // separator.
        command.add(classesOf(Updater.class) + File.pathSeparator + classesOf(ArgsProgram.class));
        command.add(mainClass.getName());
        Collections.addAll(command, args);
        Process updater = new ProcessBuilder(command).directory(program)
                .redirectErrorStream(true).redirectOutput(new File(root, "updater.out")).start();
        // A two-minute limit: an updater that hangs is killed, and the test fails instead of
        // hanging.
        if (!updater.waitFor(120, TimeUnit.SECONDS)) {
            updater.destroyForcibly();
            throw new AssertionError("the updater did not end");
        }
        return updater.exitValue();
    }

    /** The arguments the started program wrote, once it has written them. */
    List<String> programArgs() throws Exception {
        File args = new File(program, "args.txt");
        // Polls every 100 ms, up to 200 times, which is about 20 seconds. The started program
        // writes args.txt in its own time. If the file never appears, readAllLines throws
        // NoSuchFileException.
        for (int i = 0; i < 200 && !args.exists(); i++) {
            Thread.sleep(100);
        }
        return Files.readAllLines(args.toPath());
    }

    static String classesOf(Class<?> klass) throws Exception {
        // The code source location is the classes folder or jar the class was loaded from. Going
        // through its URI decodes escaped characters such as spaces in the path.
        return new File(klass.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    }

    private static String digest(String algorithm, byte[] data) throws Exception {
        // Base64 of the raw digest, the form that the manifest's SHA-Digest and MD5-Digest lines
        // hold.
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance(algorithm).digest(data));
    }
}
