/*
 * Holds static helpers; the private constructor keeps the class from being instantiated.
 */
package com.jalrovik.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper methods shared by the application.
 */
public class Utils {

    private Utils() {
    }

    /**
     * Lists a throwable followed by its causes, in order.
     *
     * @param throwable The outermost throwable
     * @return The throwable and each of its causes
     */
    public static List<Throwable> retrieveExceptionsList(Throwable throwable) {
        final List<Throwable> exceptions = new ArrayList<>();
        // The contains check stops at a cause already listed, so a cycle in the cause chain ends
        // the loop. A null throwable gives an empty list. An exception wrapping an IOException
        // gives a list of those two.
        for (Throwable current = throwable; current != null && !exceptions.contains(current); current = current.getCause()) {
            exceptions.add(current);
        }
        return exceptions;
    }
}
