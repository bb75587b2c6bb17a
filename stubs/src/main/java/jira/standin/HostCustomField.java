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

    @Override
    public FieldConfig getRelevantConfig(Issue issue) {
        return relevant(issue.getProjectId(), issue.getIssueTypeId());
    }

    /** The config of the scheme for the project and issue type (null: any); a project-specific scheme wins over a global one. */
    Config relevant(Long projectId, String issueTypeId) {
        Config global = null;
        for (Config c : configs) {
            List<String> types = c.scheme.issueTypes;
            if (issueTypeId != null && !types.isEmpty() && !types.contains(issueTypeId)) continue;
            if (c.scheme.projects.contains(projectId)) return c;
            if (c.scheme.projects.isEmpty() && global == null) global = c;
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

    /** One field config scheme and its field config (both ids from the data file). */
    public static class Config implements FieldConfig {
        final DataFile.Scheme scheme;
        final HostCustomField field;

        Config(DataFile.Scheme scheme, HostCustomField field) {
            this.scheme = scheme;
            this.field = field;
        }

        @Override
        public Long getId() {
            return scheme.configId;
        }
    }
}
