// Stand-in for Jira's CustomFieldParams: a field's input values by key; the plain values sit under the null key.
package com.atlassian.jira.issue.customfields.view;

import com.atlassian.jira.issue.fields.CustomField;

import java.util.Collection;

public interface CustomFieldParams {
    CustomField getCustomField();

    Collection<String> getValuesForNullKey();

    boolean containsKey(String key);

    void put(String key, Collection<String> values);
}
