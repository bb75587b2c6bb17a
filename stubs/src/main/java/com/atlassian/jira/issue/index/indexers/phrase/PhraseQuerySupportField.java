// Stand-in for Jira's PhraseQuerySupportField: the name of the text field kept beside an index field for word search.
package com.atlassian.jira.issue.index.indexers.phrase;

public final class PhraseQuerySupportField {
    private PhraseQuerySupportField() {
    }

    public static String forIndexField(String indexField) {
        return indexField + "_phrase";
    }
}
