/*
 * Works out which projects and issue types a JQL clause on the tree field covers, for the search
 * to narrow its scope. getClauseContext first asks OperatorUsageValidator whether the operator
 * fits its operand. For "=" and "in" it resolves the operand to literals and gathers the schema
 * ids of the options they name, using JqlTreeOptionsUtil. It then walks the field's config schemes
 * and merges the contexts of the ones that pass. The injected helpers are set once in the
 * constructor and only read afterwards.
 */
package ru.teltenia.jira.tree.jql.context;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.atlassian.jira.jql.context.ClauseContext;
import com.atlassian.jira.jql.context.ClauseContextFactory;
import com.atlassian.jira.jql.context.ClauseContextImpl;
import com.atlassian.jira.jql.context.FieldConfigSchemeClauseContextUtil;
import com.atlassian.jira.jql.context.ProjectIssueTypeContext;
import com.atlassian.jira.jql.operand.JqlOperandResolver;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.validator.OperatorUsageValidator;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operator.Operator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.teltenia.jira.tree.jql.util.JqlTreeOptionsUtil;
import ru.teltenia.jira.tree.model.TreeOption;
import ru.teltenia.jira.tree.model.TreeSchema;

/**
 * The projects and issue types a clause on the tree field applies to: those of the field's config
 * schemes. A clause of "=" or "in" naming options keeps only the schemes whose schema holds one of
 * them. An operator that does not fit its operand, or no scheme left, gives the global context.
 */
public class TreeCustomFieldClauseContextFactory implements ClauseContextFactory {

    private final JqlOperandResolver jqlOperandResolver;
    private final CustomField customField;
    private final JqlTreeOptionsUtil jqlTreeOptionsUtil;
    private final FieldConfigSchemeClauseContextUtil fieldConfigSchemeClauseContextUtil;
    private final OperatorUsageValidator operatorUsageValidator;

    public TreeCustomFieldClauseContextFactory(JqlOperandResolver jqlOperandResolver, CustomField customField,
                                               JqlTreeOptionsUtil jqlTreeOptionsUtil,
                                               FieldConfigSchemeClauseContextUtil fieldConfigSchemeClauseContextUtil,
                                               OperatorUsageValidator operatorUsageValidator) {
        this.jqlOperandResolver = jqlOperandResolver;
        this.customField = customField;
        this.jqlTreeOptionsUtil = jqlTreeOptionsUtil;
        this.fieldConfigSchemeClauseContextUtil = fieldConfigSchemeClauseContextUtil;
        this.operatorUsageValidator = operatorUsageValidator;
    }

    @Override
    public ClauseContext getClauseContext(ApplicationUser user, TerminalClause terminalClause) {
        // A failed operator check gives the global context instead of an empty one.
        if (!operatorUsageValidator.check(user, terminalClause)) {
            return ClauseContextImpl.createGlobalClauseContext();
        }
        // Null keeps every scheme.
        Set<Integer> schemaIds = null;
        Operator operator = terminalClause.getOperator();
        // Any other supported operator, such as "!=", "~" or "is", leaves schemaIds null, so the
        // contexts of every scheme are merged.
        if (operator == Operator.EQUALS || operator == Operator.IN) {
            schemaIds = new HashSet<>();
            List<QueryLiteral> literals = jqlOperandResolver.getValues(user, terminalClause.getOperand(), terminalClause);
            // A null list from the resolver counts as no literals. schemaIds then stays an empty
            // set, no scheme passes, and the method returns the global context. A literal that
            // names no option takes the same path: "= Unknown" adds nothing to the set, which ends
            // in the global context.
            for (QueryLiteral literal : literals == null ? List.<QueryLiteral>of() : literals) {
                // EMPTY can match issues under any scheme, so it drops the filter and ends the
                // loop. Ids gathered from earlier literals are thrown away.
                if (literal.isEmpty()) {
                    schemaIds = null;
                    break;
                }
                // One literal can name several options, and each adds its schema id. A name used
                // in two schemas adds both ids, so both schemes pass.
                for (TreeOption option : jqlTreeOptionsUtil.getOptions(customField, user, literal, true)) {
                    schemaIds.add(option.getSchemaId());
                }
            }
        }
        Set<ProjectIssueTypeContext> contexts = new HashSet<>();
        for (FieldConfigScheme scheme : customField.getConfigurationSchemes()) {
            // The schema is looked up only when filtering. A scheme with no schema gives null and
            // is skipped under a filter.
            TreeSchema schema = schemaIds == null ? null : jqlTreeOptionsUtil.getSchema(scheme);
            if (schemaIds == null || (schema != null && schemaIds.contains(schema.getId()))) {
                // Merging into a set keeps one copy of a project and issue type pair that two
                // schemes share.
                contexts.addAll(fieldConfigSchemeClauseContextUtil.getContextForConfigScheme(user, scheme).getContexts());
            }
        }
        return contexts.isEmpty() ? ClauseContextImpl.createGlobalClauseContext() : new ClauseContextImpl(contexts);
    }
}
