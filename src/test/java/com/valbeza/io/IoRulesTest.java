/*
 * Checks three io helpers in the test's own JVM. The first is JarManifest reading, adding and
 * writing sections. The second is LineEndingInputFilter rewriting every line ending. The third is
 * TempFiles deleting only the files it handed out.
 */
package com.valbeza.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IoRulesTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void manifestReadsSectionsAsItemsAndWritesThemBack() throws Exception {
        // A manifest file that does not exist gives an empty item list. A stream without the
        // manifest header line throws IOException.
        assertTrue(new JarManifest(new File(temp.getRoot(), "missing.mf")).getItems().isEmpty());
        try {
            new JarManifest(new ByteArrayInputStream("no header line\n".getBytes()));
            fail("a stream that is no manifest must throw");
        } catch (IOException expected) {
        }

        String text = "Manifest-Version: 1.0\n\nName: lib/a.jar\nSHA-Digest: abc=\nMD5-Digest: def=\n\n";
        JarManifest manifest = new JarManifest(new ByteArrayInputStream(text.getBytes()));
        // Only the Name section becomes an item; the main section does not. Its attributes can be
        // read as properties by name.
        assertEquals(1, manifest.getItems().size());
        Properties item = (Properties) manifest.getItems().get(0);
        assertEquals("lib/a.jar", item.getProperty("Name"));
        assertEquals("abc=", item.getProperty("SHA-Digest"));

        Properties added = new Properties();
        added.setProperty("Name", "b.txt");
        added.setProperty("MD5-Digest", "xyz=");
        manifest.addSection(added);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        manifest.write(out);
        // After writing and reading back, both the original item and the added one are found,
        // compared by equals on their properties.
        JarManifest reread = new JarManifest(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(2, reread.getItems().size());
        assertTrue(reread.getItems().contains(item));
        assertTrue(reread.getItems().contains(added));
    }

    @Test
    public void lineEndingFilterTurnsEveryEndingIntoThePlatformSeparator() throws Exception {
        // The input mixes CRLF, a lone CR, LF and a trailing pair of CRs. Each ending becomes one
        // separator, so "d\r\r" gives d followed by two separators.
        InputStream in = new LineEndingInputFilter("test", new ByteArrayInputStream("a\r\nb\rc\nd\r\r".getBytes()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 3-byte buffer forces many small reads, so a CR and its LF can fall in different calls.
        byte[] buffer = new byte[3];
        int count = in.read(buffer, 0, buffer.length);
        while (count != -1) {
            out.write(buffer, 0, count);
            count = in.read(buffer, 0, buffer.length);
        }
        String n = System.getProperty("line.separator");
        assertEquals("a" + n + "b" + n + "c" + n + "d" + n + n, out.toString());
    }

    @Test
    public void tempFilesDeleteOnlyTheFilesHandedOut() throws Exception {
        // Points TempFiles at a JExpress folder under the test root. getDefaultDirectory then
        // returns that folder.
        TempFiles.setDefaultDirectory(new File(temp.getRoot(), "JExpress"));
        File control = new File(TempFiles.getDefaultDirectory(), "update.control");
        assertTrue(control.createNewFile());
        File handedOut = TempFiles.getFile("extracted.txt");
        assertTrue(handedOut.createNewFile());

        // delete removes handedOut, which came from getFile. It leaves update.control, which was
        // created directly in the same folder.
        TempFiles.delete();

        assertFalse(handedOut.exists());
        assertTrue(control.exists());
    }
}
