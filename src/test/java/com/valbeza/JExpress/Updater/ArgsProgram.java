/*
 * Records the arguments it was started with, one a line. It writes them to args.tmp first and only
 * then renames that file to args.txt. A reader that polls for args.txt therefore finds the file
 * only once it is complete.
 */
package com.valbeza.JExpress.Updater;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

/**
 * The program the tests' updater starts: writes its arguments, one a line, to args.txt in its
 * working folder.
 */
public class ArgsProgram {

    public static void main(String[] args) throws Exception {
        File partial = new File("args.tmp");
        PrintWriter out = new PrintWriter(new FileOutputStream(partial));
        for (int i = 0; i < args.length; i++) {
            out.println(args[i]);
        }
        out.close();
        // UpdateFixture.programArgs waits for this rename. The result of renameTo is not checked.
        partial.renameTo(new File("args.txt"));
    }
}
