/*
 * Wraps one ResourceBundle, chosen for the default locale when the object is built. Every lookup
 * goes through getText, which falls back to the key itself. The text is then either stripped of
 * its placeholders or filled by MessageFormat.
 */
package com.valbeza.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Localized texts from a resource bundle of the default locale.
 */
public class LocaleTranslator {

    private ResourceBundle bundle;

    public LocaleTranslator(String bundleName) {
        // Throws MissingResourceException when no bundle of that name exists, unlike the lookups,
        // which fall back to the key.
        bundle = ResourceBundle.getBundle(bundleName);
    }

    /**
     * The text without its unfilled {0}, {1}... placeholders and the space before each. Returns
     * the key itself when the bundle has no text for it.
     */
    public String getString(String key) {
        // For example, "Copied {0} files" becomes "Copied files". A placeholder with no space
        // before it loses only itself.
        return getText(key).replaceAll(" ?\\{\\d+\\}", "");
    }

    private String getText(String key) {
        String text = key;
        try {
            text = bundle.getString(key);
        } catch (MissingResourceException ignored) {
        }

        return text;
    }

    public String getString(String key, String arg) {
        return getString(key, new String[] {arg});
    }

    /**
     * The text with {0}, {1}... filled from args.
     */
    public String getString(String key, String[] args) {
        // A key with no text is also run through MessageFormat, so braces or apostrophes in the
        // key itself are read as pattern syntax.
        return MessageFormat.format(getText(key), (Object[]) args);
    }

    public String getLanguage() {
        return Locale.getDefault().getLanguage();
    }
}
