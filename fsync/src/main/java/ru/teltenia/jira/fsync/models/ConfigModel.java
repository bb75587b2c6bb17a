/*
 * Wraps a stored sync configuration and, through getIssues, works out which issues relate to a
 * given issue. The selector type picks one of three ways to collect candidates: a JQL search built
 * from the stored text and the issue, a walk over the issue's parent, subtasks and links, or a
 * BeanShell script run with the issue bound to it. The candidates then pass two filter stages in
 * order: the attached filter models, then the optional filter JQL, which searches only among the
 * candidate keys. The other getters expose the stored settings, reading nullable flags as false
 * and turning stored ids into Jira objects.
 */
package ru.teltenia.jira.fsync.models;

import bsh.EvalError;
import bsh.Interpreter;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.teltenia.jira.fsync.entities.ConfigEntity;
import ru.teltenia.jira.fsync.entities.ConfigToIssueType;
import ru.teltenia.jira.fsync.entities.ConfigToProject;
import ru.teltenia.jira.fsync.entities.FieldPairEntity;
import ru.teltenia.jira.fsync.entities.FilterEntity;
import ru.teltenia.jira.fsync.entities.SelectorLink;
import ru.teltenia.jira.fsync.utils.GratyJqlUtil;
import ru.teltenia.jira.fsync.utils.ReceiveIssuesException;

public class ConfigModel {
    private final ConfigEntity entity;
    private final IssueLinkManager issueLinkManager;
    private final ProjectManager projectManager;
    private final ConstantsManager constantsManager;
    private final SearchService searchService;
    private final GratyJqlUtil jqlUtil;


    /**
     * Jira services are fetched from ComponentAccessor in the constructor, so every new model,
     * including those built by FilterModel and ErrorModel, does its own lookups.
     */
    public ConfigModel(ConfigEntity configEntity) {
        entity = configEntity;
        issueLinkManager = ComponentAccessor.getIssueLinkManager();
        projectManager = ComponentAccessor.getProjectManager();
        constantsManager = ComponentAccessor.getConstantsManager();
        jqlUtil = new GratyJqlUtil();
        searchService = ComponentAccessor.getComponentOfType(SearchService.class);
    }

    public int getId() {
        return entity.getID();
    }

    public String getName() {
        return entity.getName();
    }

    public String getDescription() {
        return entity.getDescription();
    }

    /**
     * Returns an empty set when the entity has no project links; the set keeps each id once.
     */
    public Set<Long> getProjectIds() {
        Set<Long> out = new HashSet<>();
        if (entity.getProjects() != null) {
            for (ConfigToProject p : entity.getProjects()) {
                out.add(p.getProjectId());
            }
        }
        return out;
    }

    /**
     * Ids whose lookup gives null are skipped, so the list can be shorter than getProjectIds, and
     * its order follows the hash set, so it is not fixed.
     */
    public List<Project> getProjects() {
        Set<Long> projectIds = getProjectIds();
        List<Project> out = new ArrayList<>();
        for (Long pId : projectIds) {
            Project p = projectManager.getProjectObj(pId);
            if (p != null) {
                out.add(p);
            }
        }
        return out;
    }

    public Set<String> getIssueTypeIds() {
        Set<String> out = new HashSet<>();
        if (entity.getIssueTypes() != null) {
            for (ConfigToIssueType p : entity.getIssueTypes()) {
                out.add(p.getIssueTypeId());
            }
        }
        return out;
    }

    /**
     * Ids for which the constants lookup gives null are left out, as in getProjects.
     */
    public List<IssueType> getIssueTypes() {
        Set<String> issueTypeIds = getIssueTypeIds();
        List<IssueType> out = new ArrayList<>();
        for (String it : issueTypeIds) {
            IssueType i = constantsManager.getIssueType(it);
            if (i != null) {
                out.add(i);
            }
        }
        return out;
    }

    public boolean isNotificationEnable() {
        return entity.getNotificationEnable();
    }

    public String getSelectorType() {
        return entity.getSelectorType();
    }

    public String getJql() {
        return entity.getJql();
    }

    public String getBsh() {
        return entity.getBsh();
    }

    /**
     * Copies each stored selector link into a SelectorLinkModel, passing the stored direction flag
     * as the model's outward value.
     */
    public List<SelectorLinkModel> getSelectorLinks() {
        List<SelectorLinkModel> out = new ArrayList<>();
        for (SelectorLink selectorLink : entity.getSelectorLinks()) {
            out.add(new SelectorLinkModel(
                    selectorLink.getLinkTypeId(),
                    selectorLink.getDirection(),
                    selectorLink.isSubTask()
            ));
        }
        return out;
    }

    public String getFilterJql() {
        return entity.getFilterJql();
    }

    /**
     * Both stored JQL texts are passed through jqlUtil together with the current issue, and the
     * returned text is what gets parsed and searched.
     */
    private String getJiraFilterJql(Issue issue) {
        return jqlUtil.getJiraJql(issue, getFilterJql());
    }

    private String getJiraJql(Issue issue) {
        return jqlUtil.getJiraJql(issue, getJql());
    }

    /**
     * First filter stage of getIssues; with no filter models the input set is returned unchanged.
     */
    private Set<Issue> filterIssues(Set<Issue> issues) {
        List<FilterModel> filters = getFilterModels();
        if (filters.size() > 0) {
            if (getJoinFilter()) {
                // joined filters: an issue must pass every filter
                Set<Issue> filteredIssues = new HashSet<>(issues);
                // Each filter sees only the previous filter's output, so the result is the
                // intersection, e.g. {A,B,C} through filters keeping {A,B} and then {B,C} ends as
                // {B}.
                for (FilterModel filter : getFilterModels()) {
                    filteredIssues = filter.filterIssues(filteredIssues);
                }
                return filteredIssues;
            } else {
                // separate filters: an issue passing any filter is kept
                Set<Issue> filteredIssues = new HashSet<>();
                // Issues already kept are removed from the pool so later filters only test the
                // rest; the result is the union, e.g. filters keeping {A} and then {A,B} from
                // {A,B,C} give {A,B}.
                Set<Issue> unFilteredIssues = new HashSet<>(issues);
                for (FilterModel filter : getFilterModels()) {
                    Set<Issue> f = filter.filterIssues(unFilteredIssues);
                    filteredIssues.addAll(f);
                    unFilteredIssues.removeAll(f);
                }
                return filteredIssues;
            }
        }
        return issues;
    }

    /**
     * Second filter stage: the filter JQL is ANDed with an issue-key clause that lists the
     * candidates, so the search can only return candidates that also match it. Without filter JQL
     * the candidates pass unchanged; an invalid query or a SearchException gives an empty set, and
     * the exception is only printed.
     */
    private Set<Issue> filterIssues(Issue issue, Set<Issue> relatedIssues, ApplicationUser user) {
        Set<Issue> out = new HashSet<>();
        if (getFilterJql() != null && !getFilterJql().isEmpty()) {
            SearchService.ParseResult parseResult = searchService.parseQuery(user, getJiraFilterJql(issue));
            if (parseResult.isValid()) {
                // Keys are collected in a set so each candidate appears once in the issue clause.
                Set<String> issueKeys = new HashSet<>();
                for(Issue i: relatedIssues) {
                    issueKeys.add(i.getKey());
                }

                Query q = JqlQueryBuilder.newBuilder(parseResult.getQuery()).where().and().issue(issueKeys.toArray(new String[issueKeys.size()])).buildQuery();
                try {
                    // The unlimited pager returns every match rather than one page of results.
                    SearchResults results = searchService.search(user, q, PagerFilter.getUnlimitedFilter());
                    out.addAll(results.getIssues());
                } catch (SearchException e) {
                    e.printStackTrace();
                }
            }
            return out;
        } else {
            return relatedIssues;
        }
    }

    /**
     * Searches run as user, so that user's permissions shape the result. A null selector type
     * returns an empty set at once and skips both filter stages, and an unrecognised type falls
     * through with an empty set. Only a script error is raised as ReceiveIssuesException; JQL
     * problems are printed and swallowed.
     */
    public Set<Issue> getIssues(Issue issue, ApplicationUser user) throws ReceiveIssuesException {
        Set<Issue> out = new HashSet<>();
        if (entity.getSelectorType() == null) {
            return out;
        }
        switch (entity.getSelectorType()) {
            case "jql":
                // An invalid query skips the search and leaves the result empty; a SearchException
                // is printed and also leaves it empty.
                SearchService.ParseResult parseResult = searchService.parseQuery(user, getJiraJql(issue));

                if (parseResult.isValid()) {
                    try {
                        SearchResults results = searchService.search(user, parseResult.getQuery(), PagerFilter.getUnlimitedFilter());
                        out.addAll(results.getIssues());
                    } catch (SearchException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case "links":
                Set<Long> inwardLinkTypes = new HashSet<>();
                Set<Long> outwardLinkTypes = new HashSet<>();
                Set<String> subTaskTypes = new HashSet<>();
                Set<String> parentTypes = new HashSet<>();

                // Sorts each selector link by two flags: the subtask flag picks parent or subtask
                // handling over issue links, and the direction flag picks parent or inward (true)
                // over subtask or outward (false). Subtask entries are kept as text ids so they
                // can be compared with issue type ids.
                for (SelectorLink selectorLink : entity.getSelectorLinks()) {
                    if (selectorLink.isSubTask()) {
                        if (selectorLink.getDirection()) {
                            parentTypes.add(selectorLink.getLinkTypeId().toString());
                        } else {
                            subTaskTypes.add(selectorLink.getLinkTypeId().toString());
                        }
                    } else {
                        if (selectorLink.getDirection()) {
                            inwardLinkTypes.add(selectorLink.getLinkTypeId());
                        } else {
                            outwardLinkTypes.add(selectorLink.getLinkTypeId());
                        }
                    }
                }

                // The parent is added when the current issue's type id is among the parent
                // entries, e.g. an entry with id 10003 matches an issue whose type id is "10003".
                if (parentTypes.contains(issue.getIssueTypeId())) {
                    out.add(issue.getParentObject());
                }

                if (!subTaskTypes.isEmpty()) {
                    // Only a non-subtask issue has its subtasks scanned, and each subtask is kept
                    // when its type id is among the subtask entries.
                    if (!issue.isSubTask()) {
                        for (Issue st : issue.getSubTaskObjects()) {
                            if (subTaskTypes.contains(st.getIssueTypeId())) {
                                out.add(st);
                            }
                        }
                    }
                }

                // Inward links point at this issue, so the related issue is the link's source;
                // outward links start here and yield their destination.
                for (IssueLink issueLink : issueLinkManager.getInwardLinks(issue.getId())) {
                    if (inwardLinkTypes.contains(issueLink.getLinkTypeId())) {
                        out.add(issueLink.getSourceObject());
                    }
                }

                for (IssueLink issueLink : issueLinkManager.getOutwardLinks(issue.getId())) {
                    if (outwardLinkTypes.contains(issueLink.getLinkTypeId())) {
                        out.add(issueLink.getDestinationObject());
                    }
                }
                break;
            case "bsh":
                // A new interpreter per call keeps one script's variables out of the next, and the
                // script sees the current issue as the variable issue.
                Interpreter interpreter = new Interpreter();
                try {
                    interpreter.set("issue", issue);
                    Object val = interpreter.eval(getBsh());
                    // A collection result keeps only its Issue elements; any other result, null
                    // included, adds nothing.
                    if (val instanceof Collection) {
                        Collection values = (Collection) val;
                        for (Object collectionVal : values) {
                            if (collectionVal instanceof Issue) {
                                out.add((Issue) collectionVal);
                            }
                        }
                    }
                    if (val instanceof Issue) {
                        out.add((Issue) val);
                    }
                } catch (EvalError evalError) {
                    evalError.printStackTrace();
                    // The script error is printed, then rethrown with its message so the caller
                    // learns that selection failed.
                    throw new ReceiveIssuesException(evalError.getMessage());
                }
                break;

        }
        // Filter models run before the filter JQL, so the JQL search only lists keys that survived
        // them.
        out = filterIssues(out);
        return filterIssues(issue, out, user);
    }

    public List<FieldPairModel> getFieldPairs() {
        List<FieldPairModel> out = new ArrayList<>();
        for (FieldPairEntity fieldPairEntity : entity.getFieldPairs()) {
            out.add(new FieldPairModel(fieldPairEntity));
        }
        return out;
    }

    public String getSyncUser() {
        return entity.getSyncUser();
    }

    public ConfigEntity getConfigEntity() {
        return entity;
    }

    public boolean isEnabled() {
        return entity.getEnabled();
    }

    private List<FilterModel> getFilterModels() {
        List<FilterModel> out = new ArrayList<>();
        for (FilterEntity filterEntity : entity.getFilterEntities()) {
            out.add(new FilterModel(filterEntity));
        }
        return out;
    }

    /**
     * Reads the ids straight from the filter entities without building FilterModel objects.
     */
    public List<Integer> getFilterModelIds() {
        List<Integer> out = new ArrayList<>();
        for (FilterEntity filterEntity : entity.getFilterEntities()) {
            out.add(filterEntity.getID());
        }
        return out;
    }

    public boolean isCommentEvent() {
        // The stored flag is a nullable Boolean, and null reads as false here and in the flag
        // getters below.
        return entity.isCommentEvent() != null && entity.isCommentEvent();
    }

    public boolean isInternalComment() {
        return entity.isInternalComment() != null && entity.isInternalComment();
    }

    public boolean isSimpleCommentSync() {
        return entity.isSimpleComment() != null && entity.isSimpleComment();
    }

    public boolean isLinkEvent() {
        return entity.isLinkEvent() != null && entity.isLinkEvent();
    }

    public boolean isCheckEventList() {
        return entity.isCheckEventList() != null && entity.isCheckEventList();
    }

    public boolean isIgnoreEventList() {
        return entity.isIgnoreEventList() != null && entity.isIgnoreEventList();
    }

    public Set<Long> getEventList() {
        Set<Long> out = new HashSet<>();
        if (entity.getEventList() != null && !entity.getEventList().isEmpty()) {
            // The stored text must be bare comma-separated numbers such as "1,2,13"; each piece
            // goes to Long.parseLong as it is, so any other text throws NumberFormatException.
            String[] elements = entity.getEventList().split(",");
            for (String e : elements) {
                out.add(Long.parseLong(e));
            }
        }
        return out;
    }

    public boolean getJoinFilter() {
        return entity.getJoinFilters();
    }
}
