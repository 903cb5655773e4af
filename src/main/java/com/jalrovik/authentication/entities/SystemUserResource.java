/*
 * Keeps the system user's id and language; other members of the login answer, such as name, have
 * no field here.
 */
package com.jalrovik.authentication.entities;

/**
 * The system user of a login answer.
 */
public class SystemUserResource {

    private long id;
    private LanguageResource language;

    public long getId() {
        return id;
    }

    public LanguageResource getLanguage() {
        return language;
    }
}
