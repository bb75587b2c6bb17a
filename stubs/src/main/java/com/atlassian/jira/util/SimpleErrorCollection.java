// Stand-in for Jira's SimpleErrorCollection: errors by field in a map (a later error on a field replaces the earlier).
package com.atlassian.jira.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class SimpleErrorCollection implements ErrorCollection {
    private final Map<String, String> errors = new LinkedHashMap<>();

    @Override
    public void addError(String field, String message, Reason reason) {
        errors.put(field, message);
    }

    @Override
    public boolean hasAnyErrors() {
        return !errors.isEmpty();
    }

    @Override
    public Map<String, String> getErrors() {
        return errors;
    }
}
