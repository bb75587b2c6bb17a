/*
 * Maps indexed values of a tree custom field back to TreeOption objects for Jira statistics,
 * chooses how those options are sorted, and turns a chosen option into a JQL clause for drill-down
 * searches. Lucene holds each option as its numeric ID under the field's ID, and
 * getValueFromLuceneField resolves it through TreeSchemaManager. Searches built from a statistic
 * go through the nested appender, which matches by option path rather than by ID. The clause name
 * is resolved again on each call from the logged-in user, so the appender is built fresh each
 * time.
 */
package ru.teltenia.jira.tree.customfield.statistics;

import com.atlassian.jira.issue.customfields.searchers.transformer.CustomFieldInputHelper;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.ClauseNames;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchRequestAppender;
import com.atlassian.jira.issue.search.util.SearchRequestAddendumBuilder;
import com.atlassian.jira.issue.statistics.ValueStatisticMapper;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.dbc.Assertions;
import com.atlassian.query.operator.Operator;

import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import ru.teltenia.jira.tree.manager.TreeSchemaManager;
import ru.teltenia.jira.tree.model.TreeContext;
import ru.teltenia.jira.tree.model.TreeOption;

public class TreeStatisticsMapper implements ValueStatisticMapper<TreeOption>, SearchRequestAppender.Factory<TreeOption> {

    private final JiraAuthenticationContext authenticationContext;
    private final CustomFieldInputHelper customFieldInputHelper;
    private final CustomField customField;
    private final ClauseNames clauseNames;
    private final TreeSchemaManager schemaManager;

    public TreeStatisticsMapper(CustomField customField, JiraAuthenticationContext authenticationContext, CustomFieldInputHelper customFieldInputHelper, TreeSchemaManager schemaManager) {
        this.customField = customField;
        this.authenticationContext = authenticationContext;
        this.customFieldInputHelper = customFieldInputHelper;
        // Clause names are read once at construction; the primary name is later passed to
        // getUniqueClauseName.
        this.clauseNames = customField.getClauseNames();
        this.schemaManager = schemaManager;
    }

    public SearchRequestAppender<TreeOption> getSearchRequestAppender() {
        // A new appender is built on every call, with the clause name resolved for whoever is
        // logged in at that moment.
        return new TreeStatisticsMapper.TreeOptionSearchRequestAppender(this.customFieldInputHelper.getUniqueClauseName(this.authenticationContext.getLoggedInUser(), this.clauseNames.getPrimaryName(), this.customField.getName()));
    }

    @Override
    public Comparator<TreeOption> getValueComparator() {
        // Always sorts by path, whatever the field's contexts say, unlike getComparator below.
        return new TreeOptionPathComparator();
    }

    @Override
    public boolean isValidValue(TreeOption value) {
        return true;
    }

    @Override
    public boolean isFieldAlwaysPartOfAnIssue() {
        return false;
    }

    @Override
    public SearchRequest getSearchUrlSuffix(TreeOption value, SearchRequest searchRequest) {
        // Adds an AND clause for this single value to a copy-or-extension of the given request,
        // using the appender's callbacks below.
        return this.getSearchRequestAppender().appendInclusiveSingleValueClause(value, searchRequest);
    }

    public String getDocumentConstant() {
        return this.customField.getId();
    }

    @Override
    public TreeOption getValueFromLuceneField(String documentValue) {
        // Accepts only plain digit strings, for example "17" gives getOptionById(17), while null,
        // "", "-1" and "abc" give null without touching the schema manager.
        if (documentValue != null && !"-1".equals(documentValue) && !documentValue.isEmpty() && StringUtils.isNumeric(documentValue)) {
            return schemaManager.getOptionById(Integer.parseInt(documentValue));
        }
        return null;
    }

    @Override
    public Comparator<TreeOption> getComparator() {
        // A single context with showPath switches the whole field to path order; with no contexts,
        // or none showing paths, options sort by name.
        List<TreeContext> contexts = this.schemaManager.findContexts(this.customField);
        for (TreeContext context: contexts) {
            if (context.showPath()) {
                return new TreeOptionPathComparator();
            }
        }
        return new TreeOptionNameComparator();
    }

    /**
     * Builds JQL for statistic drill-downs: a non-null option becomes an equality on its path, a
     * missing value becomes an EMPTY check.
     */
    static class TreeOptionSearchRequestAppender implements SearchRequestAddendumBuilder.AddendumCallback<TreeOption>, SearchRequestAppender<TreeOption> {

        final String clauseName;

        public TreeOptionSearchRequestAppender(String clauseName) {
            // Assertions.notNull rejects a null clause name here, so a bad name fails at
            // construction rather than while building a query.
            this.clauseName = Assertions.notNull(clauseName);
        }

        public void appendNonNullItem(TreeOption value, JqlClauseBuilder clauseBuilder) {
            // Matches on the path string, e.g. "A/B", not on the option ID stored in the index.
            clauseBuilder.addStringCondition(this.clauseName, Operator.EQUALS, value.getPath());
        }

        public void appendNullItem(JqlClauseBuilder clauseBuilder) {
            clauseBuilder.addEmptyCondition(this.clauseName);
        }

        public SearchRequest appendInclusiveSingleValueClause(TreeOption value, SearchRequest searchRequest) {
            return SearchRequestAddendumBuilder.appendAndClause(value, searchRequest, this);
        }

        public SearchRequest appendExclusiveMultiValueClause(Iterable<? extends TreeOption> values, SearchRequest searchRequest) {
            // Adds one AND NOT clause per value, so issues holding any listed option are excluded.
            return SearchRequestAddendumBuilder.appendAndNotClauses(values, searchRequest, this);
        }
    }
}
