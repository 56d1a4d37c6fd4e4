/*
 * Builds and drives the updater's step-by-step wizard: after a license check and a protocol check
 * pass, it adds the fixed panels for file list, compare, download, update and final, each followed
 * by any custom panels named in update properties. Custom panels are loaded by class name through
 * reflection and built with the shared property list, optionally with the error log. In silent
 * mode a background thread presses Next on each panel once its Next button is enabled, and panel
 * painting is suppressed. Cancel and finish hand control back to the owning Updater.
 */
package com.valbeza.JExpress.Updater;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.ErrorLog;
import com.valbeza.runtime.JRE;
import com.valbeza.runtime.OS;
import com.valbeza.ui.UserNotices;
import com.valbeza.ui.Wizard;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.OtR;
import com.valbeza.util.PropertyList;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class creates the default updater wizard, and calls any custom
 * updater classes as well.
 */
public class UpdateWizard extends Wizard implements UpdatePropertyNames, JExpressConstants, Runnable {

    /**
     * Owner that supplies the update property list and handles cancel, exit and fatal errors;
     * every wizard action depends on it being non-null.
     */
    private Updater updater = null;

    /**
     * When true, startWizard runs the auto-advance thread instead of the interactive wizard, and
     * paintPanel draws nothing.
     */
    private boolean silentUpdate = false;

    UpdateWizard(Updater updater) {
        this.updater = updater;
    }

    /**
     * Panels are added only when both checks pass; if either fails, only the button labels are set
     * and no panel is added.
     */
    public void buildWizard() {
        createPanel();

        setDefaultPreviousButtonLabel(CustomUpdater.getLocalizedString("BackButton"));
        setDefaultNextButtonLabel(CustomUpdater.getLocalizedString("NextButton"));
        setDefaultCancelButtonLabel(CustomUpdater.getLocalizedString("CancelButton"));
        setDefaultFinishedButtonLabel(CustomUpdater.getLocalizedString("FinishedButton"));

        // updaterReady runs first, so the license prompt is shown before the protocol check can
        // report a fatal error.
        if (updaterReady() && okToStart()) {
            addCustomWizardPanel("customBeforeUpdate");

            // Each built-in panel shares the same property list object, so values one panel stores
            // are visible to later panels.
            addPanel(new GetFileListPanel(getPropertyList()));
            addCustomWizardPanel("customAfterGetFileList");

            addPanel(new CompareFilesPanel(getPropertyList()));
            addCustomWizardPanel("customAfterFilesCompared");

            addPanel(new DownloadFilesPanel(getPropertyList()));
            addCustomWizardPanel("customAfterFilesDownloaded");

            addPanel(new UpdateFilesPanel(getPropertyList()));
            addCustomWizardPanel("customAfterUpdate");

            addPanel(new FinalPanel(getPropertyList()));
        }
    }

    /**
     * A value in the installButtonsPosition property overrides the base wizard's default
     * placement.
     */
    public String getButtonsPosition() {
        return getPropertyList().getProperty("installButtonsPosition", super.getButtonsPosition());
    }

    /**
     * Silent mode must be chosen through setSilent before this call, since the flag is read only
     * here.
     */
    public void startWizard() {

        if (silentUpdate) {
            // The panel names are logged before the thread starts, so the log records the full
            // sequence about to run.
            logPanelNames();
            Thread thread = new Thread(this);
            thread.start();
        } else {
            super.startWizard();
        }
    }

    /**
     * Wait for the user to be ready, then automatically move on.
     */
    public void run() {
        // Runs on its own thread and drives the panels from the first one until the index passes
        // the last panel.
        CustomUpdater.log("silent update");

        // Both indexes are reset so the walk always begins at the first panel, whatever was shown
        // before.
        panelIndex = 0;
        mostRecentPanelIndex = 0;
        showPanel(panelIndex);

        while (panelIndex < getPanels().size()) {
            // pause for a second
            OS.sleep(1000L);

            // wait for the user to be ready
            int currentPanel = panelIndex;
            // The panel is captured once so the wait below checks the button of the panel that was
            // current when waiting began.
            WizardPanel panel = getPanel(currentPanel);
            // wait until the panel enables its next button or the panel changes
            while (currentPanel == panelIndex && !panel.getNextButton().isEnabled()) {
                // Polls every 100 ms; the wait ends when the panel enables Next or when the index
                // moves, for example after a cancel or a panel advancing itself.
                Thread.yield();
                OS.sleep(100L);
            }

            // if the user hasn't canceled the update
            if (currentPanel == panelIndex) {
                // Advancing happens only if the index did not change while waiting, so a panel
                // that already moved on is not skipped past.
                CustomUpdater.log("run (): about to show next panel");
                showNext();
            }

            Thread.yield();
        }

        CustomUpdater.log("thread done");
    }

    /**
     * Nothing happens unless the Updater agrees to cancel; then the base wizard is cancelled
     * before the updater is told to exit.
     */
    public void cancel() {
        if (updater.cancelUpdate()) {
            CustomUpdater.log("user canceled update");
            super.cancel();

            updater.exitUpdater();
        }
    }

    /**
     * Finishing always ends the updater through its exit method rather than closing only the
     * wizard.
     */
    public void finish() {
        updater.exit();
    }

    public void setSilent(boolean silent) {
        CustomUpdater.log("setSilent(" + silent + ")");
        silentUpdate = silent;
    }

    public boolean getSilent() {
        return silentUpdate;
    }

    /**
     * Add any information panels specified by the update property propertyName.
     */
    void addCustomWizardPanel(String propertyName) {
        // The property holds class names separated by whitespace; a missing property yields an
        // empty string and so adds no panels.
        String value = Updater.getUpdateProperty(propertyName, "");
        StringTokenizer st = new StringTokenizer(value);
        boolean exists = st.hasMoreTokens();

        CustomUpdater.log("Custom classes "
                + propertyName + ": " + exists);

        while (st.hasMoreTokens()) {
            String className = st.nextToken();

            // StringTokenizer never returns blank tokens, so this guard only logs in unusual
            // input.
            if (className.trim().length() > 0) {

                // A trailing .class is stripped, so "my.Panel.class" becomes "my.Panel" before it
                // is loaded.
                if (className.endsWith(".class")) {
                    className = className.substring(0, className.length() - ".class".length());
                }

                // skip the built-in custom class
                String controlClass = "com.valbeza.JExpress.Installer.JExpressCustomClass";
                // The built-in control class name, compared without regard to case, is never
                // loaded as a panel; it is the marker that needsToRegister looks for.
                if (!className.equalsIgnoreCase(controlClass)) {
                    addCustomClassPanel(className);
                } else {
                    CustomUpdater.log("no customer custom classes " + propertyName);
                }
            } else {
                CustomUpdater.log("no custom classes " + propertyName);
            }
        }
    }

    /**
     * Create a WizardPanel for the class specified by className.
     */
    void addCustomClassPanel(String className) {
        // Failures here are logged and swallowed, so a bad custom class leaves the wizard without
        // that panel but still buildable.
        CustomUpdater.log("Adding custom class " + className);
        try {
            Class klass = Class.forName(className);
            Constructor constructor = null;
            Object[] args = null;

            // A constructor taking only a PropertyList is preferred; the two-argument form with
            // the error log is tried only when it is absent.
            constructor = getConstructorWithProps(klass, className);
            if (constructor != null) {
                args = new Object[1];
                args[0] = getPropertyList();
            } else {
                constructor = getConstructorWithPropsAndLog(klass, className);
                if (constructor != null) {
                    args = new Object[2];
                    args[0] = getPropertyList();
                    args[1] = ErrorLog.getLog();
                }
            }

            // A class with neither constructor shape is logged and skipped.
            if (constructor == null) {
                CustomUpdater.logError("Invalid constructors for " + className);
            } else {
                try {
                    // The cast fails for a class that is not a WizardPanel; that error is caught
                    // and logged below and no panel is added.
                    WizardPanel object = (WizardPanel) constructor.newInstance(args);
                    addPanel(object);
                } catch (Exception ex) {
                    CustomUpdater.logError("Error while adding panel for " + className, ex);
                }
            }
        } catch (ClassNotFoundException ex) {
            CustomUpdater.logError("Unable to find class: " + className, ex);
        } catch (Exception ex) {
            CustomUpdater.logError("Unexpected error loading: " + className, ex);
        }
    }

    /**
     * Get the constructor that takes a PropertyList as an argument.
     */
    Constructor getConstructorWithProps(Class klass, String className) {
        Constructor constructor = null;

        try {
            // The parameter type is looked up by name and must match exactly, because
            // getConstructor finds only public constructors with identical parameter types.
            Class propsClass = Class.forName("com.valbeza.util.PropertyList");
            Class[] constructorArgs = new Class[1];
            constructorArgs[0] = propsClass;
            // Returns null when no such public constructor exists, which tells the caller to try
            // the next form.
            constructor = klass.getConstructor(constructorArgs);
        } catch (NoSuchMethodException ignore) {
            CustomUpdater.log("No matching constructor with only properites for " + className);
        } catch (Exception ex) {
            CustomUpdater.log("Unexpected error getting constructor with properties for "
                    + " \"" + className + "\""
                    + " " + ex.getMessage());
        }

        return constructor;
    }

    /**
     * Get the constructor that takes a PropertyList and a Log as arguments.
     */
    Constructor getConstructorWithPropsAndLog(Class klass, String className) {
        Constructor constructor = null;

        try {
            Class propsClass = Class.forName("com.valbeza.util.PropertyList");
            // The second parameter must be declared exactly as the Log type, not a subclass of it,
            // for getConstructor to match.
            Class logClass = Class.forName("com.valbeza.io.Log");
            Class[] constructorArgs = new Class[2];
            constructorArgs[0] = propsClass;
            constructorArgs[1] = logClass;
            constructor = klass.getConstructor(constructorArgs);
        } catch (NoSuchMethodException ignore) {
            CustomUpdater.log("No matching constructor with only properites and error log for " + className);
        } catch (Exception ex) {
            CustomUpdater.log("Unexpected error getting constructor with properties for "
                    + " \"" + className + "\""
                    + " " + ex.getMessage());
        }

        return constructor;
    }

    /**
     * In silent mode panels are still shown and advanced but never painted.
     */
    protected void paintPanel(String name) {
        if (!silentUpdate) {
            super.paintPanel(name);
        }
    }

    /**
     * Check that the running Java supports the update URL's protocol.
     *
     * @return true if the update can start.
     */
    private boolean okToStart() {
        boolean okToStart = true;

        // The property list is read here, while customBeforeUpdate panels are looked up through
        // Updater.getUpdateProperty.
        String updateUrl = getPropertyList().getProperty("updateUrl", "");
        // The version is compared as a string, so "1.4.2" compares below "1.5" and an https update
        // stops with a fatal error.
        if (updateUrl.startsWith("https:")
                && JRE.getJavaVersion().compareTo("1.5") < 0) {
            String messageString = "The update url requires Java 1.5 or later.";
            CustomUpdater.logError(messageString);
            updater.fatalError(messageString);
            okToStart = false;
        }

        return okToStart;
    }

    /**
     * Checks whether the program was created in-house,
     * or purchased as a license.
     * @return true if no registration is needed or the user indicates that the product was created in-house
     */
    private boolean updaterReady() {
        // Stays false on every path that ends in updater.exit, so buildWizard adds no panels
        // there.
        boolean ready = false;

        // Registration applies only when customBeforeUpdate starts with the built-in control class
        // name.
        if (needsToRegister()) {
            UserNotices userNotices = new UserNotices();
            // Once past due, only a note is shown and the updater exits with no question asked.
            if (isPastDue()) {
                Object[] messageLine = {
                    "Your evaluation period has expired.",
                    "Please purchase JExpress at examplesoft.example/Orders/",
                    "If you need more time for your evaluaiton, then",
                    "send e-mail to support@examplesoft.example with details."
                };

                userNotices.note("This updater may only be used for in-house evaluation.");
                updater.exit();
            } else {
                String line1 = "If not, this is an unlicensed copy ";
                String line2 = "of this updater software.";

                String license = "The updater is only licensed ";
                String license2 = "by Examplesoft for the developer's ";
                String eval = "in-house evaluation, and this notice ";
                String eval2 = "does not appear with a purchased license.";

                String questionText = "Did you create this updater?";

                String yes = CustomUpdater.getLocalizedString("Yes");
                String no = CustomUpdater.getLocalizedString("No");

                List messageLines = new Vector();
                messageLines.add(line1 + line2);
                messageLines.add(license + license2 + eval + eval2);

                // The user is asked whether they built this updater; the localized No text is
                // passed twice, the last time in the final argument.
                boolean answer = userNotices.ask("Warning", questionText, messageLines, yes, no, no);
                if (answer) {
                    // the user indicated that they created the updater
                    ready = true;
                } else {
                    userNotices.note("This updater may only be used for in-house evaluation.");
                    updater.exit();
                }
            }
        } else {
            // Without the control class in customBeforeUpdate, no notice is shown and the update
            // proceeds.
            ready = true;
        }

        return ready;
    }

    private boolean needsToRegister() {
        // An empty or missing property gives "", which never matches, so registration is then not
        // required.
        boolean needsToRegister = (getPropertyList().getProperty("customBeforeUpdate", "")).startsWith("com.valbeza.JExpress.Installer.JExpressCustomClass");

        return needsToRegister;
    }

    private boolean isPastDue() {
        // A new checker object is created on each call; its result decides between exiting at once
        // and asking the user.
        return (new OtR()).isPastDue();
    }

    private PropertyList getPropertyList() {
        // Reads through the Updater each time instead of holding its own copy, so all panels and
        // checks use whatever list the Updater returns.
        return updater.getUpdatePropertyList();
    }
}
