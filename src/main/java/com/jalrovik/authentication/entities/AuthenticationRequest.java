/*
 * Holds the login credentials and application name as immutable values. AuthenticationServiceTests
 * expects them in the request body under exactly the member names username, password and
 * applicationName.
 */
package com.jalrovik.authentication.entities;

/**
 * The JSON body of the authentication request sent to the application server.
 */
public class AuthenticationRequest {

    private final String username;
    private final String password;
    private final String applicationName;

    public AuthenticationRequest(String username, String password, String applicationName) {
        this.username = username;
        this.password = password;
        this.applicationName = applicationName;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getApplicationName() {
        return applicationName;
    }
}
