// Stand-in for Jira's CustomFieldValuePersister: an issue's stored values of a custom field.
package com.atlassian.jira.issue.customfields.persistence;

import com.atlassian.jira.issue.fields.CustomField;

import java.util.Collection;
import java.util.List;

public interface CustomFieldValuePersister {
    List<Object> getValues(CustomField field, Long issueId, PersistenceFieldType type);

    void updateValues(CustomField field, Long issueId, PersistenceFieldType type, Collection<?> values);
}
