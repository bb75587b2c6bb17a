// Stand-in for Jira's CustomFieldParamsImpl: input values of a field in a map.
package com.atlassian.jira.issue.customfields.view;

import com.atlassian.jira.issue.fields.CustomField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements only a few of the methods that Jira's CustomFieldParamsImpl has.
 */
public class CustomFieldParamsImpl implements CustomFieldParams {
    private final CustomField customField;
    private final Map<String, Collection<String>> values = new HashMap<>();

    /** The values go under the null key. */
    public CustomFieldParamsImpl(CustomField customField, Collection<String> values) {
        this.customField = customField;
        if (values != null) this.values.put(null, new ArrayList<>(values));
    }

    @Override
    public CustomField getCustomField() {
        return customField;
    }

    @Override
    public Collection<String> getValuesForNullKey() {
        return values.get(null);
    }

    @Override
    public boolean containsKey(String key) {
        return values.containsKey(key);
    }

    @Override
    public void put(String key, Collection<String> values) {
        this.values.put(key, values);
    }
}
