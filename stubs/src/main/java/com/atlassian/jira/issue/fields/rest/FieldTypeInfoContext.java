// Stand-in for Jira's FieldTypeInfoContext: the field and issue context edit meta is asked for.
package com.atlassian.jira.issue.fields.rest;

import com.atlassian.jira.issue.context.IssueContext;
import com.atlassian.jira.issue.fields.Field;

public class FieldTypeInfoContext {
    private final Field oderableField;
    private final IssueContext issueContext;

    public FieldTypeInfoContext(Field oderableField, IssueContext issueContext) {
        this.oderableField = oderableField;
        this.issueContext = issueContext;
    }

    public Field getOderableField() {
        return oderableField;
    }

    public IssueContext getIssueContext() {
        return issueContext;
    }
}
