package com.valbeza.JExpress.Updater;

import com.valbeza.ui.SwingRunner;
import com.valbeza.ui.UserNotices;
import com.valbeza.util.StringConversions;

/**
 * Second entry point with the same startup as JExpressUpdater.main, sharing its parser and static
 * state. Its failure path always shows a dialog, even when -q was given.
 */
public class JUpdate {


    public static void main(final String[] args) {
        try {
            System.getProperties().setProperty("swing.aatext", "true");

            // first thing is log the args we were started with
            if (args == null) {
                JExpressUpdater.log("no args passed on command line");
            }
            else {
                // show all the args we were passed
                String argString = StringConversions.fromStrings(args);
                JExpressUpdater.log("parsing args: " + argString);
                JExpressUpdater.parseArgs(args);
            }

            // the meat of the work happens in run() which runs in another thread
            SwingRunner.invokeAndWait(new JExpressUpdater());
        }
        catch (final RuntimeException e) {
            UserNotices userNotices = new UserNotices();
            userNotices.awtNoteError("Unable to start updater (" + e.getMessage() + ")");
            System.exit(-1);
        }
    }
    
}
