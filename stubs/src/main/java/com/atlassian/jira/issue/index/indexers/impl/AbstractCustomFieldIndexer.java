// Stand-in for Jira's AbstractCustomFieldIndexer: indexes a custom field searchable where it is in scope and shown, stored only elsewhere.
package com.atlassian.jira.issue.index.indexers.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.index.indexers.FieldIndexer;
import com.atlassian.jira.web.FieldVisibilityManager;

import org.apache.lucene.document.Document;

public abstract class AbstractCustomFieldIndexer implements FieldIndexer {
    private final FieldVisibilityManager fieldVisibilityManager;
    private final CustomField customField;

    protected AbstractCustomFieldIndexer(FieldVisibilityManager fieldVisibilityManager, CustomField customField) {
        this.fieldVisibilityManager = fieldVisibilityManager;
        this.customField = customField;
    }

    public abstract void addDocumentFieldsSearchable(Document doc, Issue issue);

    public abstract void addDocumentFieldsNotSearchable(Document doc, Issue issue);

    public String getDocumentFieldId() {
        return customField.getId();
    }

    @Override
    public void addIndex(Document doc, Issue issue) {
        if (customField.getRelevantConfig(issue) != null && !fieldVisibilityManager.isFieldHidden(customField.getId(), issue)) {
            addDocumentFieldsSearchable(doc, issue);
        } else {
            addDocumentFieldsNotSearchable(doc, issue);
        }
    }
}
