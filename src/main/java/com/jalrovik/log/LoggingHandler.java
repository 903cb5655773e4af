/*
 * Sets up Log4j 2 and wraps one Log4j 2 logger per class. The static methods check the class path,
 * exiting the JVM if Log4j 2 is missing, and load a configuration from a properties file. The
 * instance methods pass each message and its parameters unchanged to the class's logger.
 */
package com.jalrovik.log;

import com.jalrovik.constants.Constants;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;

/**
 * LoggingHandler sets Log4j 2 up and hands the messages of a class on to its Log4j 2 logger.
 */
public class LoggingHandler {

    private final Logger logger;

    /**
     * Creates the handler that logs on behalf of the given class.
     *
     * @param clazz The class whose logger is used
     */
    public LoggingHandler(Class<?> clazz) {
        // The logger takes the class's name, so levels configured per package or class apply to
        // the messages logged here.
        logger = LogManager.getLogger(clazz);
    }

    /**
     * Checks that the Log4j 2 API and core are on the class path, and exits with an error when one is missing.
     */
    public static void checkLog4JJarIncludes() {
        checkClassIncluded("org.apache.logging.log4j.LogManager", "Log4j 2 API");
        checkClassIncluded("org.apache.logging.log4j.core.LoggerContext", "Log4j 2 core");
    }

    private static void checkClassIncluded(String className, String jarName) {
        try {
            // Only whether the class can be found matters; the loaded class is not used.
            Class.forName(className);
        } catch (ClassNotFoundException e) {
            System.err.println(jarName + " is missing from the class path!");
            // System.exit ends the JVM at once, so the core check never runs when the API is
            // already missing.
            System.exit(Constants.SHUTDOWN_ERROR);
        }
    }

    /**
     * Sets Log4j 2 up from the given properties file, replacing any configuration already in use.
     *
     * @param path The path of the Log4j 2 properties file
     */
    public static void initLogger(String path) {
        // A relative path is resolved against the working directory. Reconfiguring replaces the
        // running configuration, and loggers obtained earlier follow the new settings.
        Configurator.reconfigure(new File(path).toURI());
    }

    /**
     * Logs a message at debug level.
     *
     * @param message The message, with {} for each parameter
     * @param params  The parameters; a Throwable given last logs its stack trace
     */
    public void debug(String message, Object... params) {
        // Parameters fill the {} placeholders in order, and Log4j 2 formats the message only when
        // the level is enabled.
        logger.debug(message, params);
    }

    /**
     * Logs a message at info level.
     *
     * @param message The message, with {} for each parameter
     * @param params  The parameters; a Throwable given last logs its stack trace
     */
    public void info(String message, Object... params) {
        logger.info(message, params);
    }

    /**
     * Logs a message at error level.
     *
     * @param message The message, with {} for each parameter
     * @param params  The parameters; a Throwable given last logs its stack trace
     */
    public void error(String message, Object... params) {
        logger.error(message, params);
    }

    /**
     * Logs an exception with its stack trace at error level.
     *
     * @param exception The exception to log
     */
    public void error(Exception exception) {
        // The exception's own message becomes the log text, and the stack trace follows it.
        logger.error(exception.getMessage(), exception);
    }
}
