// Stand-in for Jira's SearchRequestAddendumBuilder: adds a value's clause (or the negation of several) to a search with AND.
package com.atlassian.jira.issue.search.util;

import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.query.QueryImpl;
import com.atlassian.query.clause.AndClause;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.clause.NotClause;

import java.util.ArrayList;
import java.util.List;

/**
 * The result is a new SearchRequest holding only the combined where clause, whereas Jira's builder
 * keeps the rest of the given search, such as its ordering.
 */
public final class SearchRequestAddendumBuilder {

    /** Writes the clause of one value, or of no value for null. */
    public interface AddendumCallback<T> {
        void appendNonNullItem(T value, JqlClauseBuilder clauseBuilder);

        void appendNullItem(JqlClauseBuilder clauseBuilder);
    }

    private SearchRequestAddendumBuilder() {
    }

    public static <T> SearchRequest appendAndClause(T value, SearchRequest searchRequest, AddendumCallback<T> callback) {
        List<Clause> clauses = new ArrayList<>();
        clauses.add(clauseOf(value, callback));
        return and(searchRequest, clauses);
    }

    public static <T> SearchRequest appendAndNotClauses(Iterable<? extends T> values, SearchRequest searchRequest, AddendumCallback<T> callback) {
        List<Clause> clauses = new ArrayList<>();
        for (T value : values) clauses.add(new NotClause(clauseOf(value, callback)));
        return and(searchRequest, clauses);
    }

    private static <T> Clause clauseOf(T value, AddendumCallback<T> callback) {
        JqlClauseBuilder builder = JqlQueryBuilder.newBuilder().where();
        if (value == null) {
            callback.appendNullItem(builder);
        } else {
            callback.appendNonNullItem(value, builder);
        }
        return builder.buildClause();
    }

    private static SearchRequest and(SearchRequest searchRequest, List<Clause> clauses) {
        Clause where = searchRequest.getQuery() == null ? null : searchRequest.getQuery().getWhereClause();
        if (where != null) clauses.add(0, where);
        return new SearchRequest(new QueryImpl(clauses.size() == 1 ? clauses.get(0) : new AndClause(clauses)));
    }
}
