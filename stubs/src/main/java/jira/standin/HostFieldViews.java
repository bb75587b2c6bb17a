// Plugin custom field types at work on issues: edit and view HTML from the type's templates, REST JSON, edit meta and edits, export, project import, defaults.
package jira.standin;

import com.atlassian.jira.imports.project.customfield.ProjectCustomFieldImporter;
import com.atlassian.jira.imports.project.customfield.ProjectImportableCustomField;
import com.atlassian.jira.imports.project.mapper.ProjectImportMapper;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.customfields.impl.AbstractMultiCFType;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;
import com.atlassian.jira.issue.customfields.persistence.PersistenceFieldType;
import com.atlassian.jira.issue.customfields.view.CustomFieldParams;
import com.atlassian.jira.issue.customfields.view.CustomFieldParamsImpl;
import com.atlassian.jira.issue.export.customfield.CustomFieldExportContext;
import com.atlassian.jira.issue.export.customfield.ExportableCustomFieldType;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.rest.FieldOperationHolder;
import com.atlassian.jira.issue.fields.rest.FieldTypeInfoContext;
import com.atlassian.jira.issue.fields.rest.RestAwareCustomFieldType;
import com.atlassian.jira.issue.fields.rest.RestCustomFieldTypeOperations;
import com.atlassian.jira.issue.fields.rest.json.JsonData;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.map.ObjectMapper;
import org.w3c.dom.Element;

public class HostFieldViews {
    private static final ObjectMapper JSON = new ObjectMapper();
    private final Host host;

    HostFieldViews(Host host) {
        this.host = host;
    }

    /** The field's "edit" or "view" velocity resource for the issue, rendered with the type's parameters and $customField, $issue, $value. */
    public String html(ApplicationUser user, String key, String fieldId, String view) throws IOException {
        Issue issue = issue(user, key);
        HostCustomField field = field(fieldId);
        AbstractMultiCFType<Object> type = field.storedType();
        Plugin plugin = host.plugins().stream().filter(p -> p.loader == type.getClass().getClassLoader()).findFirst().orElseThrow();
        String location = null;
        for (Element module : plugin.descriptor.modules("customfield-type")) {
            if (!type.getKey().equals(plugin.key + ":" + module.getAttribute("key"))) continue;
            for (Element r : Descriptor.children(module, "resource")) {
                if ("velocity".equals(r.getAttribute("type")) && view.equals(r.getAttribute("name"))) location = r.getAttribute("location");
            }
        }
        Map<String, Object> params = new HashMap<>(type.getVelocityParameters(issue, field, null));
        params.put("customField", field);
        params.put("issue", issue);
        params.put("value", type.getValueFromIssue(field, issue));
        StringWriter out = new StringWriter();
        plugin.component(TemplateRenderer.class).render(location, params, out);
        return out.toString();
    }

    /** The field's value on the issue as the REST API gives it (getJsonFromIssue), as JSON text. */
    public String json(ApplicationUser user, String key, String fieldId) throws IOException {
        Issue issue = issue(user, key);
        HostCustomField field = field(fieldId);
        return JSON.writeValueAsString(((RestAwareCustomFieldType) field.type).getJsonFromIssue(field, issue, false, null).getStandardData().getData());
    }

    /** The field's edit meta for the issue: schema, allowedValues and (when set) defaultValue, as JSON text. */
    public String editMeta(ApplicationUser user, String key, String fieldId) throws IOException {
        Issue issue = issue(user, key);
        HostCustomField field = field(fieldId);
        RestAwareCustomFieldType type = (RestAwareCustomFieldType) field.type;
        Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("schema", type.getJsonSchema(field));
        meta.put("allowedValues", type.getFieldTypeInfo(new FieldTypeInfoContext(field, issue)).getAllowedValues());
        JsonData defaultValue = ((RestCustomFieldTypeOperations) type).getJsonDefaultValue(issue, field);
        if (defaultValue != null) meta.put("defaultValue", defaultValue.getData());
        return JSON.writeValueAsString(meta);
    }

    /**
     * A REST edit, {"customfield_N": [{"set": ...}, {"add": ...}, {"remove": ...}], ...}: each field's operations handler
     * turns its operations into input values, which are then stored as the user's edit (HostIssues.edit). Answers the errors.
     */
    @SuppressWarnings("unchecked")
    public ErrorCollection update(ApplicationUser user, String key, String update) throws IOException {
        Issue issue = issue(user, key);
        Map<String, String[]> input = new LinkedHashMap<>();
        IssueInputParameters params = new IssueInputParameters() {
            @Override
            public IssueInputParameters addCustomFieldValue(String id, String... values) {
                input.put(id, values);
                return this;
            }
        };
        ErrorCollection errors = new SimpleErrorCollection();
        for (Map.Entry<String, List<Map<String, Object>>> e : ((Map<String, List<Map<String, Object>>>) JSON.readValue(update, Map.class)).entrySet()) {
            HostCustomField field = field(e.getKey());
            List<FieldOperationHolder> operations = new ArrayList<>();
            for (Map<String, Object> op : e.getValue()) op.forEach((name, value) -> operations.add(new FieldOperationHolder(name, new JsonData(value))));
            ((RestCustomFieldTypeOperations) field.type).getRestFieldOperation(field)
                    .updateIssueInputParameters(issue, issue, field.getId(), params, operations)
                    .getErrors().forEach((f, m) -> errors.addError(f, m, ErrorCollection.Reason.VALIDATION_FAILED));
        }
        return errors.hasAnyErrors() ? errors : ((HostIssues) host.component(IssueManager.class)).edit(user, key, input);
    }

    /** The field's values for the issue as an export (CSV) writes them. */
    public List<String> export(ApplicationUser user, String key, String fieldId) {
        Issue issue = issue(user, key);
        HostCustomField field = field(fieldId);
        return ((ExportableCustomFieldType) field.type).getRepresentationFromIssue(issue, new CustomFieldExportContext(field)).getValues();
    }

    /**
     * A project import of the field's values on one issue (as the import file holds them): the type's importer checks
     * every value, then maps each through the mapper; the mapped values are stored as the import writes them (through
     * the persister). Answers the error messages; with any, nothing is stored.
     */
    public Set<String> importValues(ProjectImportMapper mapper, String key, String fieldId, String... values) {
        Issue issue = issue(null, key);
        HostCustomField field = field(fieldId);
        ProjectCustomFieldImporter importer = ((ProjectImportableCustomField) field.type).getProjectImporter();
        FieldConfig config = field.getRelevantConfig(issue);
        Set<String> errors = new LinkedHashSet<>();
        for (String value : values) {
            MessageSet messages = importer.canMapImportValue(mapper, () -> value, config, host.i18n);
            if (messages != null) errors.addAll(messages.getErrorMessages());
        }
        List<String> mapped = new ArrayList<>();
        for (String value : values) {
            String to = importer.getMappedImportValue(mapper, () -> value, config).getValue();
            if (to == null) errors.add("The value " + value + " of " + field + " cannot be mapped."); else mapped.add(to);
        }
        if (errors.isEmpty()) {
            host.component(CustomFieldValuePersister.class).updateValues(field, issue.getId(), PersistenceFieldType.TYPE_LIMITED_TEXT, mapped);
        }
        return errors;
    }

    /** An admin sets the default value of one of the field's configs (input as an edit form posts it), checked and converted by the type. */
    public ErrorCollection setDefault(ApplicationUser user, String fieldId, long configId, String... values) {
        host.users().setCurrent((HostUser) user);
        HostCustomField field = field(fieldId);
        AbstractMultiCFType<Object> type = field.storedType();
        FieldConfig config = field.configs.stream().filter(c -> c.getId() == configId).findFirst().orElseThrow();
        CustomFieldParams params = new CustomFieldParamsImpl(field, Arrays.asList(values));
        ErrorCollection errors = new SimpleErrorCollection();
        type.validateFromParams(params, errors, config);
        if (!errors.hasAnyErrors()) type.setDefaultValue(config, type.getValueFromCustomFieldParams(params));
        return errors;
    }

    private Issue issue(ApplicationUser user, String key) {
        host.users().setCurrent((HostUser) user);
        return ((HostIssues) host.component(IssueManager.class)).getIssueObject(key);
    }

    private HostCustomField field(String id) {
        return (HostCustomField) host.component(CustomFieldManager.class).getCustomFieldObject(id);
    }
}
