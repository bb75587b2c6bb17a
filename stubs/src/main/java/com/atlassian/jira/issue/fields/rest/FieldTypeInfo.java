// Stand-in for Jira's FieldTypeInfo: the allowed values of a field (edit meta); the autocomplete URL is not kept.
package com.atlassian.jira.issue.fields.rest;

import java.util.Collection;

public class FieldTypeInfo {
    private final Collection<?> allowedValues;

    public FieldTypeInfo(Collection<?> allowedValues, String autoCompleteUrl) {
        this.allowedValues = allowedValues;
    }

    public Collection<?> getAllowedValues() {
        return allowedValues;
    }
}
