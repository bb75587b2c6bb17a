// Stand-in for Jira's MessageSetImpl: error and warning messages collected in order.
package com.atlassian.jira.util;

import java.util.LinkedHashSet;
import java.util.Set;

public class MessageSetImpl implements MessageSet {
    private final Set<String> errors = new LinkedHashSet<>();
    private final Set<String> warnings = new LinkedHashSet<>();

    public void addErrorMessage(String message) {
        errors.add(message);
    }

    @Override
    public Set<String> getErrorMessages() {
        return errors;
    }

    public void addWarningMessage(String message) {
        warnings.add(message);
    }

    @Override
    public Set<String> getWarningMessages() {
        return warnings;
    }
}
