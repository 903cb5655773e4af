/*
 * Keeps only the system user of the login answer, which is where the session ids come from.
 */
package com.jalrovik.authentication.entities;

/**
 * The answer of the application server to a successful login.
 */
public class LoginResponseDTO {

    private SystemUserResource systemUser;

    public SystemUserResource getSystemUser() {
        return systemUser;
    }
}
