// Stand-in for Jira's CustomFieldType: a custom field type; T is the value of a field, S one single value in it.
package com.atlassian.jira.issue.customfields;

import com.atlassian.jira.issue.fields.config.FieldConfig;

public interface CustomFieldType<T, S> {
    String getKey();

    /** The default value of the config; none unless the type keeps defaults. */
    default T getDefaultValue(FieldConfig fieldConfig) {
        return null;
    }
}
