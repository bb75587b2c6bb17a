/*
 * Turns one JQL clause on the tree field into a Lucene query. getQuery resolves the operand to
 * literals and makes each literal one or more SHOULD alternatives of a single boolean query.
 * Option ids come from CustomFieldTreeOptionResolver, words from TreeIndexUtil, and "in_tree" ids
 * go on the parent field. For negated operators that query becomes the excluded part of an "all
 * documents" query. The not helper builds the same "all except" shape for the "has no value"
 * alternative.
 */
package ru.teltenia.jira.tree.jql.query;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.jql.operand.JqlOperandResolver;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.ClauseQueryFactory;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.jql.query.QueryFactoryResult;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operator.Operator;

import java.util.List;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.DocValuesFieldExistsQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

import ru.teltenia.jira.tree.Constants;
import ru.teltenia.jira.tree.indexer.TreeCustomFieldIndexer;
import ru.teltenia.jira.tree.jql.TreeJqlFunction;
import ru.teltenia.jira.tree.jql.resolver.CustomFieldTreeOptionResolver;
import ru.teltenia.jira.tree.jql.util.TreeIndexUtil;

/**
 * Lucene queries for clauses on the tree field, on the fields TreeCustomFieldIndexer writes: an
 * option value matches its id on the field id, an "in_tree_N" literal matches N on the "_parent"
 * field (the option and its descendants), "~" matches the words of the path text, and EMPTY
 * matches issues with no value. Negated operators match the issues with a value that none of the
 * values match (with EMPTY among them: every issue none of them match).
 */
public class TreeCustomFieldClauseQueryFactory implements ClauseQueryFactory {

    private final CustomField customField;
    private final JqlOperandResolver jqlOperandResolver;
    private final CustomFieldTreeOptionResolver optionResolver;

    public TreeCustomFieldClauseQueryFactory(CustomField customField, JqlOperandResolver jqlOperandResolver,
                                             CustomFieldTreeOptionResolver optionResolver) {
        this.customField = customField;
        this.jqlOperandResolver = jqlOperandResolver;
        this.optionResolver = optionResolver;
    }

    @Override
    public QueryFactoryResult getQuery(QueryCreationContext queryCreationContext, TerminalClause terminalClause) {
        Operator operator = terminalClause.getOperator();
        List<QueryLiteral> literals = jqlOperandResolver.getValues(queryCreationContext, terminalClause.getOperand(), terminalClause);
        // A literal list the resolver could not produce, or an operator outside
        // Constants.SUPPORTED_OPERATORS, gives the false result, which matches no issue.
        if (literals == null || !Constants.SUPPORTED_OPERATORS.contains(operator)) {
            return QueryFactoryResult.createFalseResult();
        }
        String field = customField.getId();
        // With "~" every non-empty literal is read as path words, including one that looks like an
        // id or an "in_tree_N" literal.
        boolean like = operator == Operator.LIKE || operator == Operator.NOT_LIKE;
        boolean empty = false;
        BooleanQuery.Builder values = new BooleanQuery.Builder();
        for (QueryLiteral literal : literals) {
            // EMPTY is checked first, so under "~" it still means "no value" and never becomes
            // words.
            if (literal.isEmpty()) {
                empty = true;
            } else if (like) {
                values.add(TreeIndexUtil.getPathQuery(field, literal.asString()), BooleanClause.Occur.SHOULD);
            } else if (literal.asString().startsWith(TreeJqlFunction.JQL_IN_TREE_PREFIX)) {
                // The text after the prefix is the term itself: "in_tree_12" searches "12" on the
                // field id plus PARENT_POSTFIX.
                String id = literal.asString().substring(TreeJqlFunction.JQL_IN_TREE_PREFIX.length());
                values.add(new TermQuery(new Term(field + TreeCustomFieldIndexer.PARENT_POSTFIX, id)), BooleanClause.Occur.SHOULD);
            } else {
                // A value that names options in several schemas adds one term per id. A value that
                // names none adds nothing, and a boolean query left with no clauses matches no
                // documents.
                for (String id : optionResolver.getIndexedValues(literal.asString())) {
                    values.add(new TermQuery(new Term(field, id)), BooleanClause.Occur.SHOULD);
                }
            }
        }
        // A document with doc values for the field id counts as having a value, so its complement
        // is "no value".
        Query hasValue = new DocValuesFieldExistsQuery(field);
        if (empty) {
            // EMPTY becomes one more alternative: "in (A, EMPTY)" matches A or issues with no
            // value.
            values.add(not(hasValue), BooleanClause.Occur.SHOULD);
        }
        Query match = values.build();
        // IS_NOT counts as negated. For "is not EMPTY", match is "no value", and the result is
        // every document except those, which is the issues with a value.
        boolean negated = operator == Operator.NOT_EQUALS || operator == Operator.NOT_IN
                || operator == Operator.IS_NOT || operator == Operator.NOT_LIKE;
        if (!negated) {
            return new QueryFactoryResult(match);
        }
        // Lucene matches nothing with a query made only of MUST_NOT clauses, so MatchAllDocsQuery
        // gives it something to subtract from.
        BooleanQuery.Builder out = new BooleanQuery.Builder()
                .add(new MatchAllDocsQuery(), BooleanClause.Occur.FILTER)
                .add(match, BooleanClause.Occur.MUST_NOT);
        // Without EMPTY, issues with no value are left out too, so "!= A" matches only issues that
        // have some value other than A. With EMPTY, match already holds the no-value issues, and
        // MUST_NOT drops them.
        if (!empty) out.add(hasValue, BooleanClause.Occur.FILTER);
        return new QueryFactoryResult(out.build());
    }

    /**
     * Every document except the ones the query matches; it uses the same FILTER and MUST_NOT pair,
     * for the same reason.
     */
    private static Query not(Query query) {
        return new BooleanQuery.Builder()
                .add(new MatchAllDocsQuery(), BooleanClause.Occur.FILTER)
                .add(query, BooleanClause.Occur.MUST_NOT)
                .build();
    }
}
