/*
 * Suggests values for a JQL clause on a tree custom field, as the user types. It resolves the
 * clause name to field ids and walks every configuration context of each field. It skips contexts
 * in projects the user cannot browse, then maps each remaining context to its config scheme and
 * that scheme's tree schema id. Options matching the typed prefix are fetched once across all
 * collected schemas. They are then sorted by name and turned into JQL results.
 */
package ru.teltenia.jira.tree.jql.values;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.context.GlobalIssueContext;
import com.atlassian.jira.issue.context.JiraContextNode;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.atlassian.jira.issue.fields.config.manager.FieldConfigSchemeManager;
import com.atlassian.jira.issue.search.managers.SearchHandlerManager;
import com.atlassian.jira.jql.values.ClauseValuesGenerator;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import ru.teltenia.jira.tree.customfield.statistics.TreeOptionNameComparator;
import ru.teltenia.jira.tree.manager.TreeSchemaManager;
import ru.teltenia.jira.tree.model.TreeOption;
import ru.teltenia.jira.tree.model.TreeSchema;

@Component
public class CustomFieldTreeOptionsClauseValuesGenerator implements ClauseValuesGenerator {

    @ComponentImport
    private final CustomFieldManager customFieldManager;

    @ComponentImport
    private final SearchHandlerManager searchHandlerManager;

    @ComponentImport
    private final FieldConfigSchemeManager fieldConfigSchemeManager;

    @ComponentImport
    private final PermissionManager permissionManager;

    private final TreeSchemaManager schemaManager;

    @Autowired
    public CustomFieldTreeOptionsClauseValuesGenerator(
            CustomFieldManager customFieldManager,
            SearchHandlerManager searchHandlerManager,
            FieldConfigSchemeManager fieldConfigSchemeManager,
            PermissionManager permissionManager,
            TreeSchemaManager schemaManager) {
        this.customFieldManager = customFieldManager;
        this.searchHandlerManager = searchHandlerManager;
        this.fieldConfigSchemeManager = fieldConfigSchemeManager;
        this.permissionManager = permissionManager;
        this.schemaManager = schemaManager;
    }

    @Override
    public Results getPossibleValues(ApplicationUser applicationUser, String jqlClauseName, String valuePrefix, int maxNumResults) {
        // The LinkedHashSet drops duplicate options. Its insertion order does not matter, because
        // the list is re-sorted below.
        Set<TreeOption> optionValues = new LinkedHashSet<>();
        Collection<String> fieldIds = searchHandlerManager.getFieldIds(applicationUser, jqlClauseName);
        // When the clause name maps to no field, the code falls through and returns an empty
        // Results.
        if(!fieldIds.isEmpty()) {
            Collection<Project> visibleProjects = permissionManager.getProjects(ProjectPermissions.BROWSE_PROJECTS, applicationUser);
            // Schema ids go into a set, so a schema shared by several contexts or fields is
            // queried only once.
            Set<Integer> schemas = new HashSet<>();
            for (String fieldId : fieldIds) {
                CustomField customField = customFieldManager.getCustomFieldObject(fieldId);
                List<JiraContextNode> contexts = getContextsForCustomField(customField);
                for (JiraContextNode context : contexts) {
                    Project contextProject = context.getProjectObject();
                    // A null project means a global context, which is kept whatever the user's
                    // permissions. A project context is dropped when that project is not among the
                    // browsable ones.
                    if (contextProject != null && !visibleProjects.contains(contextProject)) {
                        continue;
                    }
                    // For a global context contextProject is null here, so the scheme is looked up
                    // without a project. Contexts with no applicable scheme contribute nothing.
                    FieldConfigScheme configScheme = fieldConfigSchemeManager.getRelevantConfigScheme(contextProject, customField);
                    if (configScheme == null) {
                        continue;
                    }
                    TreeSchema schema = schemaManager.getSchema(configScheme);
                    if(schema != null) {
                        schemas.add(schema.getId());
                    }
                }
            }
            // maxNumResults caps the combined result across all schemas, not each schema.
            // findOptionByPrefix returns an empty list when no schema was found or the prefix is
            // null or empty, so an empty prefix yields no suggestions.
            optionValues.addAll(schemaManager.findOptionByPrefix(schemas, valuePrefix, maxNumResults));
        }
        ArrayList<TreeOption> orderedValues = new ArrayList<>(optionValues);
        // Sorting happens after the limit was applied, so it orders the fetched page and does not
        // choose which options are returned.
        orderedValues.sort(new TreeOptionNameComparator());
        List<Result> results = Lists.newArrayListWithCapacity(orderedValues.size());
        for (TreeOption orderedValue : orderedValues) {
            // The option's path is the clause value. The second part shows the name with the
            // string id in brackets, e.g. an option named "North" with id "42" shows "North[42]".
            results.add(new Result(orderedValue.getPath(), orderedValue.getName() + "[" + orderedValue.getStringId() + "]"));
        }
        return new Results(results);
    }

    /**
     * Collects the contexts of every config scheme of the field; schemes whose context list is
     * null are skipped. When none are found, the global context is used instead, so the caller
     * still performs one scheme lookup for the field.
     */
    private List<JiraContextNode> getContextsForCustomField(CustomField customField)
    {
        List<FieldConfigScheme> configSchemes = fieldConfigSchemeManager.getConfigSchemesForField(customField);
        List<JiraContextNode> contextNodes = Lists.newArrayListWithCapacity(configSchemes.size());
        for (FieldConfigScheme configScheme : configSchemes)
        {
            List<JiraContextNode> contexts = configScheme.getContexts();
            if (contexts != null)
                contextNodes.addAll(contexts);
        }
        if (contextNodes.isEmpty())
            contextNodes.add(getRootContext());
        return contextNodes;
    }

    private JiraContextNode getRootContext()
    {
        return GlobalIssueContext.getInstance();
    }
}
