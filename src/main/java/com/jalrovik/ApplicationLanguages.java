/*
 * Turns the configured language setting into the default locale of a Spring session locale
 * resolver, so pages use that language until a session holds a locale of its own.
 */
package com.jalrovik;

import static com.jalrovik.constants.Constants.LANGUAGE_CODE_DE;
import static com.jalrovik.constants.Constants.LANGUAGE_CODE_FR;
import static com.jalrovik.constants.Constants.LANGUAGE_CODE_IT;

import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.i18n.SessionLocaleResolver;

/**
 * Maps the configured language onto the locale that the web side uses.
 */
@Component
public class ApplicationLanguages {

    @Autowired
    private ApplicationProperties applicationProperties;

    /**
     * Creates the locale resolver whose default locale follows the configured language; any unknown language gives English.
     *
     * @return The session locale resolver of the application
     */
    public SessionLocaleResolver calculateSessionLocaleResolver() {
        // A new resolver is built on each call, and only its default locale is set; the resolver
        // uses that default when the session has no locale attribute.
        final SessionLocaleResolver sessionLocaleResolver = new SessionLocaleResolver();
        // String.valueOf turns a null setting into the text "null", so an unset language reaches
        // the default branch instead of making the switch throw NullPointerException.
        sessionLocaleResolver.setDefaultLocale(switch (String.valueOf(applicationProperties.language)) {
            case LANGUAGE_CODE_FR -> Locale.FRENCH;
            case LANGUAGE_CODE_DE -> Locale.GERMAN;
            case LANGUAGE_CODE_IT -> Locale.ITALIAN;
            // The string switch is case-sensitive, so any code that does not match a constant
            // exactly gives English, for example "ES" in the tests.
            default -> Locale.ENGLISH;
        });
        return sessionLocaleResolver;
    }
}
