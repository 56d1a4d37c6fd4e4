/*
 * Starts the updater. main logs the command line and parses it into static fields: a silent flag,
 * the program class name and the program arguments. It then runs this class on the Swing event
 * thread through SwingRunner.invokeAndWait. run creates an Updater, hands it the parsed values and
 * starts it on a thread of its own. parseArgs and log are package-level so JUpdate can reuse them,
 * and parsing must happen before run for the values to reach the Updater. A RuntimeException
 * during startup is reported on standard output in silent mode, or otherwise in an error dialog,
 * and the process then exits with -1.
 */
package com.valbeza.JExpress.Updater;

import com.valbeza.io.Log;
import com.valbeza.ui.SwingRunner;
import com.valbeza.ui.UserNotices;
import com.valbeza.util.StringConversions;

public class JExpressUpdater implements Runnable {

    private static final boolean debugging = false;
    /**
     * Set by parseArgs and read by run, which passes them to the Updater.
     */
    private static String classname  = null;
    private static String[] prgArgs = null;
    private static boolean silentUpdate = false;
    /**
     * Created on the first call to log.
     */
    private static Log updaterLog;


    public static void main(final String[] args) {
        try {
            // Set before any Swing work starts.
            System.getProperties().setProperty("swing.aatext", "true");

            // first thing is log the args we were started with
            if (args == null) {
                log("no args passed on command line");
            }
            else {
                // show all the args we were passed
                String argString = StringConversions.fromStrings(args);
                log("parsing args: " + argString);
                parseArgs(args);
            }

            // the meat of the work happens in run() which runs in another thread
            SwingRunner.invokeAndWait(new JExpressUpdater());
        }
        catch (final RuntimeException e) {
            // Silent mode is known only if parsing reached the "-q" check before the failure.
            if (silentUpdate) {
                System.out.println("Unable to start updater (" + e.getMessage() + ")");
            }
            else {
                UserNotices userNotices = new UserNotices();
                userNotices.awtNoteError("Unable to start updater (" + e.getMessage() + ")");
            }
            System.exit(-1);
        }
    }


    // runs in event dispatch thread
    @Override
    public void run() {
        try {
            // now actually do the update work
            log("about to instantiate updater");
            Updater updater = new Updater();
            if (updater == null) {
                log("unable to instantiate updater");
                if (!silentUpdate) {
                    new UserNotices().awtNoteError("Unable to instantiate updater");
                }
                System.exit(-1);
            }
            else {
                // The arguments are handed over before the thread starts, so the Updater has them
                // from the beginning of its run.
                updater.saveCommandLineArgs(classname, silentUpdate, prgArgs);
                log("about to start updater thread");
                // The update work runs on its own thread, so run returns quickly and invokeAndWait
                // releases main.
                new Thread(updater).start();
                log("updater thread launched");
            }
        }
        catch (final RuntimeException e) {
            log("Unable to start updater (" + e.getMessage() + ")");
            if (!silentUpdate) {
                UserNotices userNotices = new UserNotices();
                userNotices.awtNoteError("Unable to start updater (" + e.getMessage() + ")");
            }
            System.exit(-1);
        }
    }


    /**
     * Expects [-q] className [args...]. For example, {"-q", "a.Main", "x y", " z "} gives
     * silentUpdate true, classname "a.Main" and prgArgs {"\"x y\"", "z"}. With no arguments after
     * the class name, prgArgs is {""}. With no class name, classname and prgArgs keep their
     * earlier values.
     */
    static void parseArgs(String[] args) {
        String programClassname = "";
        int startOfRemainingArgs = 0;

        // skip over the silent update flag if it's there
        if (args.length > startOfRemainingArgs) {
            String firstArg = args[startOfRemainingArgs];
            // Only an exact "-q" in the first position counts as the silent flag.
            if (firstArg.startsWith("-") && firstArg.length() > 0 &&
                firstArg.substring(1).equals("q")) {
                startOfRemainingArgs++;
                silentUpdate = true;
                log("silent update");
            }
        }

        // grab the program class name
        if (args.length > startOfRemainingArgs) {
            programClassname = args[startOfRemainingArgs];
            classname = programClassname;
            log("Program class " + classname);
            startOfRemainingArgs++;

            // copy any remaining args from command line
            if (args.length > startOfRemainingArgs) {
                // move all the args we were passed into a new temp array
                prgArgs = new String[args.length - startOfRemainingArgs];
                int prg = 0;
                for (int i = startOfRemainingArgs; i < args.length; i++) {
                    if (args[i] != null) {
                        // Arguments are trimmed in place, so the caller's array is changed too.
                        args[i] = args[i].trim();
                        if (args[i].length() > 0) {
                            if (args[i].indexOf(" ") == -1) {
                                prgArgs[prg++] = args[i];
                            } else {
                                // An argument containing a space is wrapped in double quotes; all
                                // others are copied unchanged.
                                prgArgs[prg++] = "\"" + args[i] + "\"";
                            }
                            log("Arg[" + String.valueOf(i) + "]" + " \"" + args[i] + "\"");
                        }
                    }
                }
            }
            else {
                // no remaining args: pass a single empty arg
                prgArgs = new String[1];
                prgArgs[0] = "";
            }
        }
    }

    static void log(String message) {
        if (updaterLog == null) {
            // The log is named "jupdater".
            updaterLog = new Log("jupdater");
        }
        updaterLog.write(message);
    }

}
