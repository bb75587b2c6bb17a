// Stand-in for Jira's MessageSet: error and warning messages of a validation.
package com.atlassian.jira.util;

import java.util.Set;

public interface MessageSet {
    Set<String> getErrorMessages();

    Set<String> getWarningMessages();
}
