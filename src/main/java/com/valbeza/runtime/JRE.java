/*
 * Assembles Java launch commands in two ways: adjustJreClasspath returns the start of a command
 * line as text, while startJava builds an argument list for ProcessBuilder in the order java,
 * launcher options, JVM parameters, -cp and classpath, then the class and its arguments. execJRE
 * and execApp both go through startJava; the first returns at once, and the second waits and logs
 * the exit code to jre.log.
 */
package com.valbeza.runtime;

import com.valbeza.io.Log;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

/**
 * Builds Java command lines and starts Java programs.
 */
public class JRE {

    private static final String ClasspathSwitch = "-cp";
    private static final String Space = " ";

    public static String getJavaVersion() {
        return System.getProperty("java.version");
    }

    /**
     * The classpath switch that menu command lines carry.
     */
    public static String getClasspathSwitch() {
        return ClasspathSwitch;
    }

    /**
     * Returns the start of a command that runs a class with Java: the java of installDir's own
     * jre when there is one, else java, then -cp and the classpath when the classpath is not
     * empty, ending with a space. Relative classpath entries stay relative, whatever absolute
     * says.
     */
    public static String adjustJreClasspath(String classpath, String installDir, boolean absolute) {
        String java = "java";
        // Only installDir/jre/bin/java, with no suffix, is looked for; when it is missing, bare
        // java is used.
        File ownJava = new File(new File(new File(installDir, "jre"), "bin"), "java");
        if (ownJava.exists()) {
            java = Exec.quoteArg(ownJava.getPath());
        }

        String prefix = java + Space;
        if (classpath != null && classpath.length() > 0) {
            // With no own jre and classpath lib/a.jar the result is "java -cp lib/a.jar "; the
            // trailing space lets a class name be appended directly.
            prefix = prefix + ClasspathSwitch + Space + Exec.quoteArg(classpath) + Space;
        }

        return prefix;
    }

    /**
     * Starts the program with this JVM's java in dir and returns without waiting. cmd is the
     * class followed by its arguments.
     */
    public static void execJRE(String programName, String programIcon, String cmd,
                               String classpath, String jvmParameters, File dir,
                               boolean useJavaConsole) throws IOException {
        startJava(programName, programIcon, cmd, classpath, jvmParameters, dir, useJavaConsole);
    }

    /**
     * Starts the program as execJRE does and returns only when it has ended.
     */
    public static void execApp(String programName, String programIcon, String cmd,
                               String classpath, String jvmParameters, File dir,
                               boolean useJavaConsole) throws IOException, InterruptedException {
        Process process = startJava(programName, programIcon, cmd, classpath, jvmParameters, dir,
                useJavaConsole);
        int exitCode = process.waitFor();
        // A nonzero exit code is only logged, never thrown.
        new Log("jre").write("program ended with code " + exitCode);
    }

    private static Process startJava(String programName, String programIcon, String cmd,
                                     String classpath, String jvmParameters, File dir,
                                     boolean useJavaConsole) throws IOException {
        Vector command = new Vector();

        String java = "java";
        if (OS.isWindows()) {
            // When OS.isWindows() holds, java.exe is used with a console and javaw.exe without
            // one.
            if (useJavaConsole) {
                java = "java.exe";
            }
            else {
                java = "javaw.exe";
            }
        }
        // The java comes from this JVM's java.home, not from the search path or an install's own
        // jre.
        command.add(new File(new File(System.getProperty("java.home"), "bin"), java).getPath());

        if (OS.isMac()) {
            if (programName != null && programName.length() > 0) {
                // These -Xdock options must stand before the class name, since everything after
                // the class is passed to the program.
                command.add("-Xdock:name=" + programName);
            }
            if (programIcon != null && programIcon.length() > 0) {
                command.add("-Xdock:icon=" + programIcon);
            }
        }

        if (jvmParameters != null) {
            // JVM parameters are split and unquoted like a command line, so a quoted "-Dname=my
            // value" stays one argument.
            String[] parameters = Exec.getArguments(jvmParameters);
            for (int i = 0; i < parameters.length; i++) {
                command.add(parameters[i]);
            }
        }

        if (classpath != null && classpath.length() > 0) {
            command.add(ClasspathSwitch);
            // Quotes are stripped because no shell sees this list; the whole classpath goes as one
            // argument, spaces included.
            command.add(Exec.unquote(classpath));
        }

        String[] classAndArgs = Exec.getArguments(cmd);
        for (int i = 0; i < classAndArgs.length; i++) {
            command.add(classAndArgs[i]);
        }

        new Log("jre").write("running " + command + " in " + dir);

        ProcessBuilder builder = new ProcessBuilder(command);
        // A null dir leaves the child in this process's working folder.
        builder.directory(dir);
        return builder.inheritIO().start();
    }
}
