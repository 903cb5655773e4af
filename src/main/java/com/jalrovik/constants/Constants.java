/*
 * Holds the string and int constants shared across the application: HTTP status codes, request
 * parameter names, property keys, date formats, language codes and logging settings. File and
 * folder paths are built from folder names joined with the platform's File.separator, so every
 * path is relative and adapts to the operating system. Some of these values are matched at runtime
 * against other text rather than used on their own. For example, RestWebClient looks for the
 * status code strings inside exception messages.
 */
package com.jalrovik.constants;

import java.io.File;

public class Constants {
	//constants holder, not meant to be instantiated
	private Constants() {
	}

	//shutdown codes
	public static final int SHUTDOWN_NORMAL = 0;
	/**
	 * Both shutdown codes are ints, with -1 marking an error exit and 0 a normal one.
	 */
	public static final int SHUTDOWN_ERROR = -1;

	//HTTP responses
	public static final String UNAUTHORIZED = "401";
	/**
	 * The status codes are kept as strings because RestWebClient searches for them with indexOf
	 * inside exception message text, not in numeric status fields.
	 */
	public static final String FORBIDDEN = "403";
	public static final String NOT_FOUND = "404";

	//request parameters
	public static final String PARAMETER_REQUEST_READER_ID = "readerID";
	public static final String PARAMETER_REQUEST_DEBUG_MODE = "debugMode";
	public static final String PARAMETER_REQUEST_SHUTDOWN = "shutdown";
	public static final String PARAMETER_REQUEST_LOGS_DATE = "logsDate";

	//config file related
	public static final String CONFIG_FOLDER = "config";
	/**
	 * This is relative to the working directory, giving config/application.properties on Unix-like
	 * systems and config\application.properties on Windows.
	 */
	public static final String APPLICATION_PROPERTIES_FILEPATH = CONFIG_FOLDER + File.separator + "application.properties";
	public static final String LOGGING_PROPERTIES_FILEPATH = CONFIG_FOLDER + File.separator + "log4j2.properties";

	//logging file related
	public static final String LOG_FOLDER = "logs";
	/**
	 * The pattern has no separators and puts the day first, followed by month, year, hours,
	 * minutes and seconds.
	 */
	public static final String LOG_ARCHIVE_DATE_TIME_FORMAT = "ddMMyyyyHHmmss";

	//logging file related for the system health check process
	public static final String SYSTEM_HEALTH_CHECK_FILENAME = "SystemHealthCheck";
	public static final String SYSTEM_HEALTH_CHECK_FILEPATH = LOG_FOLDER + File.separator + SYSTEM_HEALTH_CHECK_FILENAME;
	/**
	 * This uses the same field order as the log archive format, but with underscores between
	 * fields.
	 */
	public static final String SYSTEM_HEALTH_CHECK_DATE_TIME_FORMAT = "dd_MM_yyyy_HH_mm_ss";

	/**
	 * RestWebClient sends this as the application name in each AuthenticationRequest.
	 */
	public static final String APPLICATION_NAME = "UHFC";

	/**
	 * The main method reads this name through System.getenv and stops if the value is absent or
	 * shorter than 32 characters.
	 */
	public static final String ENV_ENCRYPTION_KEY = "ABS_ENCRYPTION_KEY";

	public static final String PROPERTY_SYSTEM_USER_USERNAME = "abs.sysuser.username";
	public static final String PROPERTY_SYSTEM_USER_PASSWORD = "abs.sysuser.password";
	public static final String PROPERTY_CONCENTRATOR_CODE = "abs.concentrator.code";
	public static final String PROPERTY_SERVER_PORT = "server.port";
	public static final String PROPERTY_SERVER_SSL_ENABLED = "server.ssl.enabled";
	public static final String PROPERTY_SERVER_SSL_BUNDLE_KEYSTORE_PASSWORD = "spring.ssl.bundle.jks.absbundle.keystore.password";
	public static final String PROPERTY_LANGUAGE = "abs.language";
	public static final String PROPERTY_URI_SSL_ENABLED = "abs.server.ssl.enabled";
	public static final String PROPERTY_APPLICATION_SERVER_URI = "abs.server.uri";
	/**
	 * ApplicationProperties reads this value as a number of seconds and uses it for both the
	 * connect and read timeouts of the RestTemplate.
	 */
	public static final String PROPERTY_APPLICATION_SERVER_REQUEST_TIMEOUT = "abs.request.timeout";
	public static final String PROPERTY_LIGHTS_ENABLED = "abs.lights.enabled";
	public static final String PROPERTY_ANTENNA_STATUS_CHECKER_ENABLED = "abs.antenna.status.checker.enabled";
	public static final String PROPERTY_UPTIME_SECONDS_CHECKER_PERIOD = "abs.uptime.seconds.checker.period";
	public static final String PROPERTY_BATCH_CREATION_PERIOD = "abs.batch.creation.period";

	//objectdb related
	public static final String OBJECTDB_CONFIGURATION_PROPERTY = "objectdb.conf";
	public static final String OBJECTDB_CONFIGURATION_FILEPATH = CONFIG_FOLDER + File.separator + "objectdb.conf";
	public static final String OBJECTDB_DATABASE_FOLDER = "database";
	/**
	 * The database file sits inside the database folder, giving database/uhfconcentrator.odb on
	 * Unix-like systems.
	 */
	public static final String OBJECTDB_DATABASE_FILEPATH = OBJECTDB_DATABASE_FOLDER + File.separator + "uhfconcentrator.odb";

	public static final String LANGUAGE_CODE_EN = "EN";
	public static final String LANGUAGE_CODE_FR = "FR";
	public static final String LANGUAGE_CODE_DE = "DE";
	public static final String LANGUAGE_CODE_IT = "IT";

	public static final String CONSOLE = "console";

	public static final String DOWNLOAD_LOGS = "/downloadLogs";

	//tls
	public static final String CERTIFICATES_DIRECTORY = "trustedCAs";

	//logging
	public static final String LOGGERS_PROPERTY = "loggers";
	public static final String LOGGER = "logger";
	public static final String OCTANE_SDK_APPENDER = "OctaneSDKRollingFileAppender";
	public static final String OCTANE_SDK_PACKAGE = "org.llrp";
	public static final String LEVEL = "level";
	/**
	 * These are the lowercase log level values paired with the LEVEL key.
	 */
	public static final String DEBUG_VALUE = "debug";
	public static final String INFO_VALUE = "info";

	//misc
	public static final String LANGUAGE = "language";

	//controller redirect
	public static final String REDIRECT = "redirect:/";
}
