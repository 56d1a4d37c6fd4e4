/*
 * Extends Properties, so every value is stored as a string. The getters parse the string on each
 * call and give a default instead of throwing. The setters store values through String.valueOf, so
 * the getters can read them back.
 */
package com.valbeza.util;

import java.util.Properties;

/**
 * Properties with typed getters and setters for the values the updater keeps as text.
 */
public class PropertyList extends Properties {

    public PropertyList() {
    }

    /**
     * Holds a copy of the entries of p.
     */
    public PropertyList(Properties p) {
        // putAll copies only p's own entries. Values p would supply from its defaults list are not
        // carried over.
        putAll(p);
    }

    public boolean getBooleanProperty(String key) {
        return getBooleanProperty(key, false);
    }

    /**
     * Reads "true" or "false" in any case; anything else, or no value, gives defaultValue.
     */
    public boolean getBooleanProperty(String key, boolean defaultValue) {
        boolean value = defaultValue;
        String text = getProperty(key);
        if (text != null) {
            // Surrounding blanks are ignored, so " TRUE " reads as true. "yes" or "1" gives
            // defaultValue.
            text = text.trim();
            if (text.equalsIgnoreCase("true")) {
                value = true;
            } else if (text.equalsIgnoreCase("false")) {
                value = false;
            }
        }

        return value;
    }

    public void setBooleanProperty(String key, boolean value) {
        setProperty(key, String.valueOf(value));
    }

    /**
     * Returns 0 when the value is absent or not a number.
     */
    public int getIntProperty(String key) {
        // The long is cast to int, so a value beyond int range wraps: "4294967297" gives 1.
        return (int) getLongProperty(key);
    }

    /**
     * Returns 0 when the value is absent or not a number.
     */
    public long getLongProperty(String key) {
        long value = 0;
        try {
            // An absent key becomes "", which fails to parse and so gives 0. "12.5" gives 0 the
            // same way.
            value = Long.parseLong(getProperty(key, "").trim());
        } catch (NumberFormatException ignored) {
        }

        return value;
    }

    public Object setProperty(String key, int value) {
        return setProperty(key, String.valueOf(value));
    }
}
