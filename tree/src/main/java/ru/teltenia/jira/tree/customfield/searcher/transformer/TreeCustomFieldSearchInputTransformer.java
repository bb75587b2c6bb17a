/*
 * Converts between the tree field's search form parameters and JQL clauses, in both directions. On
 * submit, populateFromParams marks each parameter set with an "includeChildren" key when the
 * request has it. getClauseFromParams then turns the selected ids into option paths. With the flag
 * it builds an IN clause over a "tree" function; without it, a plain terminal clause.
 * getParamsFromSearchRequest goes the other way: it accepts a query only if it holds a single
 * clause for this field, with a fitting operator and values that map to known options. It then
 * rebuilds the id set and the flag. doRelevantClausesFitFilterForm reports a fit exactly when that
 * reverse mapping succeeds.
 */
package ru.teltenia.jira.tree.customfield.searcher.transformer;

import com.atlassian.jira.issue.customfields.searchers.transformer.AbstractCustomFieldSearchInputTransformer;
import com.atlassian.jira.issue.customfields.searchers.transformer.CustomFieldInputHelper;
import com.atlassian.jira.issue.customfields.view.CustomFieldParams;
import com.atlassian.jira.issue.customfields.view.CustomFieldParamsImpl;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.ClauseNames;
import com.atlassian.jira.issue.search.SearchContext;
import com.atlassian.jira.issue.search.searchers.transformer.SearchInputTransformer;
import com.atlassian.jira.issue.search.searchers.transformer.SimpleNavigatorCollectorVisitor;
import com.atlassian.jira.issue.transport.ActionParams;
import com.atlassian.jira.issue.transport.FieldValuesHolder;
import com.atlassian.jira.jql.operand.JqlOperandResolver;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.collect.CollectionBuilder;
import com.atlassian.jira.util.dbc.Assertions;
import com.atlassian.query.Query;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.clause.TerminalClauseImpl;
import com.atlassian.query.operand.FunctionOperand;
import com.atlassian.query.operand.MultiValueOperand;
import com.atlassian.query.operator.Operator;
import com.google.common.primitives.Ints;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import ru.teltenia.jira.tree.jql.util.JqlTreeOptionsUtil;
import ru.teltenia.jira.tree.model.TreeOption;

public class TreeCustomFieldSearchInputTransformer extends AbstractCustomFieldSearchInputTransformer implements SearchInputTransformer {
    /**
     * Supplies the JQL clause name and tells the navigator visitor which clauses belong to this
     * field.
     */
    private final ClauseNames clauseNames;
    private final CustomField customField;
    private final JqlTreeOptionsUtil jqlTreeOptionsUtil;
    private final JqlOperandResolver jqlOperandResolver;

    public TreeCustomFieldSearchInputTransformer(final CustomField field, final ClauseNames clauseNames, final String urlParameterName,
                                                 JqlTreeOptionsUtil jqlTreeOptionsUtil, JqlOperandResolver jqlOperandResolver,
                                                 CustomFieldInputHelper customFieldInputHelper) {
        super(field, urlParameterName, customFieldInputHelper);
        // Assertions.notNull throws at construction on a null dependency, so later methods use
        // these fields unchecked.
        this.clauseNames = Assertions.notNull("clauseNames", clauseNames);
        this.jqlTreeOptionsUtil = Assertions.notNull("jqlTreeOptionsUtil", jqlTreeOptionsUtil);
        this.jqlOperandResolver = Assertions.notNull("jqlOperandResolver", jqlOperandResolver);
        this.customField = Assertions.notNull("field", field);
    }

    /**
     * A query fits the form only if it can be turned back into parameters; any null result means
     * the form cannot show it.
     */
    public boolean doRelevantClausesFitFilterForm(final ApplicationUser applicationUser, final Query query, final SearchContext searchContext) {
        return getParamsFromSearchRequest(applicationUser, query, searchContext) != null;
    }

    public void populateFromParams(final ApplicationUser user, final FieldValuesHolder fieldValuesHolder,
                                   final ActionParams actionParams) {
        // The base class fills the holder first; an empty holder means nothing was submitted for
        // this field, so there is nothing to flag.
        super.populateFromParams(user, fieldValuesHolder, actionParams);
        if (fieldValuesHolder.isEmpty()) {
            return;
        }
        // The flag is stored as an empty list because only the key's presence is read later, by
        // containsKey here and in the renderer.
        if (actionParams.containsKey("includeChildren")) {
            for (Map.Entry<String, Object> e : fieldValuesHolder.entrySet()) {
                Object params = e.getValue();
                if (params instanceof CustomFieldParams) {
                    CustomFieldParams _params = (CustomFieldParams) params;
                    _params.put("includeChildren", new ArrayList<>());
                }
            }
        }
    }

    protected Clause getClauseFromParams(final ApplicationUser user, final CustomFieldParams customFieldParams) {
        // The selected ids arrive under the null key, the same key that CustomFieldParamsImpl uses
        // when built from a plain collection.
        final Collection<String> searchValues = customFieldParams.getValuesForNullKey();
        boolean includeChildren = customFieldParams.containsKey("includeChildren");

        // Drops "-1" and "" entries; a submission holding only those ends with no clause.
        searchValues.removeAll(CollectionBuilder.newBuilder("-1", "").asCollection());
        if (!searchValues.isEmpty()) {
            final List<String> termValues = new ArrayList<>(searchValues.size());
            final Iterator<String> iterator = searchValues.iterator();

            while (iterator.hasNext()) {
                final String value = iterator.next();
                String transformedValue = value;
                // A numeric id of an existing option is replaced by that option's path. Any other
                // value, such as "abc" or an unknown id, goes into the clause unchanged.
                if (value != null && !value.isEmpty() && StringUtils.isNumeric(value)) {
                    TreeOption option = jqlTreeOptionsUtil.getOptionById(Ints.tryParse(value));
                    if (option != null) {
                        transformedValue = option.getPath();
                    }
                }
                termValues.add(transformedValue);
            }

            if (termValues.size() > 0){
                // The function name "tree" must match the check in getParamsFromSearchRequest, or
                // saved searches with children will not load back into the form.
                if (includeChildren){
                    String[] values = termValues.toArray(new String[0]);
                    FunctionOperand operand = new FunctionOperand("tree", values);
                    return new TerminalClauseImpl(this.getClauseName(user, clauseNames), Operator.IN, operand);
                } else {
                    // Without the flag, the path strings become the clause's values directly, with
                    // no function wrapper.
                    return new TerminalClauseImpl(this.getClauseName(user, clauseNames), termValues.toArray(new String[0]));
                }
            }

        }

        // Null tells the caller that this field adds no clause to the query.
        return null;
    }

    //Fitness algorithm - to be used by a screen renderer. Has JQL that fits a filter form
    //will have clause that is of fieldClauseProperty, an EQUALS (='s),IS, or IN (x,y,z) operator,
    //and operands that are valid
    public CustomFieldParams getParamsFromSearchRequest (ApplicationUser user, Query query, SearchContext searchContext) {
        // A missing query or where clause never fits, so the method returns null.
        if (query != null && query.getWhereClause() != null) {
            SimpleNavigatorCollectorVisitor visitor = new SimpleNavigatorCollectorVisitor(clauseNames);
            query.getWhereClause().accept(visitor);
            // The visitor gathers the terminal clauses for this field's names. Exactly one, in a
            // structure the visitor accepts, is needed to fit.
            if (visitor.isValid() && visitor.getClauses().size() == 1) {
                TerminalClause clause = visitor.getClauses().get(0);
                if (isValidOperatorForFitness(clause.getOperator())) {
                    List<QueryLiteral> literals;
                    boolean includeChildren = false;

                    // The tree function is not resolved. Its raw arguments become literals, each
                    // tied to a MultiValueOperand of all the arguments, and the include-children
                    // flag is set.
                    if (clause.getOperand() instanceof FunctionOperand && clause.getOperand().getName().equals("tree")) {
                        literals = new ArrayList<>();
                        List<String> args = ((FunctionOperand) clause.getOperand()).getArgs();

                        String[] argsArray = new String[args.size()];
                        argsArray = args.toArray(argsArray);

                        MultiValueOperand operand = new MultiValueOperand(argsArray);
                        for (String arg : args) {
                            literals.add(new QueryLiteral(operand, arg));
                        }
                        includeChildren = true;
                    } else {
                        // Any other operand is resolved through the JQL operand resolver, which
                        // can yield null; null then falls through to the final null return.
                        literals = jqlOperandResolver.getValues(user, clause.getOperand(), clause);
                    }

                    // A list holding an empty literal cannot be shown by the form, so it is
                    // rejected.
                    if (literals != null && !literals.contains(new QueryLiteral())) {
                        Set<String> valuesAsStrings = new HashSet<>();
                        for (QueryLiteral literal : literals) {
                            // A literal that matches no option is skipped. Collecting ids in a set
                            // means several literals pointing at one option yield a single id.
                            List<TreeOption> options = jqlTreeOptionsUtil.getOptions(customField, user, literal, true);
                            if (options.isEmpty()) {
                                continue;
                            }

                            for (TreeOption option : options) {
                                valuesAsStrings.add(option.getStringId());
                            }

                        }
                        //we do not have a "fit-able" query if we cannot find the literal from the query.
                        if (valuesAsStrings.isEmpty()) {
                            return null;
                        }

                        // Builds the parameter set from the option ids, the reverse of what
                        // getClauseFromParams reads from the null key.
                        CustomFieldParams params = new CustomFieldParamsImpl(getCustomField(), valuesAsStrings);
                        if (includeChildren) {
                            params.put("includeChildren", new ArrayList<>());
                        }
                        return params;
                    }

                }
            }
        }

        return null;
    }

    /**
     * Only EQUALS, IS and IN fit, so clauses such as != or NOT IN make the whole query unfit for
     * the form.
     */
    private boolean isValidOperatorForFitness(final Operator operator) {
        return operator == Operator.EQUALS || operator == Operator.IS || operator == Operator.IN;
    }

}
