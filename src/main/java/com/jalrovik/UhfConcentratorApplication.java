/*
 * Starts the Spring Boot application with scheduling enabled and the banner off, but first makes
 * sure log4j is set up and that the encryption key environment variable exists and is long enough.
 * A RuntimeException thrown by Spring during startup is caught and logged as fatal rather than
 * rethrown. The class also provides two beans: a session locale resolver taken from the injected
 * ApplicationLanguages, and a RestTemplate whose timeouts come from ApplicationProperties.
 */
package com.jalrovik;

import com.jalrovik.constants.Constants;
import com.jalrovik.log.LoggingHandler;
import com.jalrovik.util.Utils;

import java.time.Duration;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jasypt.exceptions.EncryptionOperationNotPossibleException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.Banner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.servlet.i18n.SessionLocaleResolver;

@SpringBootApplication
@EnableScheduling
public class UhfConcentratorApplication {
	
	/**
	 * A key of 31 characters is rejected and one of 32 is accepted.
	 */
	private static final int ENCRYPTION_KEY_MIN_LENGTH = 32;
	private static final String ERR_ENCRYPTION_KEY_MISSING = "Environment variable ABS_ENCRYPTION_KEY is missing!";
	private static final String ERR_ENCRYPTION_TOO_SHORT = "Environment variable ABS_ENCRYPTION_KEY should have at least 32 characters!";
	private static final String APPLICATION_STARTUP_FAILURE = "Application failed to start!";
	private static final String DECRYPTION_FAILURE = "Failed to decrypt sensitive credentials from application.properties file!" + APPLICATION_STARTUP_FAILURE;
	
	private static final Logger logger = LogManager.getLogger();

	@Autowired
	private ApplicationLanguages languages;

	public static void main(String[] args) {
		
		// Logging must be ready before validateEncryptionKey runs, so that its error messages are
		// actually written.
		LoggingHandler.checkLog4JJarIncludes();
		
		LoggingHandler.initLogger(Constants.LOGGING_PROPERTIES_FILEPATH);
		
		// This runs outside the try block, so a missing or short key ends main with its own
		// exception instead of going through logStartupFailure.
		validateEncryptionKey(System.getenv(Constants.ENV_ENCRYPTION_KEY));
		
		SpringApplication app = new SpringApplication(UhfConcentratorApplication.class);
		app.setBannerMode(Banner.Mode.OFF);
		
		try {
			app.run(args);
		} catch (RuntimeException ex) {
			logStartupFailure(ex);
		}
	}

	/**
	 * Check if the RuntimeException thrown on startup is caused by a failure to decrypt application credentials
	 *
	 * @param ex RuntimeException thrown on application startup
	 */
	private static void logStartupFailure(RuntimeException ex) {

		final List<Throwable> stackExceptions = Utils.retrieveExceptionsList(ex);
		// A decryption failure is logged as a short message without the stack trace; any other
		// startup failure is logged together with the exception.
		if (stackExceptions.stream().anyMatch(p -> p instanceof EncryptionOperationNotPossibleException)) {
			logger.fatal(DECRYPTION_FAILURE);
		} else {
			logger.fatal(APPLICATION_STARTUP_FAILURE, ex);
		}
	}

	private static void validateEncryptionKey(String encryptionKey) {
		
		if (encryptionKey == null) {
			logger.error(ERR_ENCRYPTION_KEY_MISSING);
			throw new RuntimeException(ERR_ENCRYPTION_KEY_MISSING);
		}
		else if (encryptionKey.length() < ENCRYPTION_KEY_MIN_LENGTH) {
			logger.error(ERR_ENCRYPTION_TOO_SHORT);
			throw new RuntimeException(ERR_ENCRYPTION_TOO_SHORT);
		}
	}

	@Bean
	public SessionLocaleResolver localeResolver() {
		return languages.calculateSessionLocaleResolver();
	}

	@Bean
	public RestTemplate restTemplate(RestTemplateBuilder builder, ApplicationProperties properties) {
		// requestTimeout is read as seconds, and the same value is used for both the connect and
		// read timeouts, so a value of 10 gives 10 seconds for each.
		Duration timeout = Duration.ofSeconds(properties.requestTimeout);
		return builder.connectTimeout(timeout).readTimeout(timeout).build();
	}
}
