/*
 * Lets the Jira issue REST API edit a single-value tree custom field. The current value is read as
 * the selected option's string id, and a new issue starts with no value. The only operation
 * offered is set, which takes JSON null to clear the field, an object with "id", or an object with
 * "name". A name is resolved through the tree schema of the field config for the issue's context.
 * The resulting id, or null, is written back as the custom field's input parameter.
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

import java.util.Set;

import ru.teltenia.jira.tree.manager.TreeSchemaManager;
import ru.teltenia.jira.tree.model.TreeOption;
import ru.teltenia.jira.tree.model.TreeSchema;

public class TreeSingleCustomFieldOperationsHandler extends AbstractCustomFieldOperationsHandler<String> {

    /**
     * Used only to turn an option name into an option through the field config's schema.
     */
    private final TreeSchemaManager schemaManager;

    public TreeSingleCustomFieldOperationsHandler(TreeSchemaManager schemaManager, CustomField field, I18nHelper i18nHelper) {
        super(field, i18nHelper);
        this.schemaManager = schemaManager;
    }

    @Override
    protected String getInitialValue(Issue issue, ErrorCollection errorCollection) {
        // The field's value is cast to TreeOption, so this handler must be used only on tree
        // fields.
        TreeOption option = (TreeOption) field.getValue(issue);
        return option == null ? null : option.getStringId();

    }

    @Override
    protected String getInitialCreateValue(IssueContext issueContext) {
        // A new issue has no prior selection, so set starts from null.
        return null;
    }

    @Override
    protected void finaliseOperation(String finalValue, IssueInputParameters issueInputParameters, ErrorCollection errorCollection) {
        issueInputParameters.addCustomFieldValue(field.getId(), finalValue);
    }

    @Override
    public Set<String> getSupportedOperations() {
        // Only set is advertised, so operations such as add or remove are not offered for this
        // field.
        return ImmutableSet.of(StandardOperation.SET.getName());
    }

    @Override
    protected String handleSetOperation(IssueContext issueCtx, Issue issue, String currentFieldValue, JsonData operationValue, ErrorCollection errors) {
        // A JSON null clears the field.
        if (operationValue.isNull()) {
            return null;
        } else {
            // An "id" property takes precedence, and "name" is only consulted when no id is
            // present.
            String optionId = operationValue.asObjectWithProperty("id", field.getId(), errors);
            if (optionId == null) {
                String value = operationValue.asObjectWithProperty("name", field.getId(), errors);
                if (value != null) {
                    // The schema depends on the config for this issue context. With no schema the
                    // option stays null, which leads to the not-found error below.
                    FieldConfig config = this.field.getRelevantConfig(issueCtx);
                    TreeSchema schema = this.schemaManager.getSchema(config);
                    TreeOption option = null;
                    if (schema != null) {
                        option = this.schemaManager.getOptionByName(schema, value);
                    }
                    if (option == null) {
                        errors.addError(this.field.getId(), this.i18nHelper.getText("tree.rest.option.not_found_for_name", value), ErrorCollection.Reason.VALIDATION_FAILED);
                    } else {
                        optionId = option.getStringId();
                    }
                } else {
                    // The object had neither an id nor a name.
                    errors.addError(this.field.getId(), this.i18nHelper.getText("tree.rest.option.not_found_for_name_or_id"), ErrorCollection.Reason.VALIDATION_FAILED);
                }
            }

            // After an error is recorded this is null, so the field would be cleared unless the
            // caller stops on the errors.
            return optionId;
        }
    }
}
