// A custom field from the data file: its type and its field config schemes (each with one field config).
package jira.standin;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.AbstractMultiCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;

import java.util.ArrayList;
import java.util.List;

public class HostCustomField implements CustomField {
    private final long id;
    private final String name;
    CustomFieldType<?, ?> type; // a plugin's type object once its plugin starts (HostFields.setType)
    final List<Config> configs = new ArrayList<>();

    HostCustomField(DataFile.CustomField f) {
        id = f.id;
        name = f.name;
        type = HostFieldTypes.of(f.type);
        for (DataFile.Scheme s : f.schemes) configs.add(new Config(s, this));
    }

    @Override
    public String getId() {
        return "customfield_" + id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public CustomFieldType<?, ?> getCustomFieldType() {
        return type;
    }

    /** The config of the scheme for the issue's project and type; a project-specific scheme wins over a global one. */
    @Override
    public FieldConfig getRelevantConfig(Issue issue) {
        Config global = null;
        for (Config c : configs) {
            if (!c.issueTypes.isEmpty() && !c.issueTypes.contains(issue.getIssueTypeId())) continue;
            if (c.projects.contains(issue.getProjectId())) return c;
            if (c.projects.isEmpty() && global == null) global = c;
        }
        return global;
    }

    @Override
    public String toString() {
        return name;
    }

    /** A plugin's multi-value type, which keeps the field's values itself (CustomFieldValuePersister); null for the host's own types. */
    @SuppressWarnings("unchecked")
    AbstractMultiCFType<Object> storedType() {
        return type instanceof AbstractMultiCFType && type.getClass().getClassLoader() instanceof PluginClassLoader
                ? (AbstractMultiCFType<Object>) type : null;
    }

    /** A type the host does not know itself (a plugin's, until the plugin starts), known by its key. */
    static class SystemType implements CustomFieldType<Object, Object> {
        private final String key;

        SystemType(String key) {
            this.key = key;
        }

        @Override
        public String getKey() {
            return key;
        }
    }

    /** One field config scheme and its field config (both ids from the data file). */
    public static class Config implements FieldConfig {
        final long id;
        final List<Long> projects;
        final List<String> issueTypes;
        final HostCustomField field;
        final DataFile.Scheme scheme;

        Config(DataFile.Scheme s, HostCustomField field) {
            scheme = s;
            id = s.configId;
            projects = s.projects;
            issueTypes = s.issueTypes;
            this.field = field;
        }

        @Override
        public Long getId() {
            return id;
        }
    }
}
