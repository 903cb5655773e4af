/*
 * Tests the startup checks of the application and the language fallback, without starting a web
 * server. The log tests record the log file's size before an action and inspect only the text
 * appended after it, so earlier log content does not matter. Private static methods of
 * UhfConcentratorApplication are called through ReflectionTestUtils.
 */
package com.jalrovik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.jalrovik.constants.Constants;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.DefaultConfiguration;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.util.ReflectionTestUtils;

class UhfConcentratorApplicationTests {

    /**
     * 32 characters long, the shortest key that validateEncryptionKey accepts, as
     * encryptionKeyNeedsThirtyTwoCharacters shows.
     */
    static final String KEY = "0123456789abcdef0123456789abcdef";
    /**
     * "changeit" encrypted with KEY by the jasypt Maven plugin's encrypt-value goal.
     */
    static final String ENCRYPTED_PASSWORD = "ENC(ErHBfZFT4NAFgZms+o2EnF0EYfPT7WohTHsHLsNm50UJWmcWT09iY+OS6lwWlFlU)";

    /**
     * The file under Constants.LOG_FOLDER whose newly appended text the startup tests inspect.
     */
    private static final Path LOG_FILE = Path.of(Constants.LOG_FOLDER, "uhfconcentrator.log");

    private static long logSize() throws IOException {
        // A missing file counts as size 0, so logSince then returns everything written once the
        // file exists.
        return Files.exists(LOG_FILE) ? Files.size(LOG_FILE) : 0;
    }

    private static String logSince(long size) throws IOException {
        // Returns only the text added after the size recorded before the action, by cutting the
        // whole file at that offset.
        return Files.readString(LOG_FILE).substring((int) size);
    }

    @Test
    void refusesToStartWithoutEncryptionKeyAndLogsWhy() throws IOException {
        // The test is skipped when the variable is set, because main would then get past the key
        // check.
        assumeTrue(System.getenv(Constants.ENV_ENCRYPTION_KEY) == null);
        // Resets Log4j 2 to its console-only default, so any text that reaches the log file must
        // come from the logging that main sets up itself.
        Configurator.reconfigure(new DefaultConfiguration());
        final long size = logSize();
        // main reports the missing key by throwing, not by exiting, which lets the test observe
        // it.
        RuntimeException ex = assertThrows(RuntimeException.class, () -> UhfConcentratorApplication.main(new String[0]));
        assertEquals("Environment variable ABS_ENCRYPTION_KEY is missing!", ex.getMessage());
        // The same message that was thrown must also appear in the log.
        assertTrue(logSince(size).contains(ex.getMessage()));
    }

    @Test
    void encryptionKeyNeedsThirtyTwoCharacters() {
        // The 31-character prefix is rejected and the full 32 characters are accepted, which makes
        // 32 the lower bound.
        RuntimeException ex = assertThrows(RuntimeException.class,
                () -> ReflectionTestUtils.invokeMethod(UhfConcentratorApplication.class, "validateEncryptionKey", KEY.substring(1)));
        assertEquals("Environment variable ABS_ENCRYPTION_KEY should have at least 32 characters!", ex.getMessage());
        // No assertion is needed here, because any exception fails the test.
        ReflectionTestUtils.invokeMethod(UhfConcentratorApplication.class, "validateEncryptionKey", KEY);
    }

    @Test
    void startupFailureLogsDecryptionFailureWithoutStackTraceAndOthersWithIt() throws IOException {
        SpringApplication app = new SpringApplication(UhfConcentratorApplication.class);
        // Starts a context without a web server. The password is the key upper-cased, so the
        // ENC(...) value cannot be decrypted, and the exception this raises is fed to
        // logStartupFailure below.
        RuntimeException decryptionFailure = assertThrows(RuntimeException.class, () -> app.run("--spring.main.web-application-type=none",
                "--jasypt.encryptor.password=" + KEY.toUpperCase(), "--abs.sysuser.password=" + ENCRYPTED_PASSWORD));

        long size = logSize();
        // Called directly with the exception, so the test checks the log text without starting the
        // application again.
        ReflectionTestUtils.invokeMethod(UhfConcentratorApplication.class, "logStartupFailure", decryptionFailure);
        String log = logSince(size);
        // A decryption failure is logged at FATAL as a fixed message immediately followed by the
        // startup failure text.
        assertTrue(log.contains("FATAL") && log.contains("Failed to decrypt sensitive credentials from application.properties file!Application failed to start!"));
        // Stack trace lines begin with a tab and "at ", so their absence shows no trace was
        // logged.
        assertTrue(!log.contains("\tat "));

        size = logSize();
        // Any other exception takes the general path.
        ReflectionTestUtils.invokeMethod(UhfConcentratorApplication.class, "logStartupFailure", new IllegalStateException("port taken"));
        log = logSince(size);
        // The general path logs the exception's class and message with a full stack trace.
        assertTrue(log.contains("Application failed to start!") && log.contains("IllegalStateException: port taken") && log.contains("\tat "));
    }

    @Test
    void unknownLanguageSettingGivesEnglish() {
        ApplicationProperties properties = new ApplicationProperties();
        ApplicationLanguages languages = new ApplicationLanguages();
        // Spring is not running here, so the dependency is set by reflection.
        ReflectionTestUtils.setField(languages, "applicationProperties", properties);
        properties.language = "ES";
        // A bare mock request has no session locale, so resolveLocale returns the resolver's
        // default locale.
        assertEquals(Locale.ENGLISH, languages.calculateSessionLocaleResolver().resolveLocale(new MockHttpServletRequest()));
    }
}
