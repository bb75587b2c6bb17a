// Stand-in for Jira's FieldValuesHolder: search form values by field id.
package com.atlassian.jira.issue.transport;

import java.util.Map;

public interface FieldValuesHolder extends Map<String, Object> {
}
