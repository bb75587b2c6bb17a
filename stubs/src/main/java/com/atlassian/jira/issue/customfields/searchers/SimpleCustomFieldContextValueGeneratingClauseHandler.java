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
    private final ClauseContextFactory contextFactory;
    private final ClauseValuesGenerator valuesGenerator;
    private final Set<Operator> supportedOperators;
    private final JiraDataType dataType;

    public SimpleCustomFieldContextValueGeneratingClauseHandler(ClauseValidator validator, ClauseQueryFactory queryFactory,
            ClauseContextFactory contextFactory, ClauseValuesGenerator valuesGenerator, Set<Operator> supportedOperators, JiraDataType dataType) {
        this.validator = validator;
        this.queryFactory = queryFactory;
        this.contextFactory = contextFactory;
        this.valuesGenerator = valuesGenerator;
        this.supportedOperators = supportedOperators;
        this.dataType = dataType;
    }

    @Override
    public ClauseValidator getClauseValidator() {
        return validator;
    }

    @Override
    public ClauseQueryFactory getClauseQueryFactory() {
        return queryFactory;
    }

    @Override
    public ClauseContextFactory getClauseContextFactory() {
        return contextFactory;
    }

    public ClauseValuesGenerator getClauseValuesGenerator() {
        return valuesGenerator;
    }

    @Override
    public Set<Operator> getSupportedOperators() {
        return supportedOperators;
    }

    @Override
    public JiraDataType getDataType() {
        return dataType;
    }
}
