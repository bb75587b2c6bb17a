// Stand-in for Jira's SearchService: JQL read by Jql; clauses decided on the host's issues in memory (or by the searcher's evaluator set for a custom field).
package jira.standin;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.project.ProjectConstant;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.clause.NotClause;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.EmptyOperand;
import com.atlassian.query.operand.MultiValueOperand;
import com.atlassian.query.operand.Operand;
import com.atlassian.query.operand.SingleValueOperand;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class HostSearch implements SearchService {
    /** Decides a clause on one issue, for a custom field whose clauses its searcher decides. */
    interface ClauseEvaluator {
        boolean matches(Issue issue, TerminalClause clause, ApplicationUser searcher);
    }

    /**
     * Only these system clause names are known here, so a clause on another Jira system field,
     * such as priority, resolution or created, is reported as a field that does not exist.
     */
    private static final Set<String> SYSTEM = Set.of("key", "issuekey", "issue", "id", "project", "issuetype", "type",
            "summary", "description", "assignee", "reporter", "status", "labels", "fixversion", "affectedversion", "component");
    private final Map<String, ClauseEvaluator> evaluators = new ConcurrentHashMap<>();
    private final HostIssues issues;
    private final ConstantsManager constants;
    private final HostFields fields;

    HostSearch(HostIssues issues, ConstantsManager constants, HostFields fields) {
        this.issues = issues;
        this.constants = constants;
        this.fields = fields;
    }

    /** The evaluator for clauses on the custom field of the id, under any of its clause names. */
    void setEvaluator(String fieldId, ClauseEvaluator evaluator) {
        evaluators.put(fieldId, evaluator);
    }

    @Override
    public ParseResult parseQuery(ApplicationUser searcher, String jql) {
        MessageSetImpl errors = new MessageSetImpl();
        try {
            Query query = Jql.parse(jql);
            // Unknown field names fail the parse here, while Jira's parseQuery reports only syntax
            // errors and leaves unknown fields to validateQuery.
            checkFields(query.getWhereClause(), errors);
            return new ParseResult(errors.getErrorMessages().isEmpty() ? query : null, errors);
        } catch (IllegalArgumentException e) {
            errors.addErrorMessage(e.getMessage());
            return new ParseResult(null, errors);
        }
    }

    private void checkFields(Clause clause, MessageSetImpl errors) {
        if (clause == null) return;
        if (clause instanceof TerminalClause) {
            if (!SYSTEM.contains(clause.getName().toLowerCase(Locale.ROOT)) && fields.byClauseName(clause.getName()) == null) {
                errors.addErrorMessage("Field '" + clause.getName() + "' does not exist or you do not have permission to view it.");
            }
        }
        for (Clause sub : clause.getClauses()) checkFields(sub, errors);
    }

    @Override
    public SearchResults search(ApplicationUser searcher, Query query, PagerFilter pager) {
        Clause where = query == null ? null : query.getWhereClause();
        // Issues keep the host's order and all count as visible: the query's ORDER BY is never
        // read and no browse permission is checked, whereas Jira sorts by the one and filters by
        // the other.
        return new SearchResults(issues.all().stream().filter(i -> matches(i, where, searcher))
                .skip(pager.getStart()).limit(pager.getMax()).collect(Collectors.toList()));
    }

    private boolean matches(Issue issue, Clause clause, ApplicationUser searcher) {
        if (clause == null) return true;
        if (clause instanceof TerminalClause) return matches(issue, (TerminalClause) clause, searcher);
        if (clause instanceof NotClause) return !matches(issue, ((NotClause) clause).getSubClause(), searcher);
        boolean or = "OR".equals(clause.getName());
        for (Clause sub : clause.getClauses()) {
            if (matches(issue, sub, searcher) == or) return or;
        }
        return !or;
    }

    private boolean matches(Issue issue, TerminalClause clause, ApplicationUser searcher) {
        CustomField custom = fields.byClauseName(clause.getName());
        ClauseEvaluator evaluator = custom == null ? null : evaluators.get(custom.getId());
        if (evaluator != null) return evaluator.matches(issue, clause, searcher);
        List<String> have = lower(values(issue, clause.getName()));
        Operand operand = clause.getOperand();
        boolean empty = operand instanceof EmptyOperand;
        // Function operands give no literals here, so '= fn()' matches no issue and '!= fn()'
        // every issue with a value, while Jira resolves functions to values.
        List<String> wanted = lower(literals(operand));
        boolean equal = have.stream().anyMatch(wanted::contains);
        // LIKE is a plain substring test on lowered texts, not Jira's word-based text search.
        boolean like = have.stream().anyMatch(v -> wanted.stream().anyMatch(v::contains));
        switch (clause.getOperator()) {
            case IS: return have.isEmpty();
            case IS_NOT: return !have.isEmpty();
            case LIKE: return like;
            case NOT_LIKE: return !like;
            case EQUALS: case IN: return empty ? have.isEmpty() : equal;
            // Operators without a case of their own, such as < or >, land here and are decided
            // like != rather than by order.
            default: return empty ? !have.isEmpty() : !have.isEmpty() && !equal;
        }
    }

    /** The literal texts of a value or a list; functions give none here. */
    private static List<String> literals(Operand operand) {
        List<String> out = new ArrayList<>();
        if (operand instanceof SingleValueOperand) out.add(((SingleValueOperand) operand).getStringValue());
        if (operand instanceof MultiValueOperand) {
            for (Operand o : ((MultiValueOperand) operand).getValues()) out.addAll(literals(o));
        }
        return out;
    }

    private static List<String> lower(List<String> values) {
        return values.stream().filter(Objects::nonNull).map(v -> v.toLowerCase(Locale.ROOT)).collect(Collectors.toList());
    }

    /** The texts a clause on the field compares with: ids, keys and names alike. */
    private List<String> values(Issue issue, String field) {
        List<String> out = new ArrayList<>();
        switch (field.toLowerCase(Locale.ROOT)) {
            case "key": case "issuekey": case "issue": out.add(issue.getKey()); out.add(String.valueOf(issue.getId())); break;
            case "id": out.add(String.valueOf(issue.getId())); break;
            case "project":
                out.add(String.valueOf(issue.getProjectId()));
                out.add(issue.getProjectObject().getKey());
                out.add(issue.getProjectObject().getName());
                break;
            case "issuetype": case "type": out.add(issue.getIssueTypeId()); out.addAll(texts(constants.getIssueType(issue.getIssueTypeId()))); break;
            case "summary": out.add(issue.getSummary()); break;
            case "description": out.add(issue.getDescription()); break;
            case "assignee": out.add(issue.getAssigneeId()); break;
            case "reporter": out.add(issue.getReporterId()); break;
            case "status": out.addAll(texts(issue.getStatus())); break;
            case "labels": out.addAll(texts(issue.getLabels())); break;
            case "fixversion": out.addAll(texts(issue.getFixVersions())); break;
            case "affectedversion": out.addAll(texts(issue.getAffectedVersions())); break;
            case "component": out.addAll(texts(issue.getComponents())); break;
            default:
                CustomField custom = fields.byClauseName(field);
                if (custom != null) out.addAll(texts(issue.getCustomFieldValue(custom)));
        }
        return out;
    }

    /** A value as texts: constants by id and name, options by value, users by name, collections element by element. */
    private static List<String> texts(Object value) {
        List<String> out = new ArrayList<>();
        if (value instanceof Collection) {
            for (Object v : (Collection<?>) value) out.addAll(texts(v));
        } else if (value instanceof IssueConstant) {
            out.add(((IssueConstant) value).getId());
            out.add(((IssueConstant) value).getName());
        } else if (value instanceof ProjectConstant) {
            out.add(String.valueOf(((ProjectConstant) value).getId()));
            out.add(((ProjectConstant) value).getName());
        } else if (value instanceof Option) {
            out.add(((Option) value).getValue());
        } else if (value instanceof ApplicationUser) {
            out.add(((ApplicationUser) value).getUsername());
        } else if (value instanceof Label) {
            out.add(((Label) value).getLabel());
        } else if (value != null) {
            out.add(value.toString());
        }
        return out;
    }
}
