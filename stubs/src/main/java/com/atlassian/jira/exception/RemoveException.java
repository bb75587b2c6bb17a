// Stand-in for Jira's RemoveException: something could not be removed.
package com.atlassian.jira.exception;

public class RemoveException extends Exception {
}
