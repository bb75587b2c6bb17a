// Stand-in for Jira's SimpleCustomFieldContextValueGeneratingClauseHandler: a clause handler made of its parts, with autocomplete values.
package com.atlassian.jira.issue.customfields.searchers;

import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.jql.context.ClauseContextFactory;
import com.atlassian.jira.jql.query.ClauseQueryFactory;
import com.atlassian.jira.jql.validator.ClauseValidator;
import com.atlassian.jira.jql.values.ClauseValuesGenerator;
import com.atlassian.query.operator.Operator;

import java.util.Set;

public class SimpleCustomFieldContextValueGeneratingClauseHandler implements CustomFieldSearcherClauseHandler {
    private final ClauseValidator validator;
    private final ClauseQueryFactory queryFactory;
    private final ClauseValuesGenerator valuesGenerator;

    /**
     * The context factory, operator set and data type are ignored in this stub, while Jira's
     * handler keeps them for its clause context and information.
     */
    public SimpleCustomFieldContextValueGeneratingClauseHandler(ClauseValidator validator, ClauseQueryFactory queryFactory,
            ClauseContextFactory contextFactory, ClauseValuesGenerator valuesGenerator, Set<Operator> supportedOperators, JiraDataType dataType) {
        this.validator = validator;
        this.queryFactory = queryFactory;
        this.valuesGenerator = valuesGenerator;
    }

    @Override
    public ClauseValidator getClauseValidator() {
        return validator;
    }

    @Override
    public ClauseQueryFactory getClauseQueryFactory() {
        return queryFactory;
    }

    public ClauseValuesGenerator getClauseValuesGenerator() {
        return valuesGenerator;
    }
}
