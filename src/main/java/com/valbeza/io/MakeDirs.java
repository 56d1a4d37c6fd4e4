/*
 * Makes a folder path one level at a time and records each folder this object actually created,
 * across all its mkdirs calls.
 */
package com.valbeza.io;

import java.io.File;
import java.util.List;
import java.util.Vector;

/**
 * Makes a folder and its missing parents, remembering the folders it made.
 */
public class MakeDirs {

    private List createdDirs = new Vector();

    public void mkdirs(File dir) {
        List missing = new Vector();
        File parent = dir.getAbsoluteFile();
        // Walks up to the first existing ancestor, inserting at the front: with only /a existing,
        // /a/b/c gives [/a/b, /a/b/c], so each parent is made before its child.
        while (parent != null && !parent.exists()) {
            missing.add(0, parent);
            parent = parent.getParentFile();
        }

        for (int i = 0; i < missing.size(); i++) {
            File newDir = (File) missing.get(i);
            // A folder that mkdir did not make, such as one made meanwhile elsewhere, is not
            // recorded.
            if (newDir.mkdir()) {
                createdDirs.add(newDir.getPath());
            }
        }
    }

    /**
     * @return the paths of the folders made, outermost first
     */
    public List getCreatedDirs() {
        return createdDirs;
    }
}
