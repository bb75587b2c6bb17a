// Stand-in for Jira's AbstractMultiCFType: base of multi-value field types; T is the type of one value.
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.manager.GenericConfigManager;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;
import com.atlassian.jira.issue.customfields.persistence.PersistenceFieldType;
import com.atlassian.jira.issue.customfields.view.CustomFieldParams;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractMultiCFType<T> implements CustomFieldType<Collection<T>, T> {
    protected final CustomFieldValuePersister customFieldValuePersister;
    protected final GenericConfigManager genericConfigManager;
    private String key;

    protected AbstractMultiCFType(CustomFieldValuePersister customFieldValuePersister, GenericConfigManager genericConfigManager) {
        this.customFieldValuePersister = customFieldValuePersister;
        this.genericConfigManager = genericConfigManager;
    }

    /** Null for no order. */
    protected abstract Comparator<T> getTypeComparator();

    protected abstract Object convertTypeToDbValue(T value);

    protected abstract T convertDbValueToType(Object dbValue);

    protected abstract PersistenceFieldType getDatabaseType();

    public abstract String getStringFromSingularObject(T singularObject);

    public abstract T getSingularObjectFromString(String string) throws FieldValidationException;

    public abstract void validateFromParams(CustomFieldParams relevantParams, ErrorCollection errorCollectionToAddTo, FieldConfig config);

    public abstract Collection<T> getValueFromCustomFieldParams(CustomFieldParams parameters) throws FieldValidationException;

    public abstract Object getStringValueFromCustomFieldParams(CustomFieldParams parameters);

    public abstract void setDefaultValue(FieldConfig fieldConfig, Collection<T> value);

    public abstract String getChangelogValue(CustomField field, Collection<T> value);

    public abstract String getChangelogString(CustomField field, Collection<T> value);

    public abstract boolean valuesEqual(Collection<T> v1, Collection<T> v2);

    /** Set by the host when it loads the type: "plugin key:module key". */
    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public String getKey() {
        return key;
    }

    /** The parameters every type's edit and view templates get: none here. */
    public Map<String, Object> getVelocityParameters(Issue issue, CustomField field, FieldLayoutItem fieldLayoutItem) {
        return new HashMap<>();
    }

    /** The stored values of the issue, converted and in the type's order; null when none. */
    public Collection<T> getValueFromIssue(CustomField field, Issue issue) {
        return fromDb(customFieldValuePersister.getValues(field, issue.getId(), getDatabaseType()));
    }

    /** Stores the values (those that convert to null left out) in place of the issue's stored ones. */
    public void updateValue(CustomField field, Issue issue, Collection<T> value) {
        List<Object> dbValues = new ArrayList<>();
        if (value != null) {
            for (T t : value) {
                Object dbValue = convertTypeToDbValue(t);
                if (dbValue != null) dbValues.add(dbValue);
            }
        }
        customFieldValuePersister.updateValues(field, issue.getId(), getDatabaseType(), dbValues);
    }

    /** The stored default ("DefaultValue" of the config id), converted; null when none. */
    @Override
    public Collection<T> getDefaultValue(FieldConfig fieldConfig) {
        Object stored = genericConfigManager.retrieve("DefaultValue", fieldConfig.getId().toString());
        return stored instanceof Collection ? fromDb((Collection<?>) stored) : null;
    }

    /** Texts for the logged-in user. */
    protected I18nHelper getI18nBean() {
        return ComponentAccessor.getI18nHelperFactory().getInstance(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser());
    }

    private Collection<T> fromDb(Collection<?> dbValues) {
        if (dbValues == null || dbValues.isEmpty()) return null;
        List<T> out = new ArrayList<>();
        for (Object dbValue : dbValues) {
            T t = convertDbValueToType(dbValue);
            if (t != null) out.add(t);
        }
        if (getTypeComparator() != null) out.sort(getTypeComparator());
        return out;
    }
}
