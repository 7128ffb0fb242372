package com.priretia.psyche.log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Provides the logger used by Psyche to store error. Logs are either stored in a directory
 * in a file with the format <code>DD-MM-YYYY.log</code> or in the specified file (in that case several
 * logs can be stored in the same file). If no file or directory is set then the
 * messages are sent to the System.err (prints StakeTraces).
 *
 */
public final class PsycheLogger {

	// Static fields ------------------------------------------------------------------------------

	/** The default instance. */
	private static PsycheLogger INSTANCE = null;

	/** The file to use for the logger. */
	private static String LOG_FILE_NAME = null;

	/** The directory to use for the logs. */
	private static String LOG_DIRECTORY_NAME = null;

	// Attributes ---------------------------------------------------------------------------------

	/** The PrintWriter to use for the logs. */
	private PrintWriter writer = null;

	/** The date format to use when naming files */
	private SimpleDateFormat filenameDateFormat = new SimpleDateFormat("dd-MM-yyyy");

	/** The date format to use in the logs. */
	private SimpleDateFormat outputDateFormat = new SimpleDateFormat("HH:mm:ss dd/MM/yyyy");

	// Constructors -------------------------------------------------------------------------------

	/** Creates a new logger (private as this is a singleton). */
	private PsycheLogger() {
		// LOG_FILE_NAME wins over LOG_DIRECTORY_NAME, and with neither set the output goes to
		// System.err. Both are read only here, so they take effect only if set before the first
		// getInstance call.
		File logFile = null;
		if (LOG_FILE_NAME != null) {
			logFile = new File(LOG_FILE_NAME);
		} else if (LOG_DIRECTORY_NAME != null) {
			// The date is taken once, when the instance is created, so the file keeps the name of
			// that day (dd-MM-yyyy.log) for as long as the instance lives.
			logFile = new File(LOG_DIRECTORY_NAME, filenameDateFormat.format(new Date())+".log");
		}
		try {
			if(logFile != null && (logFile.exists() || logFile.createNewFile())) {
				this.writer = new PrintWriter(new FileWriter(logFile, true));
			}
		} catch(IOException e) {
			// Any IO failure leaves writer null, so the check below falls back to System.err and
			// the logger always has a writer.
			this.writer = null;
		}
		if(this.writer == null) {
			this.writer = new PrintWriter(System.err);
		}
	}
	
	/**
	 * Returns the default instance of the logger.
	 *
	 * @return the default instance of the logger.
	 */
	public static PsycheLogger getInstance() {
		// Created on the first call, using the static file and directory settings of that moment.
		if(INSTANCE == null)
			INSTANCE = new PsycheLogger();
		return INSTANCE;
	}

	/**
	 * Sets the file to use for the logs (takes effect if called before the first getInstance).
	 *
	 * @param fileName the file to use for the logs.
	 */
	public static void setLogFileName(String fileName) {
		LOG_FILE_NAME = fileName;
	}

	/**
	 * Sets the directory to use for the logs (takes effect if called before the first getInstance).
	 *
	 * @param directoryName the directory to use for the logs.
	 */
	public static void setLogDirectoryName(String directoryName) {
		LOG_DIRECTORY_NAME = directoryName;
	}

	// Public methods -----------------------------------------------------------------------------

	/**
	 * Writes the header of a log entry.
	 *
	 * @throws IOException
	 */
	private void logBefore() throws IOException {
		writer.write("==================== "+outputDateFormat.format(new Date())+" ====================\n");
	}

	/**
	 * Writes the footer of the log for the string.
	 *
	 * @throws IOException
	 */
	private void logAfter() throws IOException {
		writer.write("=============================================================\n\n");
	}

	/**
	 * Logs the specified string.
	 *
	 * @param s the string to log.
	 */
	public void log(String s) {
		try {
			logBefore();
			writer.write("\t"+s+"\n");
			logAfter();
			// Flushed after every entry so each entry reaches its target even if the writer is
			// never closed.
			writer.flush();
		} catch(IOException ioe) {
			System.err.println("Couldn't log an event: "+ioe.getMessage());
		}
	}

	/**
	 * Logs the specified string.
	 *
	 * @param s the string to log.
	 * @param e the exception thrown.
	 */
	public void log(String s, Exception e) {
		try {
			logBefore();
			writer.write("\t"+s+"\n");
			// The stack trace is written inside the entry, between its header and footer.
			e.printStackTrace(writer);
			logAfter();
			writer.flush();
		} catch(IOException ioe) {
			System.err.println("Couldn't log an event: "+ioe.getMessage());
		}
	}

}
