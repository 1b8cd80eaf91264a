package com.pellano.bionet.configuration;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Settings of the library, read from a Java properties file whose keys are the names of the
 * fields below; a key that is missing keeps its default.
 */
public class BionetConfig {

	/**
	 * Name of the native library handed to System.loadLibrary.
	 */
	public static String JNIBIONET = "jnibionet";

	/**
	 * Threshold of the log file, a log4j level name.
	 */
	public static String LOG_LEVEL = "DEBUG";

	/**
	 * Threshold of the console, a log4j level name.
	 */
	public static String CONSOLE_LEVEL = "WARN";

	/**
	 * Milliseconds between two polls of the NAG; 0 or less means no polling.
	 */
	public static long POLL_INTERVAL = 0;

	/**
	 * @param initString
	 *            path of the properties file
	 */
	public static void initialize(String initString) {
		// Starts empty, so a file that can't be read leaves every field as it was.
		Properties properties = new Properties();

		// A file that can't be read only prints its stack trace, and the defaults stay.
		try (FileInputStream in = new FileInputStream(initString)) {
			properties.load(in);
		} catch (IOException e) {
			e.printStackTrace();
		}

		// A missing key keeps the field's current value, not its first default. A second call
		// therefore leaves values read by an earlier one.
		JNIBIONET = properties.getProperty("JNIBIONET", JNIBIONET);
		LOG_LEVEL = properties.getProperty("LOG_LEVEL", LOG_LEVEL);
		CONSOLE_LEVEL = properties.getProperty("CONSOLE_LEVEL", CONSOLE_LEVEL);
		// Throws NumberFormatException unless the value is a whole number; " 20 " gives 20.
		POLL_INTERVAL = Long.parseLong(properties.getProperty("POLL_INTERVAL",
				Long.toString(POLL_INTERVAL)).trim());
	}
}
