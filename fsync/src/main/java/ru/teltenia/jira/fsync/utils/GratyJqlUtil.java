/*
 * Turns a JQL template holding @issue.<field> placeholders into plain JQL for one issue, and
 * checks such templates. getJiraJql finds each placeholder with issueParam and swaps in
 * resolveParam's text, which is quoted and escaped through quote and escape. validate replaces
 * every placeholder with TEST, has SearchService parse the result, then checks each placeholder
 * name with validParam. The user, i18n helper and services come from ComponentAccessor once, when
 * the object is built.
 */
package ru.teltenia.jira.fsync.utils;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.project.ProjectConstant;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class GratyJqlUtil {

    private final CustomFieldManager customFieldManager;
    private final SearchService searchService;
    private final I18nHelper i18n;
    private final ApplicationUser user;
    private final String issueParamRegexp = "@issue\\.(?<field>[\\w_]++)";
    private final Pattern issueParam = Pattern.compile(issueParamRegexp);
    /**
     * Holds the same fourteen names that resolveParam handles; validParam accepts only these and
     * existing custom field ids.
     */
    public final static List<String> allowedIssueParams = new ArrayList<String>() {
        {
            add("key");
            add("id");
            add("summary");
            add("description");
            add("pkey");
            add("type");
            add("reporter");
            add("assignee");
            add("components");
            add("affectsVersions");
            add("fixVersions");
            add("labels");
            add("status");
            add("resolution");
        }
    };

    public GratyJqlUtil() {
        customFieldManager = ComponentAccessor.getCustomFieldManager();
        // The logged-in user is read at construction, so later parsing and error texts use the
        // user current at that time.
        user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        searchService = ComponentAccessor.getComponentOfType(SearchService.class);
        i18n = ComponentAccessor.getI18nHelperFactory().getInstance(user);
    }

    /**
     * Returns at most one error, with the bad name wrapped in an HTML b element; a customfield_
     * name passes only if that custom field exists.
     */
    private List<String> validParam(final String param) {
        List<String> errors = new ArrayList<>();
        if (param.startsWith("customfield_")) {
            CustomField customField = customFieldManager.getCustomFieldObject(param);
            if (customField == null) {
                errors.add(i18n.getText("fsync.vm.text.bad_issue_customfield") + ": <b>" + param + "</b>");
            }
        } else if (!allowedIssueParams.contains(param)) {
            errors.add(i18n.getText("fsync.vm.text.bad_issue_parameter") + ": <b>" + param + "</b>");
        }
        return errors;
    }

    /**
     * Renders a list for JQL IN: components UI and API become ("UI", "API"); an empty collection
     * gives ().
     */
    private String resolveProjectConstants(Collection<? extends ProjectConstant> constants) {
        List<String> names = new ArrayList<>();
        for (ProjectConstant constant : constants) {
            names.add(quote(constant.getName()));
        }
        return "(" + StringUtils.join(names, ", ") + ")";
    }

    /**
     * A missing status or resolution becomes the bare JQL keyword NULL; otherwise the constant's
     * name is quoted.
     */
    private String resolveIssueConstant(IssueConstant constant) {
        if (constant == null) {
            return "NULL";
        }
        return quote(constant.getName());
    }

    private String resolveLabels(Set<Label> labels) {
        List<String> names = new ArrayList<>();
        for (Label label : labels) {
            names.add(quote(label.getLabel()));
        }
        return "(" + StringUtils.join(names, ", ") + ")";
    }

    private String resolveUser(final ApplicationUser applicationUser) {
        if (applicationUser == null) {
            return "NULL";
        }
        // The username is quoted, since names may hold dots, at-signs or spaces.
        return quote(applicationUser.getUsername());
    }

    /**
     * Escapes backslashes and double quotes, so a value stays one JQL string in a template that
     * quotes it.
     */
    private static String escape(final String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static String quote(final String value) {
        return "\"" + escape(value) + "\"";
    }

    @SuppressWarnings("unchecked")
    private String resolveParam(final Issue issue, final String param) {
        switch (param) {
            case "key":
                return issue.getKey();
            case "id":
                return String.valueOf(issue.getId());
            case "summary":
                return escape(issue.getSummary());
            case "description":
                // A missing description is NULL, as other missing values.
                return issue.getDescription() == null ? "NULL" : escape(issue.getDescription());
            case "pkey":
                return issue.getProjectObject().getKey();
            case "assignee":
                return resolveUser(issue.getAssignee());
            case "reporter":
                return resolveUser(issue.getReporter());
            case "type":
                return issue.getIssueTypeId();
            case "components":
                return resolveProjectConstants(issue.getComponents());
            case "affectsVersions":
                return resolveProjectConstants(issue.getAffectedVersions());
            case "fixVersions":
                return resolveProjectConstants(issue.getFixVersions());
            case "labels":
                return resolveLabels(issue.getLabels());
            case "resolution":
                return resolveIssueConstant(issue.getResolution());
            case "status":
                return resolveIssueConstant(issue.getStatus());
            default:
                if (param.startsWith("customfield_")) {
                    final CustomField customField = customFieldManager.getCustomFieldObject(param);
                    final Object value = issue.getCustomFieldValue(customField);
                    // A collection value becomes a quoted list built from each element's
                    // String.valueOf, a single value one quoted string, and no value NULL.
                    if (value instanceof Collection) {
                        List<String> values = new ArrayList<>();
                        for (final Object option : (Collection) value) {
                            values.add(quote(String.valueOf(option)));
                        }
                        return "(" + StringUtils.join(values, ", ") + ")";
                    } else if (value == null) {
                        return "NULL";
                    }
                    return quote(String.valueOf(value));
                }
        }
        return null;
    }

    public String getJiraJql(final Issue issue, final String gratyJql) {
        // For issue ABC-1 assigned to jdoe, project = @issue.pkey AND assignee = @issue.assignee
        // becomes project = ABC AND assignee = "jdoe".
        final Matcher m = issueParam.matcher(gratyJql);

        // Each match is replaced where it stands, so @issue.customfield_1 leaves
        // @issue.customfield_10 whole.
        StringBuffer jiraJql = new StringBuffer();
        while (m.find()) {
            // literal substitution: resolved values may contain '$' or '\'
            m.appendReplacement(jiraJql, Matcher.quoteReplacement(resolveParam(issue, m.group("field"))));
        }
        m.appendTail(jiraJql);

        return jiraJql.toString();
    }

    public List<String> validate(final String jql) {
        // Placeholders become TEST so the parser sees plain JQL; for example key = @issue.key is
        // parsed as key = TEST.
        final String jiraTestJql = jql.replaceAll(issueParamRegexp, "TEST");
        final List<String> errors = new ArrayList<>();
        final SearchService.ParseResult parseResult = searchService.parseQuery(user, jiraTestJql);
        if (!parseResult.isValid()) {
            errors.addAll(parseResult.getErrors().getErrorMessages());
        }

        // Names are checked per occurrence, so a bad name used twice is reported twice, after any
        // parse errors.
        final Matcher m = issueParam.matcher(jql);
        while (m.find()) {
            errors.addAll(validParam(m.group("field")));
        }

        return errors;
    }
}
