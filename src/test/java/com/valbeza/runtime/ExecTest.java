/*
 * Checks how Exec splits and quotes command strings, and that runCommand reports a process's
 * non-zero exit as an IOException.
 */
package com.valbeza.runtime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;

public class ExecTest {

    @Test
    public void commandsSplitAtSpacesKeepingQuotedParts() {
        // The double space gives no empty element, and the quoted part stays one token with its
        // quotes kept.
        assertArrayEquals(new String[] {"Main", "-v", "\"my file\"", "x"},
                Exec.getCommandAsStringArray("Main  -v \"my file\" x"));
        assertEquals("\"my file\"", Exec.quoteArg("my file"));
        assertEquals("plain", Exec.quoteArg("plain"));
    }

    @Test
    public void runCommandThrowsWhenTheCommandFails() throws Exception {
        // The Unix commands true and false exit with 0 and 1, so this test needs a Unix-like
        // system.
        Exec.runCommand(new String[] {"true"});
        try {
            Exec.runCommand(new String[] {"false"});
            fail("a non-zero exit must throw");
        } catch (IOException expected) {
        }
    }
}
