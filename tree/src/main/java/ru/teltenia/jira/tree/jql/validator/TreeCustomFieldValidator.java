/*
 * Validates one JQL clause on the tree field and returns every problem found as error messages.
 * validate adds its checks in a fixed order and may return after the operator check. Options are
 * found through JqlTreeOptionsUtil with name lookup on, as the context factory does, so a value
 * that passes here is one the context factory can map to a schema.
 */
package ru.teltenia.jira.tree.jql.validator;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.jql.operand.JqlOperandResolver;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.validator.ClauseValidator;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operator.Operator;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;

import java.util.List;

import ru.teltenia.jira.tree.Constants;
import ru.teltenia.jira.tree.jql.util.JqlTreeOptionsUtil;

/**
 * Checks a clause on the tree field: the licence (as TreeJqlFunction does; its error does not stop
 * the other checks), the operator, and that every value names an option of the field.
 */
public class TreeCustomFieldValidator implements ClauseValidator {

    private final CustomField customField;
    private final JqlOperandResolver jqlOperandResolver;
    private final I18nHelper.BeanFactory i18nFactory;
    private final JqlTreeOptionsUtil jqlTreeOptionsUtil;
    private final PluginLicenseManager pluginLicenseManager;

    public TreeCustomFieldValidator(CustomField customField, JqlOperandResolver jqlOperandResolver,
                                    I18nHelper.BeanFactory i18nFactory, JqlTreeOptionsUtil jqlTreeOptionsUtil,
                                    PluginLicenseManager pluginLicenseManager) {
        this.customField = customField;
        this.jqlOperandResolver = jqlOperandResolver;
        this.i18nFactory = i18nFactory;
        this.jqlTreeOptionsUtil = jqlTreeOptionsUtil;
        this.pluginLicenseManager = pluginLicenseManager;
    }

    @Override
    public MessageSet validate(ApplicationUser searcher, TerminalClause terminalClause) {
        MessageSetImpl messages = new MessageSetImpl();
        // Messages are in the searcher's language.
        I18nHelper i18n = i18nFactory.getInstance(searcher);

        // A missing licence and one that is present but invalid give the same message. The method
        // carries on, so the result can hold this error and the others.
        if (!pluginLicenseManager.getLicense().isDefined() || !((PluginLicense) pluginLicenseManager.getLicense().get()).isValid()) {
            messages.addErrorMessage(i18n.getText("tree.vm.license.warning"));
        }

        Operator operator = terminalClause.getOperator();
        // An unsupported operator returns at once, so its values are not checked and the result
        // holds at most the licence and operator errors.
        if (!Constants.SUPPORTED_OPERATORS.contains(operator)) {
            messages.addErrorMessage(i18n.getText("tree.jql.text.operator_not_supported", operator.getDisplayString(), terminalClause.getName()));
            return messages;
        }
        // "~" searches the path text, so its words need not name an option.
        if (operator == Operator.LIKE || operator == Operator.NOT_LIKE) {
            return messages;
        }

        // A null literal list adds no value errors.
        List<QueryLiteral> literals = jqlOperandResolver.getValues(searcher, terminalClause.getOperand(), terminalClause);
        if (literals != null) {
            for (QueryLiteral literal : literals) {
                // EMPTY names no option but is allowed, so it is skipped. Only a literal that
                // finds no option is an error, and each one gets its own message: "in (X, Y)" with
                // both unknown gives two.
                if (!literal.isEmpty() && jqlTreeOptionsUtil.getOptions(customField, searcher, literal, true).isEmpty()) {
                    messages.addErrorMessage(i18n.getText("tree.jql.text.option_not_found") + ": " + literal.asString());
                }
            }
        }
        return messages;
    }
}
