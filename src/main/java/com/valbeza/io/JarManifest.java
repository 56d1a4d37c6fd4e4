/*
 * Reads and writes a manifest in the java.util.jar format as a list of Properties, one per named
 * section. read turns each entry of a parsed Manifest into Properties with the entry name under
 * Name; write does the reverse, taking Name as the entry key and the other keys as attributes. The
 * File constructor gives an empty list when the file is absent, and getItems returns the live list
 * that addSection appends to.
 */
package com.valbeza.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * A jar-style manifest whose named sections are its items: one Properties per section, holding
 * "Name" and each attribute of the section (SHA-Digest, MD5-Digest...).
 */
public class JarManifest {

    private static final String ManifestDirname = "JEX-INF";
    private static final String ManifestPathname = ManifestDirname + "/JEX-MANIFEST.MF";
    private static final String Name = "Name";

    private List items = new Vector();

    public JarManifest() {
    }

    /**
     * @throws IOException when the stream is not a manifest
     */
    public JarManifest(InputStream in) throws IOException {
        read(in);
    }

    /**
     * A missing file gives an empty manifest.
     */
    public JarManifest(File file) throws IOException {
        if (file.exists()) {
            InputStream in = new FileInputStream(file);
            try {
                read(in);
            } finally {
                in.close();
            }
        }
    }

    public static String getManifestDirname() {
        return ManifestDirname;
    }

    public static String getManifestPathname() {
        return ManifestPathname;
    }

    public List getItems() {
        return items;
    }

    /**
     * Adds a section named by the "Name" of props.
     */
    public void addSection(Properties props) {
        items.add(props);
    }

    /**
     * Writes the main section, then the sections, in a form the constructors read again.
     */
    public void write(OutputStream out) throws IOException {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");

        Iterator i = items.iterator();
        while (i.hasNext()) {
            Properties props = (Properties) i.next();
            Attributes attributes = new Attributes();
            Iterator keys = props.stringPropertyNames().iterator();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                // Name is left out of the attributes because it becomes the section's key below;
                // other keys must be valid manifest attribute names, or Attributes.putValue throws
                // IllegalArgumentException.
                if (!key.equals(Name)) {
                    attributes.putValue(key, props.getProperty(key));
                }
            }
            // Two items with the same Name share one section: the later item's attributes replace
            // the earlier's.
            manifest.getEntries().put(props.getProperty(Name), attributes);
        }

        manifest.write(out);
    }

    private void read(InputStream in) throws IOException {
        Manifest manifest = new Manifest(in);

        // Sections come back in the order of the Manifest's entry map, which need not be the order
        // in the file.
        Iterator i = manifest.getEntries().entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry entry = (Map.Entry) i.next();
            Properties props = new Properties();
            props.setProperty(Name, (String) entry.getKey());
            Iterator attributes = ((Attributes) entry.getValue()).entrySet().iterator();
            while (attributes.hasNext()) {
                Map.Entry attribute = (Map.Entry) attributes.next();
                // Attribute keys are Attributes.Name objects; toString gives the name as written,
                // such as SHA-Digest.
                props.setProperty(attribute.getKey().toString(), (String) attribute.getValue());
            }
            items.add(props);
        }
    }
}
