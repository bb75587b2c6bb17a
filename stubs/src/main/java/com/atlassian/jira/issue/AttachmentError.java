// Stand-in for Jira's AttachmentError: why an attachment operation failed.
package com.atlassian.jira.issue;

public class AttachmentError {
    private final String logMessage;

    public AttachmentError(String logMessage) {
        this.logMessage = logMessage;
    }

    public String getLogMessage() {
        return logMessage;
    }
}
