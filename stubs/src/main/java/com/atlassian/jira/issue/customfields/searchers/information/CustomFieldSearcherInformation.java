// Stand-in for Jira's CustomFieldSearcherInformation: id, name key, indexers and field of a custom field's searcher.
package com.atlassian.jira.issue.customfields.searchers.information;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.index.indexers.FieldIndexer;
import com.atlassian.jira.issue.search.searchers.information.SearcherInformation;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class CustomFieldSearcherInformation implements SearcherInformation<CustomField> {
    private final String id;
    private final String nameKey;
    private final List<FieldIndexer> indexers;
    private final AtomicReference<CustomField> field;

    public CustomFieldSearcherInformation(String id, String nameKey, List<? extends FieldIndexer> indexers, AtomicReference<CustomField> field) {
        this.id = id;
        this.nameKey = nameKey;
        this.indexers = new ArrayList<>(indexers);
        this.field = field;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getNameKey() {
        return nameKey;
    }

    @Override
    public List<FieldIndexer> getRelatedIndexers() {
        return indexers;
    }

    @Override
    public CustomField getField() {
        return field.get();
    }
}
