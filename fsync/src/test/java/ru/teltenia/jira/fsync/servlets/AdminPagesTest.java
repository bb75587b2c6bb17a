/*
 * Drives the fsync admin pages and REST resource through HTTP requests to an FsyncHost started
 * once for the class and stopped after it, so every test shares one host and its stored data.
 * Tests set up data by calling the plugin services through FsyncHost.call and check results both
 * in the returned HTML and by reading the services back. Names carry a per-test suffix such as F1
 * or F5 so text searches on shared pages hit only that test's rows. Valid create and edit posts
 * for configs come back with a licence warning and leave the store as it was, so configs are
 * stored through the service instead.
 */
package ru.teltenia.jira.fsync.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ru.teltenia.jira.fsync.FsyncHost.call;

import com.atlassian.sal.api.message.I18nResolver;

import java.util.List;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.teltenia.jira.fsync.FsyncHost;
import ru.teltenia.jira.fsync.FsyncHost.Page;

/** The fsync admin pages and REST resource, used over HTTP in the stand-in host. */
public class AdminPagesTest {
    private static final String PAGES = "/plugins/servlet/fsync/";
    /**
     * Shared by every test, so data from earlier tests stays, which is why config counts are
     * compared before and after rather than against zero.
     */
    private static FsyncHost site;

    @BeforeClass
    public static void start() throws Exception {
        site = new FsyncHost();
    }

    @AfterClass
    public static void stop() throws Exception {
        site.host.stop();
    }

    private static String text(String key) {
        // Looks the key up through the host's I18nResolver, so assertions match whatever text the
        // host gives for it instead of fixed wording.
        return site.host.component(I18nResolver.class).getText(key);
    }

    /** A config as an admin with a licence would have stored it: project ALPHA, type Task, links selector. */
    private static int storeConfig(String name, Integer... filters) throws Exception {
        // Goes to ConfigService directly because the create page stores nothing without a licence;
        // filters become the config's filter id list, and a summary-to-summary field pair is
        // added.
        Object config = call(site.service("ConfigService"), "create", name, "About " + name, Set.of(10000L),
                Set.of("10000"), false, "current", "links", null, null, "", List.of(filters), false, false, false,
                false, false, false, false, Set.of());
        call(site.service("FieldPairService"), "create", "summary", "summary", config);
        return (int) call(config, "getId");
    }

    private static Object config(int id) throws Exception {
        // Gives null once the config is deleted, as deleteAsksThenRemoves checks.
        return call(site.service("ConfigService"), "getConfigModel", id);
    }

    private static int configCount() throws Exception {
        // Counts every stored config, including those left by other tests.
        return ((List<?>) call(site.service("ConfigService"), "getConfigModels")).size();
    }

    private static int storeFilter(String name) throws Exception {
        // A filter for project 10000 with no issue types; its id is read back by reflection.
        return (int) call(call(site.service("FilterService"), "create", name, Set.of(10000L), Set.of()), "getId");
    }

    private static Object filter(int id) throws Exception {
        return call(site.service("FilterService"), "getFilterModel", id);
    }

    private static int errorCount(Page page) {
        // Split with limit -1 keeps trailing empty pieces, so pieces minus one counts the marker
        // even when the body ends with it: a body with the marker twice splits into three pieces
        // and gives 2.
        return page.body.split("class=\"error\"", -1).length - 1;
    }

    private static void assertRedirect(Page page, String target) {
        // The page body is the failure message, so a wrong status shows what was served; only the
        // end of the location is checked, leaving the host part open.
        assertEquals(page.body, 302, page.status);
        assertTrue(page.location, page.location.endsWith(PAGES + target));
    }

    @Test
    public void configsAreListedByNameAndSwitched() throws Exception {
        int zulu = storeConfig("Zulu F1");
        storeConfig("Alpha F1");
        // Alpha F1 is stored after Zulu F1 yet listed first, so the list is ordered by name, not
        // by creation.
        Page list = site.get(PAGES + "configs");
        assertEquals(200, list.status);
        assertTrue(list.body.indexOf("Alpha F1") < list.body.indexOf("Zulu F1"));
        // A new config is disabled, so its switch link asks for state=true, with the ampersand
        // escaped as &amp; in the HTML; after switching, the link asks for state=false.
        assertTrue(list.body.contains("configs?id=" + zulu + "&amp;state=true"));

        assertRedirect(site.get(PAGES + "configs?id=" + zulu + "&state=true"), "configs");
        assertTrue((boolean) call(config(zulu), "isEnabled"));
        assertTrue(site.get(PAGES + "configs").body.contains("configs?id=" + zulu + "&amp;state=false"));
        assertRedirect(site.get(PAGES + "configs?id=" + zulu + "&state=false"), "configs");
        assertFalse((boolean) call(config(zulu), "isEnabled"));

        // With no user the page redirects to login carrying os_destination, and user alice is
        // refused with 403, while site.get gets 200.
        Page anonymous = site.request(null, PAGES + "configs", null);
        assertEquals(302, anonymous.status);
        assertTrue(anonymous.location, anonymous.location.contains("/jira/login.jsp?os_destination="));
        assertEquals(403, site.request("alice", PAGES + "configs", null).status);
    }

    @Test
    public void createValidatesAndTheLicenceCheckStoresNothing() throws Exception {
        int source = storeConfig("Source F2");
        assertTrue(site.get(PAGES + "configs/create").body.contains("name=\"create\""));
        // The clone parameter fills the form from the source config, shown by the clone label
        // followed by its name.
        assertTrue(site.get(PAGES + "configs/create?clone=" + source).body.contains(text("fsync.vm.text.clone") + " Source F2"));

        int before = configCount();
        // A post that passes every field check: the only error on the page is the licence warning,
        // and the config count stays the same.
        Page valid = site.post(PAGES + "configs/create", "name", "New F2", "selector", "links", "links", "10000-1-0",
                "projectIds", "10000", "issueTypeIds", "10000", "syncUser", "current", "field-pair-summary-summary", "1",
                "field-pair-fixVersions-customfield_10113", "1", "create", "Create");
        assertEquals(200, valid.status);
        assertTrue(valid.body.contains(text("fsync.vm.license.warning")));
        assertEquals(valid.body, 1, errorCount(valid));
        assertEquals(before, configCount());

        // The JQL selector and filter JQL are checked by the host's search (an error each), the licence as above.
        Page jql = site.post(PAGES + "configs/create", "name", "Jql F2", "selector", "jql", "jql",
                "project = @issue.pkey AND", "filterJql", "nosuch = 1", "projectIds", "10000", "issueTypeIds", "10000",
                "syncUser", "current", "field-pair-summary-summary", "1", "create", "Create");
        assertTrue(jql.body.contains("the query ends too early") && jql.body.contains("does not exist"));
        // Three errors: one each for the selector JQL and the filter JQL, plus the licence.
        assertEquals(jql.body, 3, errorCount(jql));

        // Empty name, links selector with no links, unknown sync user and a components-to-summary
        // pair each bring their own message, and nothing is stored.
        Page invalid = site.post(PAGES + "configs/create", "name", "", "selector", "links", "projectIds", "10000",
                "issueTypeIds", "10000", "syncUser", "nobody", "field-pair-components-summary", "1", "create", "Create");
        for (String key : new String[]{"fsync.vm.field.name.required", "fsync.vm.field.links.required",
                "fsync.vm.field.sync_user.not_found", "fsync.vm.text.destination_for_components",
                "fsync.vm.field.field-pair.required"}) {
            assertTrue(key, invalid.body.contains(text(key)));
        }
        assertEquals(before, configCount());
    }

    @Test
    public void editShowsTheStoredValuesAndTheLicenceCheckKeepsThem() throws Exception {
        int id = storeConfig("Stored F3");
        // The edit form carries the stored name, description and field pair.
        Page form = site.get(PAGES + "configs/edit?id=" + id);
        assertTrue(form.body.contains("value=\"Stored F3\""));
        assertTrue(form.body.contains("About Stored F3"));
        assertTrue(form.body.contains("name=\"field-pair-summary-summary\""));

        // Every posted value differs from the stored one; after the licence warning the name and
        // projects read back unchanged.
        Page posted = site.post(PAGES + "configs/edit?id=" + id, "name", "Renamed F3", "selector", "links",
                "links", "10000-0-0", "projectIds", "10001", "issueTypeIds", "10001", "syncUser", "admin",
                "field-pair-description-description", "1", "update", "Update");
        assertEquals(200, posted.status);
        assertTrue(posted.body.contains(text("fsync.vm.license.warning")));
        assertEquals(posted.body, 1, errorCount(posted));
        assertEquals("Stored F3", call(config(id), "getName"));
        assertEquals(Set.of(10000L), call(config(id), "getProjectIds"));

        assertRedirect(site.get(PAGES + "configs/edit?id=999999"), "configs");
    }

    @Test
    public void deleteAsksThenRemoves() throws Exception {
        int id = storeConfig("Doomed F4");
        // Without delete=Delete the page only asks; with it the config is removed, and asking
        // again for the gone id redirects to the list.
        Page confirm = site.get(PAGES + "configs/delete?id=" + id);
        assertEquals(200, confirm.status);
        assertTrue(confirm.body.contains("Doomed F4"));
        assertRedirect(site.get(PAGES + "configs/delete?id=" + id + "&delete=Delete"), "configs");
        assertNull(config(id));
        assertRedirect(site.get(PAGES + "configs/delete?id=" + id), "configs");
    }

    private static void recordErrors(int config, String... messages) throws Exception {
        // Each error names config(config) and fixed issue keys; the 5 ms sleep spaces their
        // creation times, since the list is checked newest first.
        for (String message : messages) {
            call(site.service("ErrorService"), "create", "ALPHA-1", "BETA-1", "admin", message, config(config));
            Thread.sleep(5);
        }
    }

    @Test
    public void errorsArePagedAndFilteredNewestFirst() throws Exception {
        int one = storeConfig("Errors F5");
        int other = storeConfig("Other F5");
        recordErrors(one, "first F5", "second F5", "third F5");
        recordErrors(other, "elsewhere F5");

        // The paging and config filter given as parameters are kept while the page redirects to
        // the bare errors URL, whose later GETs apply them: limit 2 over config one's three errors
        // shows third then second, not first, and nothing of the other config.
        assertRedirect(site.get(PAGES + "errors?start=0&limit=2&configFilter=" + one), "errors");
        String page = site.get(PAGES + "errors").body;
        assertTrue(page.indexOf("third F5") >= 0 && page.indexOf("third F5") < page.indexOf("second F5"));
        assertFalse(page.contains("first F5") || page.contains("elsewhere F5"));

        // start=2 keeps limit 2 and the filter, so this page holds only first F5.
        site.get(PAGES + "errors?start=2");
        page = site.get(PAGES + "errors").body;
        assertTrue(page.contains("first F5") && !page.contains("second F5"));

        // Limit 3 covers all three filtered errors, so no link to start=3 is offered.
        site.get(PAGES + "errors?start=0&limit=3");
        assertFalse(site.get(PAGES + "errors").body.contains("errors?start=3"));
        // An empty configFilter drops the filter, bringing back the other config's error.
        site.get(PAGES + "errors?start=0&limit=50&configFilter=");
        assertTrue(site.get(PAGES + "errors").body.contains("elsewhere F5"));
        // limit=0 still gives a page rather than an error status.
        site.get(PAGES + "errors?limit=0");
        assertEquals(200, site.get(PAGES + "errors").status);
    }

    @Test
    public void errorsAreDeletedOneOrAll() throws Exception {
        int config = storeConfig("Errors F6");
        recordErrors(config, "kept F6", "removed F6");
        Object errors = site.service("ErrorService");
        // getErrors lists newest first, so index 0 is removed F6.
        List<?> recorded = (List<?>) call(errors, "getErrors", 0, 50, config);
        int newest = (int) call(recorded.get(0), "getId");

        assertRedirect(site.get(PAGES + "errors/delete?id=" + newest), "errors");
        assertEquals(1, call(errors, "getErrorsSize", config));
        // truncate=1 deletes the rest, so even the count asked with a null config is 0.
        assertRedirect(site.get(PAGES + "errors/delete?truncate=1"), "errors");
        assertEquals(0, call(errors, "getErrorsSize", (Integer) null));
    }

    @Test
    public void filtersAreListed() throws Exception {
        int id = storeFilter("Listed F7");
        Page list = site.get(PAGES + "filters");
        assertEquals(200, list.status);
        // Each filter is listed as a link to its edit page with its name as the text.
        assertTrue(list.body.contains("filters/edit?id=" + id + "\">Listed F7"));
        // A request carrying the parameter x is redirected to the plain list.
        assertRedirect(site.get(PAGES + "filters?x=1"), "filters");
    }

    @Test
    public void createFilterChecksFieldAndCondition() throws Exception {
        // The condition travels as one input name; the stored condition gives back that same name
        // through getInputName.
        Page saved = site.post(PAGES + "filters/create", "name", "Created F8", "projectIds", "10000",
                "issueTypeIds", "10001", "condition-summary-contains-build-1-1", "1", "create", "Create");
        assertRedirect(saved, "filters");
        // The page answers only with a redirect, so the new filter is found by name among all
        // filters.
        Object filter = ((List<?>) call(site.service("FilterService"), "getFilterModels")).stream()
                .filter(f -> "Created F8".equals(invoke(f, "getName"))).findFirst().orElseThrow();
        assertEquals(Set.of("10001"), call(filter, "getIssueTypeIds"));
        Object condition = ((List<?>) call(filter, "getFilterConditions")).get(0);
        assertEquals("condition-summary-contains-build-1-1", call(condition, "getInputName"));

        // An unknown field nofield and the operator near, which is not allowed, each bring their
        // message, and the filter is not stored.
        Page invalid = site.post(PAGES + "filters/create", "name", "Invalid F8",
                "condition-nofield-contains-x-0", "1", "condition-summary-near-x-0", "1", "create", "Create");
        assertEquals(200, invalid.status);
        assertTrue(invalid.body.contains(text("fsync.vm.text.field_not_found") + " nofield"));
        assertTrue(invalid.body.contains(text("fsync.vm.text.condition_not_allowed")));
        assertFalse(site.get(PAGES + "filters").body.contains("Invalid F8"));
    }

    /**
     * Wraps the checked exceptions of call so it can run inside the stream lambda above.
     */
    private static Object invoke(Object target, String method) {
        try {
            return call(target, method);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void editFilter() throws Exception {
        int id = storeFilter("Stored F9");
        assertTrue(site.get(PAGES + "filters/edit?id=" + id).body.contains("value=\"Stored F9\""));
        // A valid filter edit redirects to the list and is stored at once, unlike config edits.
        assertRedirect(site.post(PAGES + "filters/edit?id=" + id, "name", "Renamed F9", "projectIds", "10001",
                "update", "Update"), "filters");
        assertEquals("Renamed F9", call(filter(id), "getName"));
        assertEquals(Set.of(10001L), call(filter(id), "getProjectIds"));
        assertRedirect(site.get(PAGES + "filters/edit?id=999999"), "filters");
    }

    @Test
    public void deleteFilterShowsItsConfigs() throws Exception {
        int id = storeFilter("Doomed F10");
        storeConfig("User of F10", id);
        // The delete confirmation names the configs that use the filter; the delete itself is then
        // posted with the id as a form field.
        Page confirm = site.get(PAGES + "filters/delete?id=" + id);
        assertTrue(confirm.body.contains("Doomed F10"));
        assertTrue(confirm.body.contains("User of F10"));
        assertRedirect(site.post(PAGES + "filters/delete", "id", String.valueOf(id), "delete", "Delete"), "filters");
        assertNull(filter(id));
    }

    @Test
    public void filtersMenuItemShowsOnlyWithFilters() throws Exception {
        Object filters = site.service("FilterService");
        // Deletes every filter, including those other tests left, so the menu starts with none.
        for (Object f : (List<?>) call(filters, "getFilterModels")) call(filters, "delete", call(f, "getId"));
        String menu = site.get("/secure/admin").body;
        // With no filters the admin menu links the configs page but not the filters page; storing
        // one filter brings that link in.
        assertTrue(menu.contains(PAGES + "configs"));
        assertFalse(menu.contains(PAGES + "filters"));
        storeFilter("Menu F11");
        assertTrue(site.get("/secure/admin").body.contains(PAGES + "filters"));
    }

    @Test
    public void jqlItems() throws Exception {
        // The REST resource answers with JSON whose items carry value and displayName entries,
        // including @issue.pkey and @issue.resolution.
        Page page = site.get("/rest/fsync/1.0/fsync-admin/jql-items");
        assertEquals(200, page.status);
        assertTrue(page.body.startsWith("{\"items\":[{"));
        assertTrue(page.body.contains("\"value\":\"@issue.pkey\""));
        assertTrue(page.body.contains("\"displayName\":\"@issue.resolution\""));
    }
}
