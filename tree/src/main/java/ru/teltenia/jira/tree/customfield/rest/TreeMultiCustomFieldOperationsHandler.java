/*
 * Maps Jira REST set, add and remove operations on a multi tree-option field onto a list of option
 * id strings. The list starts from the issue's current options, or empty on create. Each operation
 * returns the updated list, and finaliseOperation hands the final list to the issue input as a
 * string array. getOptionId resolves each JSON object to an id, or records a validation error and
 * yields null, so bad entries are skipped and the operation goes on.
 */
package ru.teltenia.jira.tree.customfield.rest;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.context.IssueContext;
import com.atlassian.jira.issue.customfields.impl.rest.AbstractCustomFieldOperationsHandler;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.rest.StandardOperation;
import com.atlassian.jira.issue.fields.rest.json.JsonData;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import ru.teltenia.jira.tree.manager.TreeSchemaManager;
import ru.teltenia.jira.tree.model.TreeOption;
import ru.teltenia.jira.tree.model.TreeSchema;

/**
 * Handles REST edits of a multi tree-option field. The working value is the list of option ids as
 * strings. Set takes null or an array of objects with "id" or "name"; add and remove take one such
 * object. As in TreeSingleCustomFieldOperationsHandler, an id wins over a name and is passed on
 * unchecked, while a name is looked up in the schema of the issue's context.
 */
public class TreeMultiCustomFieldOperationsHandler extends AbstractCustomFieldOperationsHandler<Collection<String>> {

    private final TreeSchemaManager schemaManager;

    public TreeMultiCustomFieldOperationsHandler(TreeSchemaManager schemaManager, CustomField field, I18nHelper i18nHelper) {
        super(field, i18nHelper);
        this.schemaManager = schemaManager;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected Collection<String> getInitialValue(Issue issue, ErrorCollection errorCollection) {
        // The field value is cast to a collection of options; null options are skipped and the
        // rest keep the field's order.
        Collection<TreeOption> options = (Collection<TreeOption>) field.getValue(issue);
        List<String> out = new ArrayList<>();
        if (options != null) {
            for (TreeOption option : options) {
                if (option != null) out.add(option.getStringId());
            }
        }
        return out;
    }

    @Override
    protected Collection<String> getInitialCreateValue(IssueContext issueContext) {
        // A mutable list, like the one built above, because add and remove change the working
        // value in place.
        return new ArrayList<>();
    }

    @Override
    protected void finaliseOperation(Collection<String> finalValue, IssueInputParameters issueInputParameters, ErrorCollection errorCollection) {
        // An empty list gives an empty array, which is how a null set clears the field.
        issueInputParameters.addCustomFieldValue(field.getId(), finalValue.toArray(new String[0]));
    }

    @Override
    public Set<String> getSupportedOperations() {
        return ImmutableSet.of(StandardOperation.SET.getName(), StandardOperation.ADD.getName(), StandardOperation.REMOVE.getName());
    }

    @Override
    protected Collection<String> handleSetOperation(IssueContext issueCtx, Issue issue, Collection<String> currentFieldValue, JsonData operationValue, ErrorCollection errors) {
        List<String> out = new ArrayList<>();
        // A JSON null clears the field.
        if (operationValue.isNull()) {
            return out;
        }
        // Anything other than null or an array is rejected with the generic not-found error, and
        // the value stays as it was.
        if (!operationValue.isArray()) {
            errors.addError(field.getId(), i18nHelper.getText("tree.rest.option.not_found_for_name_or_id"), ErrorCollection.Reason.VALIDATION_FAILED);
            return currentFieldValue;
        }
        for (JsonData value : operationValue.asArray()) {
            String id = getOptionId(issueCtx, value, errors);
            // Unresolved entries are dropped, their errors already recorded, and repeats are kept
            // once, so [{"id":"5"},{"id":"5"}] yields ["5"].
            if (id != null && !out.contains(id)) out.add(id);
        }
        return out;
    }

    @Override
    protected Collection<String> handleAddOperation(IssueContext issueCtx, Issue issue, Collection<String> currentFieldValue, JsonData operationValue, ErrorCollection errors) {
        String id = getOptionId(issueCtx, operationValue, errors);
        // Adding an id already present leaves the list unchanged.
        if (id != null && !currentFieldValue.contains(id)) currentFieldValue.add(id);
        return currentFieldValue;
    }

    @Override
    protected Collection<String> handleRemoveOperation(IssueContext issueCtx, Issue issue, Collection<String> currentFieldValue, JsonData operationValue, ErrorCollection errors) {
        String id = getOptionId(issueCtx, operationValue, errors);
        // Removing an id that is not in the list changes nothing.
        if (id != null) currentFieldValue.remove(id);
        return currentFieldValue;
    }

    /**
     * The option id an object names, or null with the error recorded.
     */
    private String getOptionId(IssueContext issueCtx, JsonData value, ErrorCollection errors) {
        // An id is taken as given, with no lookup in the schema; the name is tried only when no id
        // is found.
        String optionId = value.asObjectWithProperty("id", field.getId(), errors);
        if (optionId != null) return optionId;
        String name = value.asObjectWithProperty("name", field.getId(), errors);
        if (name == null) {
            errors.addError(field.getId(), i18nHelper.getText("tree.rest.option.not_found_for_name_or_id"), ErrorCollection.Reason.VALIDATION_FAILED);
            return null;
        }
        // Names resolve against the schema of the field config relevant to the issue context; with
        // no schema the name counts as not found.
        FieldConfig config = field.getRelevantConfig(issueCtx);
        TreeSchema schema = schemaManager.getSchema(config);
        TreeOption option = schema == null ? null : schemaManager.getOptionByName(schema, name);
        if (option == null) {
            errors.addError(field.getId(), i18nHelper.getText("tree.rest.option.not_found_for_name", name), ErrorCollection.Reason.VALIDATION_FAILED);
            return null;
        }
        return option.getStringId();
    }
}
