// Stand-in for Jira's JqlOperandResolver: values as literals, EMPTY as the empty literal, functions (the plugins' jql-function modules) by name.
package jira.standin;

import com.atlassian.jira.jql.operand.JqlOperandResolver;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.plugin.jql.function.AbstractJqlFunction;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.EmptyOperand;
import com.atlassian.query.operand.FunctionOperand;
import com.atlassian.query.operand.MultiValueOperand;
import com.atlassian.query.operand.Operand;
import com.atlassian.query.operand.SingleValueOperand;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HostOperands implements JqlOperandResolver {
    private final Map<String, AbstractJqlFunction> functions = new ConcurrentHashMap<>();

    void addFunction(String name, AbstractJqlFunction function) {
        functions.put(name.toLowerCase(Locale.ROOT), function);
    }

    @Override
    public List<QueryLiteral> getValues(ApplicationUser searcher, Operand operand, TerminalClause terminalClause) {
        return getValues(new QueryCreationContext(searcher), operand, terminalClause);
    }

    /** The operand's literals; null for an unknown function. */
    @Override
    public List<QueryLiteral> getValues(QueryCreationContext context, Operand operand, TerminalClause terminalClause) {
        List<QueryLiteral> out = new ArrayList<>();
        if (operand instanceof EmptyOperand) {
            // EMPTY gives a literal with no source operand here, while Jira's literal keeps the
            // EmptyOperand.
            out.add(new QueryLiteral());
        } else if (operand instanceof SingleValueOperand) {
            // Only the string value is read here, so an operand built from a Long gives a literal
            // with a null string; Jira's resolver gives a number literal holding the Long instead.
            out.add(new QueryLiteral(operand, ((SingleValueOperand) operand).getStringValue()));
        } else if (operand instanceof MultiValueOperand) {
            for (Operand value : ((MultiValueOperand) operand).getValues()) {
                List<QueryLiteral> values = getValues(context, value, terminalClause);
                if (values != null) out.addAll(values);
            }
        } else if (operand instanceof FunctionOperand) {
            AbstractJqlFunction function = functions.get(operand.getName().toLowerCase(Locale.ROOT));
            return function == null ? null : function.getValues(context, (FunctionOperand) operand, terminalClause);
        }
        return out;
    }

    /** Adds the messages of the clause's operand: a function validates itself; an unknown function is an error. */
    void validate(ApplicationUser searcher, Operand operand, TerminalClause clause, MessageSetImpl messages) {
        if (operand instanceof MultiValueOperand) {
            for (Operand value : ((MultiValueOperand) operand).getValues()) validate(searcher, value, clause, messages);
        } else if (operand instanceof FunctionOperand) {
            AbstractJqlFunction function = functions.get(operand.getName().toLowerCase(Locale.ROOT));
            if (function == null) {
                messages.addErrorMessage("Unable to find JQL function '" + operand.getName() + "'.");
                return;
            }
            HostSearchers.add(messages, function.validate(searcher, (FunctionOperand) operand, clause));
        }
    }
}
