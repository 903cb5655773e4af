/*
 * Binds the application settings to public fields through Spring @Value placeholders, one field
 * per property key, and other beans read the fields directly. No placeholder has a default value,
 * so a missing key stops the bean from being created.
 */
package com.jalrovik;

import static com.jalrovik.constants.Constants.PROPERTY_APPLICATION_SERVER_REQUEST_TIMEOUT;
import static com.jalrovik.constants.Constants.PROPERTY_APPLICATION_SERVER_URI;
import static com.jalrovik.constants.Constants.PROPERTY_LANGUAGE;
import static com.jalrovik.constants.Constants.PROPERTY_SYSTEM_USER_PASSWORD;
import static com.jalrovik.constants.Constants.PROPERTY_SYSTEM_USER_USERNAME;
import static com.jalrovik.constants.Constants.PROPERTY_URI_SSL_ENABLED;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The settings of config/application.properties. ENC(...) values arrive decrypted.
 */
@Component
public class ApplicationProperties {

    /**
     * Host, port and base path of the application server, without scheme.
     */
    @Value("${" + PROPERTY_APPLICATION_SERVER_URI + "}")
    public String applicationServerURI;

    /**
     * Spring converts the property text to boolean, and a value it cannot convert fails the
     * binding at startup.
     */
    @Value("${" + PROPERTY_URI_SSL_ENABLED + "}")
    public boolean uriSSLEnabled;

    @Value("${" + PROPERTY_SYSTEM_USER_USERNAME + "}")
    public String systemUserUsername;

    @Value("${" + PROPERTY_SYSTEM_USER_PASSWORD + "}")
    public String systemUserPassword;

    /**
     * Read by ApplicationLanguages and matched there case-sensitively against the language code
     * constants.
     */
    @Value("${" + PROPERTY_LANGUAGE + "}")
    public String language;

    /**
     * Request timeout in seconds.
     */
    @Value("${" + PROPERTY_APPLICATION_SERVER_REQUEST_TIMEOUT + "}")
    public int requestTimeout;
}
