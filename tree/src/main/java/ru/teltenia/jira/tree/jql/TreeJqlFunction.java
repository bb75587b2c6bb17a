/*
 * JQL function that expands its arguments into tree option literals of the form "in_tree_<id>".
 * validate checks the plugin license and resolves every argument to at least one option. getValues
 * finds the custom field named in the clause, gathers the options that match every argument, and
 * emits one prefixed literal per option. If nothing resolves, the raw arguments are passed through
 * unchanged. getIdFromLiteral reads both forms back into an integer ID.
 */
package ru.teltenia.jira.tree.jql;

import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypeImpl;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.plugin.jql.function.AbstractJqlFunction;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.google.common.primitives.Ints;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

import ru.teltenia.jira.tree.jql.util.JqlTreeOptionsUtil;
import ru.teltenia.jira.tree.model.TreeOption;

public class TreeJqlFunction extends AbstractJqlFunction {

    @ComponentImport
    private final CustomFieldManager customFieldManager;
    @ComponentImport
    private final PluginLicenseManager pluginLicenseManager;
    private final JqlTreeOptionsUtil jqlTreeOptionsUtil;
    /**
     * Must match the whole clause name, e.g. "cf[10100]" gives group "10100"; "cf[abc]" or "x
     * cf[1]" fall through to a lookup by name.
     */
    private static final Pattern cfPattern = Pattern.compile("cf\\[(?<fieldId>\\d+)]");

    public static final String JQL_IN_TREE_PREFIX = "in_tree_";

    @Autowired
    public TreeJqlFunction(JqlTreeOptionsUtil jqlTreeOptionsUtil, CustomFieldManager customFieldManager, PluginLicenseManager pluginLicenseManager) {
        this.jqlTreeOptionsUtil = jqlTreeOptionsUtil;
        this.customFieldManager = customFieldManager;
        this.pluginLicenseManager = pluginLicenseManager;
    }

    /**
     * Finds the clause's field by "cf[N]" ID or by display name; null if the name is empty or
     * nothing suitable is found.
     */
    private CustomField getCustomField(@Nonnull TerminalClause terminalClause) {
        String fieldName = terminalClause.getName();
        CustomField field = null;

        if (fieldName != null && !fieldName.isEmpty()) {
            Matcher m = cfPattern.matcher(fieldName);
            if (m.matches()) {
                String customFieldId = m.group("fieldId");
                // This lookup does not check the field type, unlike the lookup by name below.
                field = this.customFieldManager.getCustomFieldObject("customfield_" + customFieldId);
            } else {
                // Several fields may share a name; the first whose type key starts with the tree
                // prefix wins, and if none does the result stays null.
                Collection<CustomField> customFieldObjects = this.customFieldManager.getCustomFieldObjectsByName(fieldName);
                for (CustomField customField: customFieldObjects) {
                    if (customField.getCustomFieldType().getKey().startsWith("ru.teltenia.jira.tree-customfield")) {
                        return customField;
                    }
                }
            }
        }
        return field;
    }

    @Nonnull
    @Override
    public MessageSet validate(ApplicationUser searcher, @Nonnull FunctionOperand operand, @Nonnull TerminalClause terminalClause) {
        MessageSetImpl impl = new MessageSetImpl();

        // An absent license and an invalid one give the same error message.
        if (!this.pluginLicenseManager.getLicense().isDefined() || !((PluginLicense) this.pluginLicenseManager.getLicense().get()).isValid()) {
            impl.addErrorMessage(this.getI18n().getText("tree.vm.license.warning"));
        }

        // Only a warning here; getMinimumNumberOfExpectedArguments already asks for one argument.
        if (operand.getArgs().isEmpty()) {
            impl.addWarningMessage(this.getI18n().getText("tree.jql.text.please_set_value"));
        }

        // Validation resolves each argument without the clause's field, through the
        // single-argument getOptions, and reports each unmatched argument separately.
        for (String opt: operand.getArgs()) {
            List<TreeOption> options = this.jqlTreeOptionsUtil.getOptions(opt);
            if (options.isEmpty()) {
                impl.addErrorMessage(this.getI18n().getText("tree.jql.text.option_not_found") + ": " + opt);
            }
        }
        return impl;
    }

    @Nonnull
    @Override
    public List<QueryLiteral> getValues(@Nonnull QueryCreationContext queryCreationContext, @Nonnull FunctionOperand operand, @Nonnull TerminalClause terminalClause) {
        List<QueryLiteral> out = new ArrayList<>();

        CustomField field = this.getCustomField(terminalClause);
        if (field != null) {
            // Kept in a HashSet, so the order of output literals follows set iteration, not
            // argument order.
            Set<TreeOption> rootOptions = new HashSet<>();
            for (String opt: operand.getArgs()) {
                rootOptions.addAll(this.jqlTreeOptionsUtil.getOptions(field, queryCreationContext.getApplicationUser(), new QueryLiteral(operand, opt), true));
            }

            for (TreeOption option: rootOptions) {
                // Option ID 42 becomes "in_tree_42", the form getIdFromLiteral strips back to 42.
                out.add(new QueryLiteral(operand, "in_tree_" + option.getStringId()));
            }
        }

        // Runs when the field could not be resolved or no argument matched; each argument then
        // passes through as typed, e.g. "42" stays "42".
        if (out.isEmpty()) {
            for (String opt: operand.getArgs()) {
                out.add(new QueryLiteral(operand, opt));
            }
        }

        return out;
    }

    @Override
    public int getMinimumNumberOfExpectedArguments() {
        return 1;
    }

    @NotNull
    @Override
    public JiraDataType getDataType() {
        // Declares the function's values as TreeOption, so Jira offers it only for clauses that
        // accept this type.
        return new JiraDataTypeImpl(TreeOption.class);
    }

    /**
     * Both "in_tree_42" and "42" give 42; empty, signed or other non-numeric text, and a number
     * beyond the int range, give null.
     */
    public static Integer getIdFromLiteral(String literal) {
        String id = literal;
        // The prefix is removed only once and only at the start, e.g. "in_tree_in_tree_5" leaves
        // "in_tree_5", which is not numeric and gives null.
        if (id.startsWith(JQL_IN_TREE_PREFIX)) {
            id = id.replaceFirst(JQL_IN_TREE_PREFIX, "");
        }

        if (!id.isEmpty() && StringUtils.isNumeric(id)) {
            return Ints.tryParse(id);
        }

        return null;
    }
}
