/*
 * Keeps one static name-to-script table; put replaces an earlier path for the same name, and
 * Hashtable rejects a null name or path with NullPointerException.
 */
package com.valbeza.runtime;

import java.util.Hashtable;

/**
 * Maps the command names UnixMenu made launch scripts for to those scripts' paths.
 */
public class CommandMap {

    private static Hashtable commands = new Hashtable();

    public static void put(String name, String scriptPath) {
        commands.put(name, scriptPath);
    }
}
