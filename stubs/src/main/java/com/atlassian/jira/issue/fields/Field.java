// Stand-in for Jira's Field: a system or custom field by id and name.
package com.atlassian.jira.issue.fields;

public interface Field {
    String getId();

    String getName();
}
