/*
 * A throwable carrying only a message; extending Throwable directly means catch (Exception) blocks
 * do not catch it.
 */
package ru.teltenia.jira.tree.exception;

public class TreeOptionException extends Throwable {

    private final String message;

    public TreeOptionException(String message) {
        this.message = message;
    }

    @Override
    public String getMessage() {
        return this.message;
    }
}
