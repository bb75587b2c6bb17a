// Stand-in for Jira's ErrorCollection: validation errors by field.
package com.atlassian.jira.util;

import java.util.Map;

public interface ErrorCollection {
    enum Reason { VALIDATION_FAILED }

    void addError(String field, String message, Reason reason);

    boolean hasAnyErrors();

    Map<String, String> getErrors();
}
