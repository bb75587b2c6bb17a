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
import java.util.Objects;
import java.util.stream.Collectors;

final class HostFieldTypes {
    private static final String SYSTEM = "com.atlassian.jira.plugin.system.customfieldtypes:";

    private HostFieldTypes() {
    }

    /** The type of the key; a key the host does not know keeps a plain type that only knows its key. */
    static CustomFieldType<?, ?> of(String key) {
        switch (key.startsWith(SYSTEM) ? key.substring(SYSTEM.length()) : "") {
            case "textfield": case "textarea": return new Text(key);
            case "select": case "radiobuttons": return new Select(key);
            case "multiselect": case "multicheckboxes": return new MultiSelect(key);
            case "userpicker": return new UserType(key);
            case "datepicker": case "datetime": return new DateType(key);
            case "multiversion": return new Versions(key);
            case "project": return new ProjectType(key);
            default: return new HostCustomField.SystemType(key);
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

    static final class Select extends AbstractSingleFieldType<Option> {
        private final String key;

        Select(String key) {
            this.key = key;
        }

        @Override
        public String getKey() {
            return key;
        }
    }

    static final class UserType extends AbstractSingleFieldType<ApplicationUser> {
        private final String key;

        UserType(String key) {
            this.key = key;
        }

        @Override
        public String getKey() {
            return key;
        }
    }

    static final class DateType extends AbstractSingleFieldType<Date> {
        private final String key;

        DateType(String key) {
            this.key = key;
        }

        @Override
        public String getKey() {
            return key;
        }
    }

    static final class ProjectType extends AbstractSingleFieldType<Project> {
        private final String key;

        ProjectType(String key) {
            this.key = key;
        }

        @Override
        public String getKey() {
            return key;
        }
    }

    /** Options; the host keeps the value on the issue, so the stored-value and form conversions are not used. */
    static final class MultiSelect extends AbstractMultiCFType<Option> {
        MultiSelect(String key) {
            super(null, null);
            setKey(key);
        }

        @Override protected Comparator<Option> getTypeComparator() { return null; }
        @Override protected Object convertTypeToDbValue(Option value) { return value.getOptionId(); }
        @Override protected Option convertDbValueToType(Object dbValue) { throw unused(); }
        @Override protected PersistenceFieldType getDatabaseType() { return PersistenceFieldType.TYPE_LIMITED_TEXT; }
        @Override public String getStringFromSingularObject(Option value) { return value.getValue(); }
        @Override public Option getSingularObjectFromString(String string) { throw unused(); }
        @Override public void validateFromParams(CustomFieldParams params, ErrorCollection errors, FieldConfig config) { throw unused(); }
        @Override public Collection<Option> getValueFromCustomFieldParams(CustomFieldParams params) { throw unused(); }
        @Override public Object getStringValueFromCustomFieldParams(CustomFieldParams params) { throw unused(); }
        @Override public void setDefaultValue(FieldConfig config, Collection<Option> value) { throw unused(); }
        @Override public String getChangelogValue(CustomField field, Collection<Option> value) { return join(value, o -> String.valueOf(o.getOptionId())); }
        @Override public String getChangelogString(CustomField field, Collection<Option> value) { return join(value, Option::getValue); }
        @Override public boolean valuesEqual(Collection<Option> v1, Collection<Option> v2) { return Objects.equals(v1, v2); }
    }

    /** Versions of the issue's project; as MultiSelect, only the value and change log members are used. */
    static final class Versions extends AbstractMultiCFType<Version> {
        Versions(String key) {
            super(null, null);
            setKey(key);
        }

        @Override protected Comparator<Version> getTypeComparator() { return null; }
        @Override protected Object convertTypeToDbValue(Version value) { return value.getId(); }
        @Override protected Version convertDbValueToType(Object dbValue) { throw unused(); }
        @Override protected PersistenceFieldType getDatabaseType() { return PersistenceFieldType.TYPE_LIMITED_TEXT; }
        @Override public String getStringFromSingularObject(Version value) { return value.getName(); }
        @Override public Version getSingularObjectFromString(String string) { throw unused(); }
        @Override public void validateFromParams(CustomFieldParams params, ErrorCollection errors, FieldConfig config) { throw unused(); }
        @Override public Collection<Version> getValueFromCustomFieldParams(CustomFieldParams params) { throw unused(); }
        @Override public Object getStringValueFromCustomFieldParams(CustomFieldParams params) { throw unused(); }
        @Override public void setDefaultValue(FieldConfig config, Collection<Version> value) { throw unused(); }
        @Override public String getChangelogValue(CustomField field, Collection<Version> value) { return join(value, v -> String.valueOf(v.getId())); }
        @Override public String getChangelogString(CustomField field, Collection<Version> value) { return join(value, Version::getName); }
        @Override public boolean valuesEqual(Collection<Version> v1, Collection<Version> v2) { return Objects.equals(v1, v2); }
    }

    private static <T> String join(Collection<T> values, java.util.function.Function<T, String> text) {
        return values == null ? null : values.stream().map(text).collect(Collectors.joining(", "));
    }

    private static UnsupportedOperationException unused() {
        return new UnsupportedOperationException("The host keeps this type's values on the issue");
    }
}
