/*
 * Each test builds a program folder and a release through UpdateFixture, usually with
 * notesRelease, and writes the program's update.control. It then runs JExpressUpdater or JUpdate
 * as a separate process. Afterwards it checks the files left in the program folder, the requests
 * the site saw, errors.log, and args.txt. A fresh fixture is made for each test under a
 * TemporaryFolder root, and its server is stopped after each test. When a class name and arguments
 * follow "-q", the tests expect the program to be started with exactly those arguments.
 */
package com.valbeza.JExpress.Updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valbeza.io.Log;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the updater the way its users run it: a JVM of its own in a program folder, against a
 * site served on 127.0.0.1.
 */
public class UpdaterTest {

    /**
     * A fresh folder for each test, removed by JUnit afterwards, so no run sees another run's
     * files.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private UpdateFixture fixture;

    @Before
    public void setUp() {
        fixture = new UpdateFixture(temp.getRoot());
    }

    @After
    public void tearDown() {
        // Works whether or not the test called serve, because stop checks for a server first.
        fixture.stop();
    }

    @Test
    public void webUpdateCopiesChangedFileAndStartsProgram() throws Exception {
        UpdateFixture.write(fixture.program, "data/notes.txt", "old notes");
        UpdateFixture.write(fixture.program, "readme.txt", "unchanged");
        // Both files are listed in the installed manifest at stamp 1000 and in the site's manifest
        // at 2000. readme.txt has the same content on both sides.
        UpdateFixture.release(fixture.program, 1000, "data/notes.txt", "readme.txt");
        UpdateFixture.write(fixture.updates, "data/notes.txt", "new notes");
        UpdateFixture.write(fixture.updates, "readme.txt", "unchanged");
        UpdateFixture.release(fixture.updates, 2000, "data/notes.txt", "readme.txt");
        fixture.updateControl(fixture.serve());

        // "b c" is a single argument. The test checks that it arrives as one line and is not split
        // at the space.
        int exitCode = fixture.run(JExpressUpdater.class, "-q", UpdateFixture.ProgramClass, "a", "b c");

        assertEquals(0, exitCode);
        assertEquals("new notes", UpdateFixture.read(fixture.program, "data/notes.txt"));
        assertTrue(fixture.requests.contains("/updates/data/notes.txt"));
        // readme.txt matches its digests, so it must not be fetched; only the changed notes file
        // is requested.
        assertFalse(fixture.requests.contains("/updates/readme.txt"));
        assertEquals(UpdateFixture.manifest(fixture.updates), UpdateFixture.manifest(fixture.program));
        assertEquals("2000\n", UpdateFixture.read(fixture.program, "JExpress/created.txt"));
        // The JExpress/updates folder must not be left behind in the program folder after the
        // update.
        assertFalse(new File(fixture.program, "JExpress/updates").exists());
        assertEquals(Arrays.asList("a", "b c"), fixture.programArgs());
    }

    @Test
    public void localUpdateCopiesFromTheFolder() throws Exception {
        notesRelease();
        fixture.updateControl("local://" + fixture.site.getPath());

        assertEquals(0, fixture.run(JExpressUpdater.class, "-q", UpdateFixture.ProgramClass, "x"));

        assertEquals("new notes", UpdateFixture.read(fixture.program, "notes.txt"));
        assertEquals(UpdateFixture.manifest(fixture.updates), UpdateFixture.manifest(fixture.program));
        assertEquals(Arrays.asList("x"), fixture.programArgs());
    }

    @Test
    public void fileMissingFromTheFolderLandsNothingAndIsReported() throws Exception {
        notesRelease("gone.txt");
        // gone.txt stays listed in the site manifest but is deleted, so the manifest names a file
        // the folder lacks.
        new File(fixture.updates, "gone.txt").delete();
        fixture.updateControl("local://" + fixture.site.getPath());

        fixture.run(JExpressUpdater.class, "-q");

        // notes.txt is present and changed, yet it stays old. The update lands as a whole or not
        // at all.
        assertEquals("old notes", UpdateFixture.read(fixture.program, "notes.txt"));
        assertTrue(errors(), errors().contains("Unable to update gone.txt"));
    }

    @Test
    public void upToDateProgramDownloadsNothingAndStarts() throws Exception {
        notesRelease();
        // Re-releasing the program at 2000 makes the two stamps equal.
        UpdateFixture.release(fixture.program, 2000, "notes.txt");
        fixture.updateControl(fixture.serve());

        assertEquals(0, fixture.run(JExpressUpdater.class, "-q", UpdateFixture.ProgramClass, "x"));

        // Exactly one request, the site's created.txt. Equal stamps end the check before any
        // manifest or file is requested.
        assertEquals(Arrays.asList("/updates/JExpress/created.txt"), fixture.requests);
        assertEquals("old notes", UpdateFixture.read(fixture.program, "notes.txt"));
        assertFalse(new File(fixture.program, "JExpress/updates").exists());
        assertEquals(Arrays.asList("x"), fixture.programArgs());
    }

    @Test
    public void onDemandUpdateStartsNothing() throws Exception {
        notesRelease();
        fixture.updateControl(fixture.serve());

        // No class to start is given, so the run only updates and args.txt must not appear.
        assertEquals(0, fixture.run(JExpressUpdater.class, "-q"));

        assertEquals("new notes", UpdateFixture.read(fixture.program, "notes.txt"));
        assertFalse(new File(fixture.program, "args.txt").exists());
    }

    @Test
    public void jUpdateUpdatesAndStartsProgram() throws Exception {
        notesRelease();
        fixture.updateControl(fixture.serve());

        // The JUpdate entry point must update and start the program just as JExpressUpdater does.
        assertEquals(0, fixture.run(JUpdate.class, "-q", UpdateFixture.ProgramClass, "x"));

        assertEquals("new notes", UpdateFixture.read(fixture.program, "notes.txt"));
        assertEquals(Arrays.asList("x"), fixture.programArgs());
    }

    @Test
    public void fileMissingFromSiteLandsNothingAndIsReported() throws Exception {
        notesRelease("gone.txt");
        new File(fixture.updates, "gone.txt").delete();
        fixture.updateControl(fixture.serve());

        // Over HTTP, the missing file is answered with 404.
        fixture.run(JExpressUpdater.class, "-q", UpdateFixture.ProgramClass, "x");

        assertEquals("old notes", UpdateFixture.read(fixture.program, "notes.txt"));
        assertFalse(new File(fixture.program, "gone.txt").exists());
        assertTrue(errors(), errors().contains("A file of the update was not found on the update site."));
        // The update is dropped, but the program is still started with its argument.
        assertEquals(Arrays.asList("x"), fixture.programArgs());
    }

    @Test
    public void siteBehindBasicAuthenticationNeedsTheLogin() throws Exception {
        notesRelease();
        // Must be set before serve, because serve reads login only while it sets up the context.
        fixture.login = "ann:secret";
        String url = fixture.serve();
        fixture.updateControl(url);

        // This first run has no credentials in update.control, so it must fail with the login
        // message.
        fixture.run(JExpressUpdater.class, "-q");

        assertTrue(errors(), errors().contains("The update site needs a user name and password."));
        assertEquals("old notes", UpdateFixture.read(fixture.program, "notes.txt"));

        // Rewrites update.control with the same address plus userName and password, against the
        // same running server.
        fixture.updateControl(url, "userName=ann", "password=secret");

        assertEquals(0, fixture.run(JExpressUpdater.class, "-q"));
        assertEquals("new notes", UpdateFixture.read(fixture.program, "notes.txt"));
    }

    @Test
    public void obsoleteFileIsDeleted() throws Exception {
        notesRelease();
        UpdateFixture.write(fixture.program, "old.txt", "old");
        // old.txt is in the installed manifest but not in the site's, which is what marks it
        // obsolete. deleteObsoleteFiles=true turns the deletion on.
        UpdateFixture.release(fixture.program, 1000, "notes.txt", "old.txt");
        fixture.updateControl(fixture.serve(), "deleteObsoleteFiles=true");

        assertEquals(0, fixture.run(JExpressUpdater.class, "-q"));

        assertFalse(new File(fixture.program, "old.txt").exists());
        assertEquals(UpdateFixture.manifest(fixture.updates), UpdateFixture.manifest(fixture.program));
    }

    @Test
    public void newJarJoinsTheClasspathAndTheMenu() throws Exception {
        // The program's class is found only through the quoted entry that the script already holds.
        String classFile = UpdateFixture.ProgramClass.replace('.', '/') + ".class";
        // ArgsProgram's class file is copied into "my lib/b c.jar", a path with a space in both
        // the folder and the file name.
        new File(fixture.program, "my lib").mkdirs();
        JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(fixture.program, "my lib/b c.jar")));
        jar.putNextEntry(new JarEntry(classFile));
        jar.write(Files.readAllBytes(new File(UpdateFixture.classesOf(ArgsProgram.class), classFile).toPath()));
        jar.close();
        String classpath = "\"my lib/b c.jar\"";
        String newClasspath = classpath + ":\"new lib/new.jar\"";
        // run.sh holds the old class path exactly as written. After the update, the same quoted
        // entry must be followed by ':' and the new jar's quoted entry.
        UpdateFixture.write(fixture.program, "run.sh", "#!/bin/sh\nexec java -cp " + classpath + " Main x \"$@\"\n");
        UpdateFixture.write(fixture.updates, "new lib/new.jar", "jar");
        // The release's jex.control lists the new jar without quotes, yet the expected result has
        // it quoted, as in newClasspath.
        UpdateFixture.write(fixture.updates, "JExpress/jex.control", "userClasspath=\"my lib/b c.jar\":new lib/new.jar\n");
        notesRelease("new lib/new.jar", "JExpress/jex.control");
        // javaMenus names run.sh, the file whose -cp the test expects to be rewritten.
        fixture.updateControl(fixture.serve(), "javaMenus=run.sh", "userClasspath=" + classpath);

        assertEquals(0, fixture.run(JExpressUpdater.class, "-q", UpdateFixture.ProgramClass, "u", "v"));

        assertEquals(Arrays.asList("u", "v"), fixture.programArgs());
        Properties control = new Properties();
        control.load(new StringReader(UpdateFixture.read(fixture.program, "JExpress/update.control")));
        // Both update.control and run.sh must end up with newClasspath.
        assertEquals(newClasspath, control.getProperty("userClasspath"));
        assertEquals("#!/bin/sh\nexec java -cp " + newClasspath + " Main x \"$@\"\n",
                UpdateFixture.read(fixture.program, "run.sh"));
    }

    @Test
    public void packedJarArrivesUnpacked() throws Exception {
        byte[] jar = "jar bytes".getBytes("UTF-8");
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        // Gzips the bytes. A ".jex.gz" file on the site is expected to arrive as lib/x.jar with
        // exactly the original bytes.
        GZIPOutputStream out = new GZIPOutputStream(packed);
        out.write(jar);
        out.close();
        new File(fixture.updates, "lib").mkdirs();
        Files.write(new File(fixture.updates, "lib/x.jar.jex.gz").toPath(), packed.toByteArray());
        notesRelease("lib/x.jar.jex.gz");
        // packJarFile=true in the installed jex.control is the setting in force for this run.
        UpdateFixture.write(fixture.program, "JExpress/jex.control", "packJarFile=true\n");
        fixture.updateControl(fixture.serve());

        assertEquals(0, fixture.run(JExpressUpdater.class, "-q"));

        assertArrayEquals(jar, Files.readAllBytes(new File(fixture.program, "lib/x.jar").toPath()));
    }

    @Test
    public void packedJarThatWillNotUnpackLandsNothingAndIsReported() throws Exception {
        // Plain text under a .jex.gz name cannot be unpacked, so the whole update must be dropped.
        UpdateFixture.write(fixture.updates, "lib/x.jar.jex.gz", "not packed");
        notesRelease("lib/x.jar.jex.gz");
        UpdateFixture.write(fixture.program, "JExpress/jex.control", "packJarFile=true\n");
        fixture.updateControl(fixture.serve());

        fixture.run(JExpressUpdater.class, "-q");

        assertEquals("old notes", UpdateFixture.read(fixture.program, "notes.txt"));
        assertTrue(errors(), errors().contains("Unable to update lib/x.jar.jex.gz"));
    }

    @Test
    public void newUpdaterJarReplacesTheUpdater() throws Exception {
        UpdateFixture.write(fixture.program, "JExpress/JExpressUpdater.jar", "old updater");
        UpdateFixture.write(fixture.updates, "JExpress/JExpressUpdater.jar", "new updater");
        notesRelease("JExpress/JExpressUpdater.jar");
        fixture.updateControl(fixture.serve());

        assertEquals(0, fixture.run(JExpressUpdater.class, "-q", UpdateFixture.ProgramClass, "x"));

        // The new jar takes the updater's name and the old one is kept as OldJExpressUpdater.jar.
        // No NewJExpressUpdater.jar may remain, and the program is not started even though a class
        // was given.
        assertEquals("new updater", UpdateFixture.read(fixture.program, "JExpress/JExpressUpdater.jar"));
        assertEquals("old updater", UpdateFixture.read(fixture.program, "JExpress/OldJExpressUpdater.jar"));
        assertFalse(new File(fixture.program, "JExpress/NewJExpressUpdater.jar").exists());
        assertFalse(new File(fixture.program, "args.txt").exists());
    }

    @Test
    public void customPanelsAreShownInTheirPlaces() throws Exception {
        notesRelease();
        // The second entry ends in ".class", so both a bare class name and one with that suffix
        // must load the panel.
        UpdateFixture.write(fixture.program, "JExpress/jex.control", "customAfterGetFileList=" + CustomPanel.class.getName()
                + "\ncustomAfterFilesCompared=" + CustomPanel.class.getName() + ".class\n");
        fixture.updateControl(fixture.serve());

        assertEquals(0, fixture.run(JExpressUpdater.class, "-q"));

        // The panel placed after the file list sees no files, and the one placed after the
        // comparison sees notes.txt. "Done" is expected back from getLocalizedString unchanged.
        assertEquals("Done []\nDone [notes.txt]\n", UpdateFixture.read(fixture.program, "custom.txt"));
        assertTrue(UpdateFixture.read(fixture.program, "JExpress/updater.log").contains("custom panel [notes.txt]"));
    }

    @Test
    public void conversionsAreTracked() throws Exception {
        notesRelease();
        UpdateFixture.write(fixture.program, "JExpress/jex.control", "trackConversions=true\n");
        // trackConversions is set in both the installed jex.control and update.control.
        fixture.updateControl(fixture.serve(), "trackConversions=true");

        assertEquals(0, fixture.run(JExpressUpdater.class, "-q", UpdateFixture.ProgramClass, "x"));

        List<String> notices = new ArrayList<String>();
        for (String request : fixture.requests) {
            if (request.contains("action=")) {
                notices.add(request);
            }
        }
        // Each notice goes to /updates with the program name form-encoded, so the space becomes
        // '+', and the action. The actions must come as update, start, stop, in that order.
        String notice = "/updates?program=Args+Program&action=";
        assertEquals(Arrays.asList(notice + "update", notice + "start", notice + "stop"), notices);
    }

    /**
     * A program at 1000 whose notes.txt reads "old notes", and a site at 2000 where it reads "new
     * notes"; the site's manifest also lists the other files named.
     */
    private void notesRelease(String... siteFiles) throws Exception {
        // The program side holds only notes.txt, at stamp 1000.
        UpdateFixture.write(fixture.program, "notes.txt", "old notes");
        UpdateFixture.release(fixture.program, 1000, "notes.txt");
        UpdateFixture.write(fixture.updates, "notes.txt", "new notes");
        List<String> names = new ArrayList<String>(Arrays.asList(siteFiles));
        names.add("notes.txt");
        // Named files the test did not write itself get their own name as content, so every listed
        // name exists when the digests are computed.
        for (String name : siteFiles) {
            if (!new File(fixture.updates, name).exists()) {
                UpdateFixture.write(fixture.updates, name, name);
            }
        }
        UpdateFixture.release(fixture.updates, 2000, names.toArray(new String[0]));
    }

    private String errors() throws Exception {
        // Throws if the updater wrote no errors.log.
        return UpdateFixture.read(fixture.program, "JExpress/errors.log");
    }

    /**
     * The custom panel: on show, adds a localized text and the names of the files to update to
     * custom.txt, and logs them.
     */
    public static class CustomPanel extends WizardPanel {

        /**
         * The log argument is not kept. The panel logs through CustomUpdater's static methods
         * instead.
         */
        public CustomPanel(PropertyList properties, Log log) {
            super(properties);
        }

        public void enter() {
            List<String> names = new ArrayList<String>();
            for (Object file : CustomUpdater.getFilesToUpdateList()) {
                // Each entry of the list of files to update is read as a Properties, and its file
                // name is taken from the Name key.
                names.add(((Properties) file).getProperty("Name"));
            }
            CustomUpdater.log("custom panel " + names);
            String line = CustomUpdater.getLocalizedString("Done") + " " + names + "\n";
            try {
                // CREATE together with APPEND lets both panel instances add to one file, in the
                // order they are shown.
                Files.write(new File("custom.txt").toPath(), line.getBytes("UTF-8"),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (Exception e) {
                // A failure to write goes to the updater's error log instead of propagating out of
                // enter.
                CustomUpdater.logError(e);
            }
        }
    }
}
