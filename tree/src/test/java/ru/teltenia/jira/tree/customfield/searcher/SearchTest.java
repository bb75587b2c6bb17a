/*
 * Checks the tree field's searcher and the tree() function through the host's JQL parser, search
 * service and searcher helpers, always as alice. start builds two schemas over REST: Things is
 * assigned to context 10103 and Places to 10104. It then creates four issues whose values mix
 * option ids and names; ALPHA-1, ALPHA-2 and BETA-1 keep no value. Each JQL check also expects the
 * licence message in validation while the search still returns issues. searchForm and
 * statisticsAndSorting change context parameters and set them back, because the static host is
 * shared by every test.
 */
package ru.teltenia.jira.tree.customfield.searcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.jql.values.ClauseValuesGenerator.Result;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.atlassian.query.QueryImpl;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.clause.TerminalClause;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import jira.standin.HostIssues;
import jira.standin.HostSearch;
import jira.standin.HostSearchers;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.teltenia.jira.tree.admin.rest.RestClient;

/** The tree searcher and tree() as the stand-in host calls them, for a user's searches. */
public class SearchTest {
    private static final String FIELD = "customfield_10102";
    /**
     * Expected in the validation messages of every tree query, even ones that still find issues.
     */
    private static final String LICENCE = "No valid licence for the tree custom field.";
    private static RestClient rest;
    private static HostIssues issues;
    private static HostSearch search;
    private static HostSearchers searchers;
    private static ApplicationUser alice;
    /**
     * Ids of options that tests reference directly; other options are only reached by name or
     * path.
     */
    private static int hw, ssd, editor;

    /** Things (Hardware/Disk/SSD, Software/Editor) in ALPHA, Places (Europe/Paris) elsewhere; ALPHA-3..5 and BETA-2 get values. */
    @BeforeClass
    public static void start() throws Exception {
        rest = new RestClient();
        issues = (HostIssues) rest.host.component(IssueManager.class);
        search = (HostSearch) rest.host.component(SearchService.class);
        searchers = rest.host.component(HostSearchers.class);
        alice = rest.host.users().get("alice");
        int things = rest.schema("Things");
        hw = option(things, 0, "Hardware");
        // Disk's id is used only as SSD's parent, so it is created inline.
        ssd = option(things, option(things, hw, "Disk"), "SSD");
        editor = option(things, option(things, 0, "Software"), "Editor");
        int places = rest.schema("Places");
        int paris = option(places, option(places, 0, "Europe"), "Paris");
        rest.post("context/assign/10103/" + things, "{}");
        rest.post("context/assign/10104/" + places, "{}");
        // Values are given as strings: ids as text and names such as "Editor", so the field
        // resolves both when stored.
        issue("ALPHA", "" + ssd);
        issue("ALPHA", "Editor");
        issue("ALPHA", "" + hw, "" + editor);
        issue("BETA", "" + paris);
    }

    @AfterClass
    public static void stop() throws Exception {
        rest.stop();
    }

    private static int option(int schema, int parent, String name) throws Exception {
        return rest.option(schema, parent, name).get("id").getAsInt();
    }

    private static void issue(String project, String... values) {
        String key = issues.create(alice, project, "10000", "Tree " + String.join(" ", values), null).getKey();
        set(key, values);
    }

    private static void set(String key, String... values) {
        // Any error map that is not empty fails start, so later searches never run on half-set
        // data.
        assertTrue(issues.edit(alice, key, Map.of(FIELD, values)).getErrors().isEmpty());
    }

    private static Query parse(String jql) {
        return search.parseQuery(alice, jql).getQuery();
    }

    private static Set<String> errors(String jql) {
        return searchers.validateQuery(alice, parse(jql)).getErrorMessages();
    }

    private static List<String> keys(Query query) {
        // The unlimited pager returns every match, so result lists are complete.
        return keys(search.search(alice, query, PagerFilter.getUnlimitedFilter()).getIssues());
    }

    private static List<String> keys(List<Issue> found) {
        return found.stream().map(Issue::getKey).collect(Collectors.toList());
    }

    /** The issues the JQL finds; its validation must give the licence error. */
    private static String found(String jql) {
        assertTrue(jql, errors(jql).contains(LICENCE));
        return String.join(",", keys(parse(jql)));
    }

    @Test
    public void indexAndJql() {
        assertEquals("ALPHA-3", found("Category = " + ssd));
        assertEquals("ALPHA-3", found("Category = \"Hardware/Disk/SSD\""));
        // The cf[10102] form names the same field, and the name "editor" matches Editor without
        // regard to case.
        assertEquals("ALPHA-4,ALPHA-5", found("cf[10102] = editor"));
        assertEquals("ALPHA-3,ALPHA-4,ALPHA-5", found("Category in (SSD, " + editor + ")"));
        // tree() also matches descendants: ALPHA-3 holds SSD under Hardware, and ALPHA-5 holds
        // Hardware itself.
        assertEquals("ALPHA-3,ALPHA-5", found("Category in tree(Hardware)"));
        // tree() takes several roots from different schemas, so Europe brings in BETA-2's Paris.
        assertEquals("ALPHA-3,ALPHA-4,ALPHA-5,BETA-2", found("cf[10102] in tree(Hardware, \"Software\", Europe)"));
        assertEquals("ALPHA-1,ALPHA-2,BETA-1", found("Category is EMPTY"));
        assertEquals("ALPHA-3,ALPHA-4,ALPHA-5,BETA-2", found("Category is not empty"));
        // != leaves out issues without a value: ALPHA-1 and ALPHA-2 do not appear.
        assertEquals("ALPHA-3,BETA-2", found("Category != Editor"));
        assertEquals("ALPHA-3", found("Category not in (Editor, Paris)"));
        // ~ matches text in the option path without regard to case, so "disk" finds SSD under
        // Hardware/Disk.
        assertEquals("ALPHA-3", found("Category ~ disk"));
        assertEquals("ALPHA-4,ALPHA-5", found("Category ~ \"software/editor\""));
        assertTrue(errors("Category = Nothing").contains("Option not found: Nothing"));
        // A tree() clause on a field that is not a tree field only triggers the licence message.
        assertEquals(Set.of(LICENCE), errors("summary in tree(Hardware)"));
    }

    @Test
    public void searchForm() throws Exception {
        // -1 is dropped from the chosen values; includeChildren turns the clause into a tree()
        // operand.
        Clause clause = searchers.formClause(alice, FIELD, Map.of(FIELD, new String[]{"-1", "" + hw}, "includeChildren", new String[]{"true"}));
        assertEquals("Category", clause.getName());
        assertEquals("tree", ((TerminalClause) clause).getOperand().getName());
        assertEquals("ALPHA-3,ALPHA-5", String.join(",", keys(new QueryImpl(clause))));
        String form = searchers.formHtml(alice, FIELD, new QueryImpl(clause), true);
        assertTrue(form, form.contains("<option value=\"" + hw + "\" selected>Hardware</option>"));
        assertTrue(form, form.contains("value=\"true\" checked"));
        // The read-only form shows just the option name.
        assertEquals("Hardware", searchers.formHtml(alice, FIELD, new QueryImpl(clause), false).trim());

        // Without includeChildren, ids and names give a plain clause that matches the options
        // themselves.
        clause = searchers.formClause(alice, FIELD, Map.of(FIELD, new String[]{"" + ssd, "Editor"}));
        assertEquals("ALPHA-3,ALPHA-4,ALPHA-5", String.join(",", keys(new QueryImpl(clause))));
        String view = searchers.formHtml(alice, FIELD, new QueryImpl(clause), false);
        assertTrue(view, view.contains("Hardware/Disk/SSD") && view.contains("Software/Editor"));
        // A plain equality clause is shown in the form with the includeChildren box unchecked.
        assertTrue(searchers.formHtml(alice, FIELD, parse("Category = SSD"), true).contains("value=\"true\">"));
        // A != clause cannot be shown by the form, so it answers null.
        assertNull(searchers.formHtml(alice, FIELD, parse("Category != SSD"), true));
        // Choosing only none produces no clause.
        assertNull(searchers.formClause(alice, FIELD, Map.of(FIELD, new String[]{"-1"})));

        rest.post("context/params/10103", "{\"restTree\":true}");
        form = searchers.formHtml(alice, FIELD, parse("Category = SSD"), true);
        // restTree is set back before asserting, so a failed assertion does not leave checkboxes
        // on for other tests.
        rest.post("context/params/10103", "{\"restTree\":false}");
        assertTrue(form, form.contains("value=\"" + ssd + "\" checked> Hardware/Disk/SSD"));
    }

    @Test
    public void statisticsAndSorting() throws Exception {
        Query alpha = parse("project = ALPHA");
        rest.post("context/params/10103", "{\"showPath\":false}");
        Map<Object, Integer> stats = searchers.statistics(alice, FIELD, alpha);
        // Counts per option, with null counting the two issues without a value; with showPath off,
        // the expected key order follows option names (Editor, Hardware, SSD).
        assertEquals("{Software/Editor=2, Hardware=1, Hardware/Disk/SSD=1, null=2}", stats.toString());
        // The issue order also follows names, with valueless issues last.
        assertEquals("ALPHA-4,ALPHA-5,ALPHA-3,ALPHA-1,ALPHA-2", String.join(",", keys(searchers.searchOrderedBy(alice, alpha, FIELD))));
        rest.post("context/params/10103", "{\"showPath\":true}");
        // With showPath on, both orders follow full paths instead.
        assertEquals("{Hardware=1, Hardware/Disk/SSD=1, Software/Editor=2, null=2}", searchers.statistics(alice, FIELD, alpha).toString());
        assertEquals("ALPHA-5,ALPHA-3,ALPHA-4,ALPHA-1,ALPHA-2", String.join(",", keys(searchers.searchOrderedBy(alice, alpha, FIELD))));
        rest.post("context/params/10103", "{\"showPath\":false}");

        // values.get(0) depends on the showPath-off statistics above, where Software/Editor comes
        // first.
        List<Object> values = new ArrayList<>(stats.keySet());
        Query editors = searchers.drillDown(FIELD, alpha, values.get(0));
        // drillDown keeps the ALPHA clause first and appends the Category clause as the second.
        Clause added = editors.getWhereClause().getClauses().get(1);
        assertEquals("Category", added.getName());
        assertEquals("ALPHA-4,ALPHA-5", String.join(",", keys(editors)));
        // Drilling down on null finds the issues without a value.
        assertEquals("ALPHA-1,ALPHA-2", String.join(",", keys(searchers.drillDown(FIELD, alpha, null))));
    }

    @Test
    public void autocomplete() {
        List<Result> found = searchers.suggestions(alice, "Category", "ha"); // by name or path
        // Each suggestion's value is a full path, across all schemas; "ha" finds Hardware/Disk,
        // whose name does not start with it.
        assertEquals("Hardware/Disk,Hardware,Hardware/Disk/SSD", found.stream().map(Result::getValue).collect(Collectors.joining(",")));
        // The label is the option name followed by its id in brackets.
        assertEquals("Hardware[" + hw + "]", found.get(1).getLabel());
        found = searchers.suggestions(alice, "cf[10102]", "E");
        assertEquals("Software/Editor,Europe,Europe/Paris", found.stream().map(Result::getValue).collect(Collectors.joining(",")));
        // An empty prefix gives no suggestions.
        assertTrue(searchers.suggestions(alice, "Category", "").isEmpty());
    }
}
