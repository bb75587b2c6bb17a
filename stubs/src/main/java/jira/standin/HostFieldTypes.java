// Jira's own custom field types (text, select, multi-select, user, date, versions, project) by type key, and data-file values as their objects.
package jira.standin;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.AbstractMultiCFType;
import com.atlassian.jira.issue.customfields.impl.AbstractSingleFieldType;
import com.atlassian.jira.issue.customfields.impl.GenericTextCFType;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.persistence.PersistenceFieldType;
import com.atlassian.jira.issue.customfields.view.CustomFieldParams;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

final class HostFieldTypes {
    private static final String SYSTEM = "com.atlassian.jira.plugin.system.customfieldtypes:";

    private HostFieldTypes() {
    }

    /** The type of the key; a key the host does not know (a plugin's, until the plugin starts) gets a type that only knows its key. */
    static CustomFieldType<?, ?> of(String key) {
        switch (key.startsWith(SYSTEM) ? key.substring(SYSTEM.length()) : "") {
            case "textfield": case "textarea": return new Text(key);
            case "select": case "radiobuttons": return new Select(key);
            case "multiselect": case "multicheckboxes": return new MultiSelect(key);
            case "userpicker": return new UserType(key);
            case "datepicker": case "datetime": return new DateType(key);
            case "multiversion": return new Versions(key);
            case "project": return new ProjectType(key);
            default: return () -> key;
        }
    }

    /** A data-file value (text or list of texts) as the field's type holds it: options by value, users and versions by name, projects by key. */
    static Object fromData(CustomField field, Object raw, Issue issue, OptionsManager options, Users users, ProjectManager projects) {
        CustomFieldType<?, ?> type = field.getCustomFieldType();
        List<String> texts = new ArrayList<>();
        if (raw instanceof Collection) ((Collection<?>) raw).forEach(v -> texts.add(String.valueOf(v)));
        else if (raw != null) texts.add(String.valueOf(raw));
        if (texts.isEmpty()) return null;
        if (type instanceof Select || type instanceof MultiSelect) {
            List<Option> chosen = options.getOptions(field.getRelevantConfig(issue)).stream()
                    .filter(o -> texts.contains(o.getValue())).collect(Collectors.toList());
            return type instanceof MultiSelect ? chosen : chosen.stream().findFirst().orElse(null);
        }
        if (type instanceof UserType) return users.get(texts.get(0));
        if (type instanceof DateType) return Timestamp.valueOf(texts.get(0) + " 00:00:00");
        if (type instanceof ProjectType) return projects.getProjectObjByKeyIgnoreCase(texts.get(0));
        if (type instanceof Versions) {
            return issue.getProjectObject().getVersions().stream().filter(v -> texts.contains(v.getName())).collect(Collectors.toList());
        }
        return raw instanceof Collection ? texts : texts.get(0);
    }

    static final class Text extends GenericTextCFType {
        private final String key;

        Text(String key) {
            this.key = key;
        }

        @Override
        public String getKey() {
            return key;
        }
    }

    /** A single-value type known by its key; T, which plugin code reads from the superclass, is the value's type. */
    abstract static class Single<T> extends AbstractSingleFieldType<T> {
        private final String key;

        Single(String key) {
            this.key = key;
        }

        @Override
        public String getKey() {
            return key;
        }
    }

    /**
     * Select, UserType, DateType and ProjectType add nothing beyond their key. Jira's select,
     * user, date and project types convert, validate and store their values. In this stub only
     * fromData turns data-file text into such values.
     */
    static final class Select extends Single<Option> {
        Select(String key) {
            super(key);
        }
    }

    static final class UserType extends Single<ApplicationUser> {
        UserType(String key) {
            super(key);
        }
    }

    static final class DateType extends Single<Date> {
        DateType(String key) {
            super(key);
        }
    }

    static final class ProjectType extends Single<Project> {
        ProjectType(String key) {
            super(key);
        }
    }

    /** A multi-value type known by its key; the host keeps its values on the issue, so none of the type's value members is used. */
    abstract static class Multi<T> extends AbstractMultiCFType<T> {
        /**
         * Jira's multi-value types are built with a value persister and a config manager, but this
         * constructor passes neither. Every value member below throws
         * UnsupportedOperationException, whereas Jira's multi-select and version types convert,
         * validate and store values through those members.
         */
        Multi(String key) {
            super(null, null);
            setKey(key);
        }

        @Override protected Comparator<T> getTypeComparator() { throw unused(); }
        @Override protected Object convertTypeToDbValue(T value) { throw unused(); }
        @Override protected T convertDbValueToType(Object dbValue) { throw unused(); }
        @Override protected PersistenceFieldType getDatabaseType() { throw unused(); }
        @Override public String getStringFromSingularObject(T value) { throw unused(); }
        @Override public T getSingularObjectFromString(String string) { throw unused(); }
        @Override public void validateFromParams(CustomFieldParams params, ErrorCollection errors, FieldConfig config) { throw unused(); }
        @Override public Collection<T> getValueFromCustomFieldParams(CustomFieldParams params) { throw unused(); }
        @Override public Object getStringValueFromCustomFieldParams(CustomFieldParams params) { throw unused(); }
        @Override public void setDefaultValue(FieldConfig config, Collection<T> value) { throw unused(); }
        @Override public String getChangelogValue(CustomField field, Collection<T> value) { throw unused(); }
        @Override public String getChangelogString(CustomField field, Collection<T> value) { throw unused(); }
        @Override public boolean valuesEqual(Collection<T> v1, Collection<T> v2) { throw unused(); }

        private static UnsupportedOperationException unused() {
            return new UnsupportedOperationException("The host keeps this type's values on the issue");
        }
    }

    static final class MultiSelect extends Multi<Option> {
        MultiSelect(String key) {
            super(key);
        }
    }

    /** Versions of the issue's project. */
    static final class Versions extends Multi<Version> {
        Versions(String key) {
            super(key);
        }
    }
}
