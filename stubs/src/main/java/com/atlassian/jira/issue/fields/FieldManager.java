// Stand-in for Jira's FieldManager: fields by id.
package com.atlassian.jira.issue.fields;

public interface FieldManager {
    Field getField(String id);

    boolean isCustomFieldId(String id);
}
