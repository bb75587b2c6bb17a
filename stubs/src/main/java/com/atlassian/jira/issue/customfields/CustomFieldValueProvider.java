// Stand-in for Jira's CustomFieldValueProvider: a field's values from the search form's holder.
package com.atlassian.jira.issue.customfields;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.transport.FieldValuesHolder;

public interface CustomFieldValueProvider {
    Object getStringValue(CustomField customField, FieldValuesHolder fieldValuesHolder);
}
