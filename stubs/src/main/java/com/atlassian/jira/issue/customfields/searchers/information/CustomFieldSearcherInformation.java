// Stand-in for Jira's CustomFieldSearcherInformation: the id and indexers of a custom field's searcher.
package com.atlassian.jira.issue.customfields.searchers.information;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.index.indexers.FieldIndexer;
import com.atlassian.jira.issue.search.searchers.information.SearcherInformation;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class CustomFieldSearcherInformation implements SearcherInformation<CustomField> {
    private final String id;
    private final List<FieldIndexer> indexers;

    /**
     * The name key and field reference are ignored here, unlike Jira's class, which keeps and
     * returns both.
     */
    public CustomFieldSearcherInformation(String id, String nameKey, List<? extends FieldIndexer> indexers, AtomicReference<CustomField> field) {
        this.id = id;
        this.indexers = new ArrayList<>(indexers);
    }

    public String getId() {
        return id;
    }

    @Override
    public List<FieldIndexer> getRelatedIndexers() {
        return indexers;
    }
}
