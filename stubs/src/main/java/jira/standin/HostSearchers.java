// The plugins' custom field searchers at work: JQL validation, clauses run on the index, search form, statistics, sorting, autocomplete.
package jira.standin;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.SortableCustomFieldSearcher;
import com.atlassian.jira.issue.customfields.searchers.SimpleCustomFieldContextValueGeneratingClauseHandler;
import com.atlassian.jira.issue.customfields.searchers.transformer.CustomFieldInputHelper;
import com.atlassian.jira.issue.customfields.statistics.CustomFieldStattable;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.LuceneFieldSorter;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.searchers.transformer.SearchInputTransformer;
import com.atlassian.jira.issue.statistics.StatisticsMapper;
import com.atlassian.jira.issue.transport.ActionParamsImpl;
import com.atlassian.jira.issue.transport.FieldValuesHolder;
import com.atlassian.jira.issue.transport.FieldValuesHolderImpl;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.jql.values.ClauseValuesGenerator;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.jira.web.FieldVisibilityManager;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.clause.TerminalClause;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings({"rawtypes", "unchecked"})
public class HostSearchers implements CustomFieldInputHelper, FieldVisibilityManager {
    private final Map<String, CustomFieldSearcher> searchers = new ConcurrentHashMap<>();
    private final HostFields fields;
    private final HostIndexing indexing;
    private final HostOperands operands;
    private final HostSearch search;

    HostSearchers(HostFields fields, HostIndexing indexing, HostOperands operands, HostSearch search) {
        this.fields = fields;
        this.indexing = indexing;
        this.operands = operands;
        this.search = search;
    }

    /** Starts the field's searcher (init), indexes every issue with its indexers and runs clauses on the field through it. */
    void add(CustomField field, CustomFieldSearcher searcher) {
        searcher.init(field);
        searchers.put(field.getId(), searcher);
        indexing.addIndexers(searcher.getSearchInformation().getRelatedIndexers());
        search.setEvaluator(field.getId(), (issue, clause, user) -> indexing.search(searcher.getCustomFieldSearcherClauseHandler()
                .getClauseQueryFactory().getQuery(new QueryCreationContext(user), clause).getLuceneQuery()).contains(issue.getId()));
    }

    private CustomFieldSearcher byClauseName(String clauseName) {
        CustomField field = fields.byClauseName(clauseName);
        return field == null ? null : searchers.get(field.getId());
    }

    /** The query's messages: each clause's operand (functions validate themselves), then the clause validator of a field's searcher. */
    public MessageSet validateQuery(ApplicationUser user, Query query) {
        MessageSetImpl messages = new MessageSetImpl();
        if (query != null) validate(user, query.getWhereClause(), messages);
        return messages;
    }

    private void validate(ApplicationUser user, Clause clause, MessageSetImpl messages) {
        if (clause == null) return;
        if (clause instanceof TerminalClause) {
            TerminalClause terminal = (TerminalClause) clause;
            operands.validate(user, terminal.getOperand(), terminal, messages);
            CustomFieldSearcher searcher = byClauseName(clause.getName());
            if (searcher != null) add(messages, searcher.getCustomFieldSearcherClauseHandler().getClauseValidator().validate(user, terminal));
        }
        for (Clause sub : clause.getClauses()) validate(user, sub, messages);
    }

    static void add(MessageSetImpl to, MessageSet from) {
        from.getErrorMessages().forEach(to::addErrorMessage);
        from.getWarningMessages().forEach(to::addWarningMessage);
    }

    /** The search form's clause on the field from the request parameters (values under the field id, flags), or null. */
    public Clause formClause(ApplicationUser user, String fieldId, Map<String, String[]> params) {
        FieldValuesHolder holder = new FieldValuesHolderImpl();
        SearchInputTransformer transformer = searchers.get(fieldId).getSearchInputTransformer();
        transformer.populateFromParams(user, holder, new ActionParamsImpl(params));
        return transformer.getSearchClause(user, holder);
    }

    /** The field's search form (edit) or search summary (view) for the query; null when the query does not fit the form. */
    public String formHtml(ApplicationUser user, String fieldId, Query query, boolean edit) {
        CustomFieldSearcher searcher = searchers.get(fieldId);
        FieldValuesHolder holder = new FieldValuesHolderImpl();
        if (query != null && query.getWhereClause() != null) {
            if (!searcher.getSearchInputTransformer().doRelevantClausesFitFilterForm(user, query, null)) return null;
            searcher.getSearchInputTransformer().populateFromQuery(user, holder, query, null);
        }
        return edit ? searcher.getSearchRenderer().getEditHtml(null, holder, new HashMap<>(), null, new HashMap<>())
                : searcher.getSearchRenderer().getViewHtml(null, holder, new HashMap<>(), null, new HashMap<>());
    }

    /** Issue counts of the query by the field's indexed values (key null: issues without one), in the mapper's order. */
    public Map<Object, Integer> statistics(ApplicationUser user, String fieldId, Query query) {
        CustomField field = fields.getCustomFieldObject(fieldId);
        StatisticsMapper mapper = ((CustomFieldStattable) searchers.get(fieldId)).getStatisticsMapper(field);
        Map<Object, Integer> counts = new HashMap<>();
        for (Issue issue : search.search(user, query, PagerFilter.getUnlimitedFilter()).getIssues()) {
            List<Object> values = values(mapper, issue);
            if (values.isEmpty() && !mapper.isFieldAlwaysPartOfAnIssue()) values.add(null);
            for (Object v : values) counts.merge(v, 1, Integer::sum);
        }
        List<Object> keys = new ArrayList<>(counts.keySet());
        keys.sort(Comparator.nullsLast(mapper.getComparator()));
        Map<Object, Integer> out = new LinkedHashMap<>();
        for (Object k : keys) out.put(k, counts.get(k));
        return out;
    }

    /** The query narrowed to one value of the field (a statistics drill-down). */
    public Query drillDown(String fieldId, Query query, Object value) {
        StatisticsMapper mapper = ((CustomFieldStattable) searchers.get(fieldId)).getStatisticsMapper(fields.getCustomFieldObject(fieldId));
        return mapper.getSearchUrlSuffix(value, new SearchRequest(query)).getQuery();
    }

    /** The query's issues ordered by the field's sorter: each issue by its first value in that order, issues without one last. */
    public List<Issue> searchOrderedBy(ApplicationUser user, Query query, String fieldId) {
        LuceneFieldSorter sorter = ((SortableCustomFieldSearcher) searchers.get(fieldId)).getSorter(fields.getCustomFieldObject(fieldId));
        Comparator order = Comparator.nullsLast(sorter.getComparator());
        Map<Issue, Object> first = new HashMap<>();
        List<Issue> issues = new ArrayList<>(search.search(user, query, PagerFilter.getUnlimitedFilter()).getIssues());
        for (Issue issue : issues) first.put(issue, values(sorter, issue).stream().min(order).orElse(null));
        issues.sort((a, b) -> order.compare(first.get(a), first.get(b)));
        return issues;
    }

    private List<Object> values(LuceneFieldSorter sorter, Issue issue) {
        List<Object> out = new ArrayList<>();
        for (String v : indexing.values(issue.getId(), sorter.getDocumentConstant())) {
            Object value = sorter.getValueFromLuceneField(v);
            if (value != null && (!(sorter instanceof StatisticsMapper) || ((StatisticsMapper) sorter).isValidValue(value))) out.add(value);
        }
        return out;
    }

    /** Autocomplete for a value of the clause: what the clause handler's values generator gives for the prefix (at most 15). */
    public List<ClauseValuesGenerator.Result> suggestions(ApplicationUser user, String clauseName, String prefix) {
        CustomFieldSearcher searcher = byClauseName(clauseName);
        Object handler = searcher == null ? null : searcher.getCustomFieldSearcherClauseHandler();
        if (!(handler instanceof SimpleCustomFieldContextValueGeneratingClauseHandler)) return new ArrayList<>();
        return ((SimpleCustomFieldContextValueGeneratingClauseHandler) handler).getClauseValuesGenerator()
                .getPossibleValues(user, clauseName, prefix, 15).getResults();
    }

    /** The host keeps no field layouts: no field is hidden. */
    @Override
    public boolean isFieldHidden(String fieldId, Issue issue) {
        return false;
    }

    /** The field's name when no other field takes it, otherwise its primary name (cf[N]). */
    @Override
    public String getUniqueClauseName(ApplicationUser user, String primaryName, String fieldName) {
        boolean unique = fields.getCustomFieldObjectsByName(fieldName).size() == 1 && fields.getField(fieldName.toLowerCase(Locale.ROOT)) == null;
        return unique ? fieldName : primaryName;
    }
}
