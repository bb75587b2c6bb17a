package ru.teltenia.jira.tree.customfield.searcher.provider;

import com.atlassian.jira.issue.customfields.CustomFieldValueProvider;
import com.atlassian.jira.issue.customfields.view.CustomFieldParams;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.transport.FieldValuesHolder;

/**
 * Gives the search form's values of the tree field: the option ids as strings, as entered.
 */
public class TreeCustomFieldValueProvider implements CustomFieldValueProvider {

    /**
     * The collection of strings under the field's id in the holder, or null when there is none.
     */
    @Override
    public Object getStringValue(CustomField customField, FieldValuesHolder fieldValuesHolder) {
        Object params = fieldValuesHolder == null ? null : fieldValuesHolder.get(customField.getId());
        return params instanceof CustomFieldParams ? ((CustomFieldParams) params).getValuesForNullKey() : null;
    }
}
