/*
 * Holds one static helper that joins a string array into a single space-separated string.
 */
package com.valbeza.util;

/**
 * Conversions between strings and other forms.
 */
public class StringConversions {

    /**
     * Joins the strings with single spaces; null gives "".
     */
    public static String fromStrings(String[] strings) {
        StringBuffer buffer = new StringBuffer();
        if (strings != null) {
            for (int i = 0; i < strings.length; i++) {
                // The space goes before every element except the first, so {"a", "b c"} gives "a b
                // c" and a one-element array gives that element alone. A null element is appended
                // as "null".
                if (i > 0) {
                    buffer.append(' ');
                }
                buffer.append(strings[i]);
            }
        }

        return buffer.toString();
    }
}
