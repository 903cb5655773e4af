/*
 * Names the application server's authentication endpoints, each paired with its path.
 * RestWebClient appends the path to its base URL.
 */
package com.jalrovik.restclient;

/**
 * The endpoints of the application server, each a path put after the base URL.
 */
public enum RestApiOperation {
    /**
     * These paths must match those the tests' mock server expects, such as /auth/authenticate.
     */
    AUTHENTICATE("/auth/authenticate"),
    REFRESH("/auth/refresh"),
    LOGOUT("/auth/logout");

    private final String url;

    RestApiOperation(String url) {
        this.url = url;
    }

    /**
     * Returns the endpoint path of the operation
     *
     * @return The path put after the base URL
     */
    public String getUrl() {
        return url;
    }
}
