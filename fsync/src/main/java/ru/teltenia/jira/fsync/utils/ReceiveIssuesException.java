/*
 * Checked exception whose getMessage returns the message kept in its own field.
 */
package ru.teltenia.jira.fsync.utils;

public class ReceiveIssuesException extends Exception {

    private final String message;

    public ReceiveIssuesException(String message) {
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }

}
