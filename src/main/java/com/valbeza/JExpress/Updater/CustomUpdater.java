/*
 * Gives the updater's panels one static entry point to the running updater: every method forwards
 * unchanged to the instance returned by Updater.getUpdater(), so it adds no logic or state of its
 * own. Panels use it for the shared file lists, logging, localized strings, property lists and
 * cleanup. Every call therefore needs Updater.getUpdater() to return a ready instance.
 */
package com.valbeza.JExpress.Updater;

import com.valbeza.io.Log;
import com.valbeza.util.LocaleTranslator;
import com.valbeza.util.PropertyList;

import java.io.InputStream;
import java.util.List;

import javax.swing.JPanel;

public class CustomUpdater {
	static Log updateLog;
	static PropertyList properties;
	static LocaleTranslator locale;
	
	/**
	 * CompareFilesPanel appends entries to this list and DownloadFilesPanel iterates it. The
	 * hand-off between panels therefore relies on the updater returning the same list each time.
	 */
	public static List getFilesToUpdateList() {
		return Updater.getUpdater().getFilesToUpdate();
	}

	/**
	 * CompareFilesPanel fills this list with obsolete names in local path form.
	 */
	public static List getFilesToRemoveList() {
		return Updater.getUpdater().getFilesToRemove();
	}

	/**
	 * DownloadFilesPanel adds the local names of downloaded or unpacked .jar files here.
	 */
	public static List getNewJarFiles() {
		return Updater.getUpdater().getNewJarFiles();
	}

	public static JPanel getLogoPanel() {
		return Updater.getUpdater().getLogoPanel();
	}
	
	public static boolean startProgram() {
		return Updater.getUpdater().startProgram();
	}
	
	public static void setUpdaterStatus(boolean ok) {
		Updater.getUpdater().setUpdaterStatus(ok);
	}

	public static String getTempDirectory() {
		return Updater.getUpdater().getTempDirectory();
	}

	/**
	 * Method to use when you need to extract a resource (within the jar) 
	 * to the temporary directory.
	 *
	 * @param the resource filename you want to extract.
	 * @return true if the resource file was extracted successfully.
	 */
	public static boolean extractFile(String resourceFilename) {
		return Updater.getUpdater().extractFile(resourceFilename);
	}
	
	public static boolean getResourceAsFile(String resourceFilename) {
		return Updater.getUpdater().getResourceAsFile(resourceFilename);
	}
	
	public static boolean getResourceAsFile(String resourceFilename, String fileName) {
		return Updater.getUpdater().getResourceAsFile(resourceFilename, fileName);
	}
	
	public static InputStream getResourceAsStream(String resource) {
		return Updater.getUpdater().getResourceAsStream(resource);
	}

	/**
	 * Every panel logs through here, so log output always goes to whatever log the updater
	 * instance holds.
	 */
	public static void log(String msg) {
		Updater.getUpdater().log(msg);
	}

	public static void log(Exception e) {
		Updater.getUpdater().log(e);
	}

	public static void logError(String msg) {
		Updater.getUpdater().logError(msg);
	}

	public static void logError(Exception e) {
		Updater.getUpdater().logError(e);
	}

	public static void logError(Throwable t) {
		Updater.getUpdater().logError(t);
	}

	public static void logError(String msg, Exception e) {
		Updater.getUpdater().logError(msg, e);
	}

	public static LocaleTranslator getCurrentLocale() {
		return Updater.getUpdater().getCurrentLocale();
	}
	
	public static String getLanguage() {
		return Updater.getUpdater().getLanguage();
	}
	
	/**
	 * The id is a message key such as ComparingFiles; the one-argument overload below is used for
	 * counts and file names.
	 */
	public static String getLocalizedString(String id) {
		return Updater.getUpdater().getLocalizedString(id);
	}

	public static String getLocalizedString(String id, String arg) {
		return Updater.getUpdater().getLocalizedString(id, arg);
	}
	
	public static String getLocalizedString(String id, String[] args) {
		return Updater.getUpdater().getLocalizedString(id, args);
	}

	public static PropertyList getUserPropertyList() {
		return Updater.getUpdater().getUserPropertyList();
	}
	
	public static String getUserPropertiesFilename() {
		return Updater.getUpdater().userPropertiesFilename();
	}
	
	public static PropertyList getJexPropertyList() {
		return Updater.getUpdater().getJexPropertyList();
	}

	public static String getJexPropertiesFilename() {
		return Updater.getUpdater().jexPropertiesFilename();
	}

	/**
	 * Used to join the update URL with a manifest Name in slash form to build each download
	 * address.
	 */
	public static String extendUrl(String baseUrl, String filePath) {
		return Updater.getUpdater().extendUrl(baseUrl, filePath);
	}

	/**
	 * Called together with removeUpdateDir when a comparison finds nothing to update.
	 */
	public static void cleanUpManifestFiles() {
		Updater.getUpdater().cleanUpManifestFiles();
	}

	public static void removeUpdateDir() {
		Updater.getUpdater().removeUpdateDir();
	}
}
