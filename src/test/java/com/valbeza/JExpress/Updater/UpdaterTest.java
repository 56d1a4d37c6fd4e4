package com.valbeza.JExpress.Updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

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

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private UpdateFixture fixture;

    @Before
    public void setUp() {
        fixture = new UpdateFixture(temp.getRoot());
    }

    @After
    public void tearDown() {
        fixture.stop();
    }

    @Test
    public void webUpdateCopiesChangedFileAndStartsProgram() throws Exception {
        UpdateFixture.write(fixture.program, "data/notes.txt", "old notes");
        UpdateFixture.write(fixture.program, "readme.txt", "unchanged");
        UpdateFixture.release(fixture.program, 1000, "data/notes.txt", "readme.txt");
        UpdateFixture.write(fixture.updates, "data/notes.txt", "new notes");
        UpdateFixture.write(fixture.updates, "readme.txt", "unchanged");
        UpdateFixture.release(fixture.updates, 2000, "data/notes.txt", "readme.txt");
        fixture.updateControl(fixture.serve());

        int exitCode = fixture.run(JExpressUpdater.class, "-q", UpdateFixture.ProgramClass, "a", "b c");

        assertEquals(0, exitCode);
        assertEquals("new notes", UpdateFixture.read(fixture.program, "data/notes.txt"));
        assertTrue(fixture.requests.contains("/updates/data/notes.txt"));
        assertFalse(fixture.requests.contains("/updates/readme.txt"));
        assertEquals(UpdateFixture.manifest(fixture.updates), UpdateFixture.manifest(fixture.program));
        assertEquals("2000\n", UpdateFixture.read(fixture.program, "JExpress/created.txt"));
        assertFalse(new File(fixture.program, "JExpress/updates").exists());
        assertEquals(Arrays.asList("a", "b c"), fixture.programArgs());
    }
}
