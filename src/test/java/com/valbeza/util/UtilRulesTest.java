/*
 * Checks PropertyList's typed getters and their defaults, and LocaleTranslator's argument filling
 * and its fallback to the key.
 */
package com.valbeza.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UtilRulesTest {

    @Test
    public void propertyListReadsTypedValuesWithTheirDefaults() {
        PropertyList list = new PropertyList();
        // The value " TRUE " is read as true, so surrounding spaces and letter case do not matter.
        list.setProperty("on", " TRUE ");
        list.setProperty("off", "False");
        list.setProperty("odd", "yes");
        list.setProperty("count", "12");
        list.setProperty("words", "twelve");

        assertTrue(list.getBooleanProperty("on"));
        assertFalse(list.getBooleanProperty("off", true));
        // "yes" is not read as a boolean, so the default given, true, is returned.
        assertTrue(list.getBooleanProperty("odd", true));
        assertFalse(list.getBooleanProperty("absent"));
        assertEquals(12, list.getIntProperty("count"));
        // Text that is not a number reads as 0, the same as an absent key.
        assertEquals(0, list.getIntProperty("words"));
        assertEquals(0L, list.getLongProperty("absent"));
    }

    @Test
    public void translatorFillsArgumentsAndFallsBackToTheKey() {
        LocaleTranslator locale = new LocaleTranslator("jexpress.updater.resources");
        // The argument is filled into the bundle's text for ConnectingTo.
        assertEquals("Connecting to example.org...", locale.getString("ConnectingTo", "example.org"));
        assertEquals("Unable to update", locale.getString("UnableToUpdate"));
        // A key missing from the bundle comes back as the key itself.
        assertEquals("NoSuchKey", locale.getString("NoSuchKey"));
    }
}
