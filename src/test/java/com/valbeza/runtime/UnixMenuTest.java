/*
 * Tests UnixMenu's launch scripts, menu entries and desktop links by running what it writes.
 * user.home is pointed at a temporary folder before each test and restored after it, so the
 * generated files land in the test's own tree. After each test the .desktop and .directory files
 * are deleted, and desktop-directories is deleted too if the test created it. ArgsProgram is the
 * launched class, and the tests expect an args.txt holding its arguments in the install directory.
 */
package com.valbeza.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.valbeza.JExpress.Updater.ArgsProgram;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UnixMenuTest {

    /**
     * Serves as the submenu category and as the name of the .directory file that the cleanup
     * deletes.
     */
    private static final String Submenu = "UnixMenuTest";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private String home;
    private File menuDir;
    private File subdirs;
    private boolean madeSubdirs;

    @Before
    public void pointHomeAtTemp() {
        home = System.getProperty("user.home");
        // .local/share is made under the temporary home before getGnomeMenuDir runs, so it already
        // exists when the menu directory is chosen.
        new File(temp.getRoot(), ".local/share").mkdirs();
        System.setProperty("user.home", temp.getRoot().getPath());
        // as root this is the public /usr/share/applications, so the test removes what it wrote
        menuDir = new File(UnixMenu.getGnomeMenuDir());
        subdirs = new File(menuDir.getParentFile(), "desktop-directories");
        // Records whether desktop-directories was missing, so the cleanup removes that directory
        // only when this test made it.
        madeSubdirs = !subdirs.exists();
    }

    @After
    public void removeMenuFiles() {
        new File(menuDir, "UnixMenuTest.desktop").delete();
        new File(subdirs, Submenu + ".directory").delete();
        if (madeSubdirs) {
            subdirs.delete();
        }
        // user.home is restored last, so the deletions above still use the directory paths found
        // under the temporary home.
        System.setProperty("user.home", home);
    }

    private static String classes() throws Exception {
        // Finds the classpath directory or jar that holds ArgsProgram, for the generated script's
        // classpath; going through toURI turns escaped characters such as spaces back into a plain
        // path.
        return new File(ArgsProgram.class.getProtectionDomain().getCodeSource()
                .getLocation().toURI()).getPath();
    }

    @Test
    public void launchScriptStartsTheClassAndTheMenuEntryRunsIt() throws Exception {
        File dir = temp.getRoot();
        UnixMenu menu = new UnixMenu();
        menu.setInstallDir(dir.getPath());
        menu.setShortName("umtest");
        menu.setLongName("Unix Menu Test");
        menu.setExecutableFile(ArgsProgram.class.getName());
        menu.setCommandLineArguments("-v");
        menu.setIconFilename("umtest.png");
        menu.setSubmenu(Submenu);
        menu.addLaunchScript(true, false, classes());

        File script = new File(dir, "umtest");
        // "a b" must reach the program as one argument, after the "-v" given by
        // setCommandLineArguments, as the two lines of args.txt show.
        assertEquals(0, new ProcessBuilder(script.getPath(), "a b").inheritIO().start().waitFor());
        assertEquals(Arrays.asList("-v", "a b"), Files.readAllLines(new File(dir, "args.txt").toPath()));

        File entry = new File(menuDir, "UnixMenuTest.desktop");
        List<String> lines = Files.readAllLines(entry.toPath());
        assertTrue(lines.contains("Name=Unix Menu Test"));
        assertTrue(lines.contains("Exec=" + script.getPath()));
        // The entry is filed under both Applications and the submenu name.
        assertTrue(lines.contains("Categories=Applications;" + Submenu + ";"));

        // One call must remove both the script and its menu entry.
        menu.deleteLaunchScript(script.getPath(), Submenu, "Unix Menu Test");
        assertFalse(script.exists());
        assertFalse(entry.exists());
    }

    @Test
    public void scriptInALaunchDirEchoesItsNoticeAndRunsInTheInstallDir() throws Exception {
        File install = temp.newFolder("app");
        File bin = temp.newFolder("bin");
        UnixMenu menu = new UnixMenu();
        menu.setInstallDir(install.getPath());
        menu.setLaunchDirName(bin.getPath());
        menu.setShortName("umtest");
        menu.setExecutableFile(ArgsProgram.class.getName());
        // The notice contains a quote, parentheses and a semicolon, all special to the shell, so
        // this checks that the script echoes the text unchanged.
        menu.addLaunchScript(true, false, classes(), false, false, false, "Don't (yet); wait");

        File out = new File(temp.getRoot(), "out.txt");
        // Standard output goes to a file that must hold only the notice, while errors still show
        // on the console.
        assertEquals(0, new ProcessBuilder(new File(bin, "umtest").getPath()).redirectOutput(out)
                .redirectError(ProcessBuilder.Redirect.INHERIT).start().waitFor());
        assertEquals(Arrays.asList("Don't (yet); wait"), Files.readAllLines(out.toPath()));
        // args.txt appears in the install directory, not in bin, so the script changes to the
        // install directory before it starts the class.
        assertTrue(new File(install, "args.txt").exists());
    }

    @Test
    public void desktopLinkToAPathWithASpaceHasNoQuotesInItsUrl() throws Exception {
        assumeTrue(new File("/usr/bin/xdg-open").exists()); // only then is a link written
        new File(temp.getRoot(), "Desktop").mkdir();
        UnixMenu menu = new UnixMenu();
        menu.setLongName("Unix Menu Test");
        String script = new File(temp.getRoot(), "my app/umtest").getPath();
        menu.createDesktopShortcut(script, false);

        File link = new File(temp.getRoot(), "Desktop/UnixMenuTest.desktop");
        // The link's URL holds the bare path even though the path contains a space.
        assertTrue(Files.readAllLines(link.toPath()).contains("URL=file://" + script));
    }
}
