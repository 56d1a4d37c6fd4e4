package com.valbeza.JExpress.Installer;

/**
 * Property names shared with the installer, which the updater classes implement.
 */
public interface InstallPropertyNames {
}
