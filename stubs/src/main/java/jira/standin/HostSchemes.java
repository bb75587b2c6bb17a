// Stand-in for Jira's FieldConfigSchemeManager: the data file's field config schemes (contexts) of custom fields.
package jira.standin;

import com.atlassian.jira.issue.context.JiraContextNode;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.atlassian.jira.issue.fields.config.manager.FieldConfigSchemeManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HostSchemes implements FieldConfigSchemeManager {
    /** The schemes by the id of their one field config. */
    private final Map<Long, Scheme> byConfig = new LinkedHashMap<>();

    HostSchemes(HostFields fields, ProjectManager projects) {
        for (CustomField field : fields.getCustomFieldObjects()) {
            for (HostCustomField.Config c : ((HostCustomField) field).configs) byConfig.put(c.getId(), new Scheme(c, projects));
        }
    }

    @Override
    public FieldConfigScheme getConfigSchemeForFieldConfig(FieldConfig fieldConfig) {
        return fieldConfig == null ? null : byConfig.get(fieldConfig.getId());
    }

    @Override
    public List<FieldConfigScheme> getConfigSchemesForField(CustomField field) {
        List<FieldConfigScheme> out = new ArrayList<>();
        for (Scheme s : byConfig.values()) {
            if (s.config.field.getId().equals(field.getId())) out.add(s);
        }
        return out;
    }

    @Override
    public FieldConfigScheme getRelevantConfigScheme(Project project, CustomField field) {
        return getConfigSchemeForFieldConfig(((HostCustomField) field).relevant(project == null ? null : project.getId(), null));
    }

    /** A scheme with its one config; one context node per project, or one without a project when global. */
    static class Scheme implements FieldConfigScheme {
        final HostCustomField.Config config;
        private final List<JiraContextNode> contexts = new ArrayList<>();

        Scheme(HostCustomField.Config config, ProjectManager projects) {
            this.config = config;
            for (Long id : config.scheme.projects) {
                Project project = projects.getProjectObj(id);
                contexts.add(() -> project);
            }
            if (contexts.isEmpty()) contexts.add(() -> null);
        }

        @Override
        public Long getId() {
            return config.scheme.id;
        }

        @Override
        public String getName() {
            return config.scheme.name;
        }

        @Override
        public List<JiraContextNode> getContexts() {
            return contexts;
        }

        @Override
        public FieldConfig getOneAndOnlyConfig() {
            return config;
        }

        @Override
        public CustomField getField() {
            return config.field;
        }
    }
}
