// Stand-in for Jira's AbstractCustomFieldOperationsHandler: runs the operations in order on a working value (T), then hands it to finaliseOperation.
package com.atlassian.jira.issue.customfields.impl.rest;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.context.IssueContext;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.rest.FieldOperationHolder;
import com.atlassian.jira.issue.fields.rest.RestFieldOperationsHandler;
import com.atlassian.jira.issue.fields.rest.StandardOperation;
import com.atlassian.jira.issue.fields.rest.json.JsonData;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.SimpleErrorCollection;

import java.util.List;

public abstract class AbstractCustomFieldOperationsHandler<T> implements RestFieldOperationsHandler {
    protected final CustomField field;
    protected final I18nHelper i18nHelper;

    protected AbstractCustomFieldOperationsHandler(CustomField field, I18nHelper i18nHelper) {
        this.field = field;
        this.i18nHelper = i18nHelper;
    }

    protected abstract T getInitialValue(Issue issue, ErrorCollection errorCollection);

    protected abstract T getInitialCreateValue(IssueContext issueContext);

    protected abstract void finaliseOperation(T finalValue, IssueInputParameters issueInputParameters, ErrorCollection errorCollection);

    /** Only called for supported operations; the value as it was by default. */
    protected T handleSetOperation(IssueContext issueCtx, Issue issue, T currentFieldValue, JsonData operationValue, ErrorCollection errors) {
        return currentFieldValue;
    }

    protected T handleAddOperation(IssueContext issueCtx, Issue issue, T currentFieldValue, JsonData operationValue, ErrorCollection errors) {
        return currentFieldValue;
    }

    protected T handleRemoveOperation(IssueContext issueCtx, Issue issue, T currentFieldValue, JsonData operationValue, ErrorCollection errors) {
        return currentFieldValue;
    }

    /** An unsupported operation is an error; with any error nothing is set. */
    @Override
    public ErrorCollection updateIssueInputParameters(IssueContext issueContext, Issue issue, String fieldId,
                                                      IssueInputParameters inputParameters, List<FieldOperationHolder> operations) {
        ErrorCollection errors = new SimpleErrorCollection();
        T value = issue == null ? getInitialCreateValue(issueContext) : getInitialValue(issue, errors);
        for (FieldOperationHolder op : operations) {
            if (!getSupportedOperations().contains(op.getOperation())) {
                errors.addError(fieldId, "Operation '" + op.getOperation() + "' is not supported", ErrorCollection.Reason.VALIDATION_FAILED);
            } else if (StandardOperation.SET.getName().equals(op.getOperation())) {
                value = handleSetOperation(issueContext, issue, value, op.getData(), errors);
            } else if (StandardOperation.ADD.getName().equals(op.getOperation())) {
                value = handleAddOperation(issueContext, issue, value, op.getData(), errors);
            } else if (StandardOperation.REMOVE.getName().equals(op.getOperation())) {
                value = handleRemoveOperation(issueContext, issue, value, op.getData(), errors);
            }
        }
        if (!errors.hasAnyErrors()) finaliseOperation(value, inputParameters, errors);
        return errors;
    }
}
