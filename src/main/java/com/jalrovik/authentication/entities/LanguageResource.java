/*
 * Holds only the language id of a login answer; any other language members are not kept.
 */
package com.jalrovik.authentication.entities;

/**
 * The language of the system user of a login answer.
 */
public class LanguageResource {

    private long id;

    public long getId() {
        return id;
    }
}
