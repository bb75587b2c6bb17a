/*
 * Runs the plugin inside one host shared by all tests and drives it the way users would: issues
 * are created, edited, linked, commented and attached through the host's API, and the assertions
 * then read the related issues. Each test builds one or more configs with the Config helper, which
 * stores them through the plugin's services by reflection. The listener syncs asynchronously, so
 * each step that must see a sync result first calls settle. After each test, clear settles,
 * deletes every config and truncates the error log, so one test's configs cannot sync the next
 * test's issues.
 */
package ru.teltenia.jira.fsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.atlassian.event.api.EventListener;
import com.atlassian.jira.bc.issue.comment.property.CommentPropertyService;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.project.ProjectConstant;
import com.atlassian.jira.util.json.JSONObject;

import java.lang.reflect.Field;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Users act through the host; the listener, started by the host's events, syncs the related issues. */
public class SyncTest {
    /**
     * Issue type ids and link type ids as the tests use them, both as config values and as
     * arguments to the host's API.
     */
    private static final String TASK = "10000", BUG = "10001", SUB_TASK = "10002";
    private static final long RELATES = 10000, BLOCKS = 10001;
    /**
     * One host serves the whole class, so issues made in one test remain for the next; tests
     * create their own issues, except for the sample ALPHA-1 and BETA-1.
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

    @After
    public void clear() throws Exception {
        // Settling first means no sync is still running when its config is deleted or when the
        // error log is truncated.
        settle();
        deleteConfigs();
        FsyncHost.call(site.service("ErrorService"), "truncate");
    }

    private static void deleteConfigs() throws Exception {
        Object configs = site.service("ConfigService");
        // With no argument getConfigModels lists every config, not just those for one issue; each
        // one is deleted by its id.
        for (Object c : (List<?>) FsyncHost.call(configs, "getConfigModels")) FsyncHost.call(configs, "delete", FsyncHost.call(c, "getId"));
    }

    /** Waits until the listener has no issue in progress (the work it does on threads of its own included). */
    private static void settle() throws Exception {
        // processingIssues is a static field of the plugin's AbstractListener, reached by
        // reflection because the class lives in the plugin's class loader.
        Field busy = site.pluginClass("AbstractListener").getDeclaredField("processingIssues");
        busy.setAccessible(true);
        // await polls every 20 ms and fails after ten seconds, so a sync that never ends fails the
        // test instead of hanging it.
        FsyncHost.await(((Collection<?>) busy.get(null))::isEmpty);
    }

    /** An enabled config for ALPHA's issues of the types; the "links" selector unless changed. */
    private class Config {
        /**
         * Defaults: Task issues only, sync as the current user, the links selector and no event
         * filtering; the anonymous subclass blocks in the tests change single fields before store.
         */
        Set<String> types = Set.of(TASK);
        String user = "current", selector = "links", jql = "", bsh = "", filterJql = "";
        boolean comments, internal, commentEvent, linkEvents, checkEvents, ignoreEvents;
        Set<Long> events = Set.of();
        List<Object> links = new ArrayList<>();

        /** A link selector: the type's outward or inward links, or (subTask) sub-tasks or parent of an issue type. */
        void link(long typeId, boolean inward, boolean subTask) throws Exception {
            // SelectorLinkModel is built through its (long, boolean, boolean) constructor by
            // reflection, because the type is loaded by the plugin's class loader.
            links.add(site.pluginClass("models.SelectorLinkModel").getConstructor(long.class, boolean.class, boolean.class)
                    .newInstance(typeId, inward, subTask));
        }

        int store(String... pairs) throws Exception {
            Object configs = site.service("ConfigService");
            // call matches a method by name and argument count only, so these arguments must stay
            // in ConfigService.create's parameter order; a reordering would bind values to the
            // wrong parameters without a compile error.
            Object config = FsyncHost.call(configs, "create", "Config", "", Set.of(10000L), types, false, user, selector,
                    jql, bsh, filterJql, List.of(), false, commentEvent, internal, false, linkEvents, checkEvents,
                    ignoreEvents, events);
            for (int i = 0; i < pairs.length; i += 2) {
                // Pairs are source field and target field in turn; for example, ("summary",
                // "comment") turns a summary change into comment text on the target.
                FsyncHost.call(site.service("FieldPairService"), "create", pairs[i], pairs[i + 1], config);
            }
            // Selector links are saved after the field pairs and before activation, so the config
            // is complete when it becomes enabled.
            FsyncHost.call(configs, "updateSelectorLinks", links, config);
            int id = (int) FsyncHost.call(config, "getId");
            FsyncHost.call(configs, "activate", id, true);
            return id;
        }
    }

    /**
     * Settling after each create keeps the syncs of the creation event from overlapping the test's
     * later edits.
     */
    private static Issue create(String project, String type, String summary, Issue parent) throws Exception {
        Issue issue = site.issues.create(site.alice, project, type, summary, parent == null ? null : parent.getKey());
        settle();
        return issue;
    }

    /**
     * Re-reads the issue by id, because an Issue object obtained earlier keeps the values it had
     * when it was read.
     */
    private static Issue issue(Issue issue) {
        return site.issues.getIssueObject(issue.getId());
    }

    /** A source ALPHA task linked outward (Relates) to a new BETA bug. */
    private static Issue[] related() throws Exception {
        Issue source = create("ALPHA", TASK, "Source", null);
        Issue target = create("BETA", BUG, "Target", null);
        // Links made after create carry no sync of their own here, because the default configs
        // have no link events.
        site.links.link(site.alice, source, target, RELATES);
        return new Issue[]{source, target};
    }

    private static List<String> bodies(Issue issue) {
        return site.comments.comments(issue.getId()).stream().map(Comment::getBody).collect(Collectors.toList());
    }

    private static List<String> names(Object constants) {
        // Options give their value and other constants give name/id, so a version "1.0" with id
        // 10002 becomes "1.0/10002".
        return ((Collection<?>) constants).stream().map(c -> c instanceof Option ? ((Option) c).getValue()
                : ((ProjectConstant) c).getName() + "/" + ((ProjectConstant) c).getId()).collect(Collectors.toList());
    }

    @Test
    public void jqlSelectorWithPlaceholdersNarrowedByFilterJql() throws Exception {
        Issue source = create("ALPHA", TASK, "Source", null);
        Issue open = create("BETA", BUG, "Copy of [" + source.getKey() + "]", null);
        Issue taken = create("BETA", BUG, "Also [" + source.getKey() + "]", null);
        Issue other = create("BETA", BUG, "Unrelated", null);
        // taken matches the JQL just as open does, but it now has an assignee, so "assignee is
        // EMPTY" in filterJql must drop it; other fails the summary clause.
        site.issues.edit(site.alice, taken.getKey(), i -> i.setAssignee(site.bob));
        new Config() {{
            selector = "jql";
            // @issue.reporter and @issue.key are filled in from the source issue before the query
            // runs.
            jql = "project = BETA AND reporter = @issue.reporter AND summary ~ \"[@issue.key]\"";
            filterJql = "assignee is EMPTY";
        }}.store("description", "description");

        site.issues.edit(site.alice, source.getKey(), i -> i.setDescription("Shared words"));
        settle();
        assertEquals("Shared words", issue(open).getDescription());
        assertNull(issue(taken).getDescription());
        assertNull(issue(other).getDescription());
    }

    /** Values stay text in the JQL: a quote in a custom field value, a missing description as NULL. */
    @Test
    public void jqlPlaceholderValuesAreQuotedText() throws Exception {
        Issue source = create("ALPHA", TASK, "Source", null);
        Issue quoted = create("BETA", BUG, "Say \"hi\"", null);
        Issue described = create("BETA", BUG, "Say \"hi\"", null);
        site.issues.edit(site.alice, described.getKey(), i -> i.setDescription("Told"));
        new Config() {{
            selector = "jql";
            // quoted's summary equals the source's custom field value, quote included; described
            // has a description while the source has none, so "description = @issue.description"
            // must not match it.
            jql = "project = BETA AND summary ~ @issue.customfield_10100 AND description = @issue.description";
        }}.store("environment", "environment");
        CustomField notes = site.host.component(CustomFieldManager.class).getCustomFieldObject("customfield_10100");

        // Both changes come in one edit, so the single sync runs with the custom field already set
        // for the query.
        site.issues.edit(site.alice, source.getKey(), i -> {
            i.setCustomFieldValue(notes, "Say \"hi\"");
            i.setEnvironment("Quoted");
        });
        settle();
        assertEquals("Quoted", issue(quoted).getEnvironment());
        // An empty description on the source must not become a clause that matches issues which
        // have a description.
        assertNull(issue(described).getEnvironment());
    }

    @Test
    public void linksSelectorByTypeDirectionAndSubTasks() throws Exception {
        Issue source = create("ALPHA", TASK, "Source", null);
        Issue sub = create("ALPHA", SUB_TASK, "Part", source);
        Issue blocked = create("BETA", BUG, "Blocked", null);
        Issue blocker = create("BETA", BUG, "Blocker", null);
        site.links.link(site.alice, source, blocked, BLOCKS);
        site.links.link(site.alice, blocker, source, BLOCKS);
        Config config = new Config();
        // Outward BLOCKS reaches blocked; blocker's link points inward to the source, so the
        // selector must skip it.
        config.link(BLOCKS, false, false);
        // For a sub-task selector the id is an issue type (Sub-task) and not a link type.
        config.link(Long.parseLong(SUB_TASK), false, true);
        config.store("environment", "environment");
        // The recorder is registered only after setup, so it records only the events of the edit
        // below and the threads they arrive on.
        Recorder recorder = new Recorder();
        site.events.register(recorder);

        site.issues.edit(site.alice, source.getKey(), i -> i.setEnvironment("Linux"));
        settle();
        site.events.unregister(recorder);
        assertWorkersEnded(recorder);
        assertEquals("Linux", issue(blocked).getEnvironment());
        assertEquals("Linux", issue(sub).getEnvironment());
        assertNull(issue(blocker).getEnvironment());
    }

    @Test
    public void bshSelector() throws Exception {
        Issue parent = create("ALPHA", TASK, "Parent", null);
        Issue sub = create("ALPHA", SUB_TASK, "Part", parent);
        // The parent issue that the script returns becomes the sync target.
        new Config() {{
            types = Set.of(SUB_TASK);
            selector = "bsh";
            bsh = "issue.getParentObject();";
        }}.store("environment", "environment");

        site.issues.edit(site.alice, sub.getKey(), i -> i.setEnvironment("macOS"));
        settle();
        assertEquals("macOS", issue(parent).getEnvironment());
    }

    /** ALPHA-1 holds the data file's values of every field kind; BETA-1 (Relates) is in another project. */
    @Test
    public void fieldKindsAreCopiedAsTheTargetTakesThem() throws Exception {
        // ALPHA-1 and BETA-1 come from the data file, so the copied values are the sample data's
        // own values.
        Issue source = site.issues.getIssueObject("ALPHA-1");
        Issue beta = site.issues.getIssueObject("BETA-1");
        Issue alpha = create("ALPHA", BUG, "Same project", null);
        site.links.link(site.alice, source, alpha, RELATES);
        Config config = new Config();
        config.link(RELATES, false, false);
        List<String> pairs = new ArrayList<>();
        for (String f : List.of("summary", "description", "environment", "assignee", "reporter", "fixVersions",
                "versions", "components", "security", "priority", "duedate", "customfield_10100", "customfield_10101",
                "customfield_10110", "customfield_10111", "customfield_10112", "customfield_10113", "customfield_10114")) {
            pairs.add(f);
            pairs.add(f);
        }
        // One source field is also mapped to a second target field; per the comment,
        // customfield_10115 has no context in ALPHA.
        pairs.addAll(List.of("customfield_10100", "customfield_10115")); // no context in ALPHA
        config.store(pairs.toArray(new String[0]));
        // The due date is set on the source here, so its arrival on the target comes from this
        // edit.
        Timestamp due = Timestamp.valueOf("2031-05-01 00:00:00");

        site.issues.edit(site.alice, "ALPHA-1", i -> {
            i.setEnvironment("JDK 17");
            i.setSecurityLevelId(10100L);
            i.setDueDate(due);
        });
        settle();
        Issue b = issue(beta);
        assertEquals(List.of("Set up the build", "Make the build run.", "JDK 17", "alice", "admin", "Medium"),
                List.of(b.getSummary(), b.getDescription(), b.getEnvironment(), b.getAssigneeId(), b.getReporterId(), b.getPriority().getName()));
        assertEquals(List.of("1.0/10002"), names(b.getFixVersions()));
        // Affected versions and the security level end empty on BETA-1, while the ALPHA copy below
        // keeps the security level: the outcome depends on the target's project.
        assertEquals(List.of(), names(b.getAffectedVersions()));
        assertEquals(List.of("Backend/10002"), names(b.getComponents()));
        assertEquals(due, b.getDueDate());
        assertNull(b.getSecurityLevelId());
        assertEquals(10100L, (long) issue(alpha).getSecurityLevelId());

        CustomFieldManager fields = site.host.component(CustomFieldManager.class);
        CustomField team = fields.getCustomFieldObject("customfield_10101");
        Option green = (Option) b.getCustomFieldValue(team);
        assertEquals("Green", green.getValue());
        // The copied option must be one of the options of the target's own field configuration,
        // not just any option with the same value.
        assertTrue(site.host.component(OptionsManager.class).getOptions(team.getRelevantConfig(b)).contains(green));
        assertEquals("first note", b.getCustomFieldValue(fields.getCustomFieldObject("customfield_10100")));
        // The second mapping of customfield_10100 shows that one source field can fill two target
        // fields.
        assertEquals("first note", b.getCustomFieldValue(fields.getCustomFieldObject("customfield_10115")));
        assertEquals(List.of("North", "East"), names(b.getCustomFieldValue(fields.getCustomFieldObject("customfield_10110"))));
        assertEquals(site.bob, b.getCustomFieldValue(fields.getCustomFieldObject("customfield_10111")));
        assertEquals(Timestamp.valueOf("2030-01-31 00:00:00"), b.getCustomFieldValue(fields.getCustomFieldObject("customfield_10112")));
        assertEquals(List.of("1.0/10002"), names(b.getCustomFieldValue(fields.getCustomFieldObject("customfield_10113"))));
        // The project picker holds the target issue's own project.
        assertEquals(b.getProjectObject(), b.getCustomFieldValue(fields.getCustomFieldObject("customfield_10114")));
    }

    @Test
    public void eventListIncludesOrIgnores() throws Exception {
        Issue[] st = related();
        // Three runs in turn: ignoring lists the update event and ignores it, includingOther lists
        // only issue creation, and including lists the update, so only the last run changes
        // Target.
        Config ignoring = new Config() {{ checkEvents = true; ignoreEvents = true; events = Set.of(EventType.ISSUE_UPDATED_ID); }};
        Config includingOther = new Config() {{ checkEvents = true; events = Set.of(EventType.ISSUE_CREATED_ID); }};
        Config including = new Config() {{ checkEvents = true; events = Set.of(EventType.ISSUE_UPDATED_ID); }};
        String expected = "Target";
        for (Config config : List.of(ignoring, includingOther, including)) {
            config.link(RELATES, false, false);
            config.store("summary", "summary");
            // The text differs on each run, so each run makes a real summary change.
            String summary = "Edited under " + config.events + " " + config.ignoreEvents;
            site.issues.edit(site.alice, st[0].getKey(), i -> i.setSummary(summary));
            settle();
            if (config == including) expected = summary;
            assertEquals(expected, issue(st[1]).getSummary());
            // includingOther stays stored while including runs, which shows that a config
            // rejecting the event does not block another one that accepts it.
            if (config != includingOther) deleteConfigs(); // kept: it must not stop the next config
        }
    }

    @Test
    public void syncUserIsTheCurrentOrANamedUser() throws Exception {
        Issue source = create("ALPHA", TASK, "Source", null);
        Issue byCurrent = create("BETA", BUG, "Blocked", null);
        Issue byBob = create("BETA", BUG, "Related", null);
        site.links.link(site.alice, source, byCurrent, BLOCKS);
        // Each config follows its own link type, so one edit exercises both sync users at once.
        site.links.link(site.alice, source, byBob, RELATES);
        Config current = new Config();
        current.link(BLOCKS, false, false);
        current.store("summary", "summary");
        Config named = new Config() {{ user = "bob"; }};
        named.link(RELATES, false, false);
        named.store("summary", "summary");

        site.issues.edit(site.alice, source.getKey(), i -> i.setSummary("Renamed"));
        settle();
        assertEquals("alice", lastAuthor(byCurrent));
        assertEquals("bob", lastAuthor(byBob));
        assertEquals("Renamed", issue(byBob).getSummary());
    }

    private static String lastAuthor(Issue issue) {
        List<org.ofbiz.core.entity.GenericValue> groups = site.issues.changeGroups(issue.getId());
        // The last change group on the target is taken as the edit the sync made, and its author
        // as the sync user.
        return groups.get(groups.size() - 1).getString("author");
    }

    @Test
    public void errorsAreRecordedForAFailingScriptAndAnUnknownSyncUser() throws Exception {
        Issue source = create("ALPHA", TASK, "Source", null);
        // The two failing configs are stored before the working one; the last assertion shows that
        // their errors do not stop it.
        int script = new Config() {{ selector = "bsh"; bsh = "noSuchThing.call();"; }}.store("summary", "summary");
        int nobody = new Config() {{ user = "nobody"; }}.store("summary", "summary");
        Issue target = create("BETA", BUG, "Target", null);
        site.links.link(site.alice, source, target, RELATES);
        Config later = new Config();
        later.link(RELATES, false, false);
        later.store("summary", "summary");

        site.issues.edit(site.alice, source.getKey(), i -> i.setSummary("Edited"));
        settle();
        Object errors = site.service("ErrorService");
        // Errors are looked up per config id, and each records the source issue key and the user
        // who made the edit.
        Object scriptError = ((List<?>) FsyncHost.call(errors, "getErrors", 0, 10, script)).get(0);
        assertEquals(List.of(source.getKey(), "alice"), List.of(FsyncHost.call(scriptError, "getSourceIssue"), FsyncHost.call(scriptError, "getUsername")));
        Object userError = ((List<?>) FsyncHost.call(errors, "getErrors", 0, 10, nobody)).get(0);
        assertEquals("Sync user not found: nobody", FsyncHost.call(userError, "getMessage"));
        assertEquals("Edited", issue(target).getSummary());
    }

    /** Records the issue events the host sends, and the threads they come on. */
    public static class Recorder {
        /**
         * Copy-on-write lists, because events arrive on worker threads while the test thread reads
         * the lists.
         */
        final List<IssueEvent> events = new CopyOnWriteArrayList<>();
        final List<Thread> threads = new CopyOnWriteArrayList<>();

        @EventListener
        public void on(IssueEvent event) {
            events.add(event);
            threads.add(Thread.currentThread());
        }
    }

    /** The listener's worker threads end once their sync is done. */
    private static void assertWorkersEnded(Recorder recorder) throws InterruptedException {
        // Events from the test thread are dropped; what remains came on the listener's worker
        // threads, and there must be at least one.
        List<Thread> workers = recorder.threads.stream().filter(t -> t != Thread.currentThread()).collect(Collectors.toList());
        assertFalse(workers.isEmpty());
        for (Thread worker : workers) {
            // Waits up to five seconds for each worker before checking that it has ended.
            worker.join(5000);
            assertFalse(worker.getName(), worker.isAlive());
        }
    }

    @Test
    public void commentsAreCopiedAndEditedCopiesFollow() throws Exception {
        Issue[] st = related();
        Config config = new Config() {{ internal = true; commentEvent = true; }};
        config.link(RELATES, false, false);
        config.store("comment", "comment");
        Recorder recorder = new Recorder();
        site.events.register(recorder);

        // No settle follows, so the copy is expected to exist as soon as comment returns.
        Comment comment = site.comments.comment(site.alice, st[0], "Hello", Map.of());
        String key = st[0].getKey();
        assertEquals(List.of("[~alice] added a comment in " + key + ":\nHello"), bodies(st[1]));
        Comment copy = site.comments.comments(st[1].getId()).get(0);
        assertEquals("alice", copy.getAuthorApplicationUser().getUsername());
        // With internal set, the copy carries the sd.public.comment property.
        assertEquals("sd.public.comment", site.host.component(CommentPropertyService.class).getProperties(site.alice, copy.getId()).get(0).getKey());
        // The copy raises its own commented event on the target issue.
        assertTrue(recorder.events.stream().anyMatch(e -> e.getIssue().equals(st[1]) && e.getEventTypeId().equals(EventType.ISSUE_COMMENTED_ID)));
        site.events.unregister(recorder);

        // Editing the original replaces the copy's body instead of adding a second comment.
        site.comments.edit(site.alice, comment.getId(), "Hello again");
        assertEquals(List.of("[~alice] edited a comment in " + key + ":\nHello again"), bodies(st[1]));
    }

    @Test
    public void fieldChangesBecomeCommentText() throws Exception {
        Issue[] st = related();
        Config config = new Config();
        config.link(RELATES, false, false);
        // Two source fields write into the target's comment, so a change to several fields can be
        // gathered into one comment.
        config.store("summary", "comment", "description", "comment");
        String key = st[0].getKey();

        site.issues.edit(site.alice, key, i -> i.setSummary("Renamed"));
        settle();
        // A change to one field becomes a single sentence with the old and new values quoted.
        assertEquals(List.of("[~alice] changed Summary from \"Source\" to \"Renamed\" in " + key), bodies(st[1]));

        site.issues.edit(site.alice, key, i -> {
            i.setSummary("Again");
            i.setDescription("Told");
        });
        settle();
        // A change to several fields becomes a table with one row per field, and the missing old
        // description is shown as null.
        assertEquals("[~alice] changed fields in " + key + ":\n||Field||Old value||New value||\n"
                + "|Summary|Renamed|Again|\n|Description|null|Told|\n", bodies(st[1]).get(1));
    }

    @Test
    public void attachmentsAreCopiedAndRemovedWithTheirComments() throws Exception {
        Issue[] st = related();
        Config config = new Config();
        config.link(RELATES, false, false);
        // The attachment field is mapped both to the target's attachments and to its comment, so
        // each step gives a copy and a comment line.
        config.store("attachment", "attachment", "attachment", "comment");
        String key = st[0].getKey();

        Attachment original = site.attachments.attach(site.alice, st[0], "report.txt");
        settle();
        List<Attachment> copies = site.attachments.attachments(st[1].getId());
        assertEquals("report.txt", copies.get(0).getFilename());
        // AttachmentLinkService maps the original's id to the ids of its copies; removing the
        // original relies on it to find the copies.
        assertEquals(List.of(copies.get(0).getId()), FsyncHost.call(site.service("AttachmentLinkService"), "getLinks", original.getId()));
        assertEquals(List.of("[~alice] added the attachment report.txt in " + key), bodies(st[1]));

        site.attachments.remove(site.alice, original.getId());
        settle();
        assertEquals(List.of(), site.attachments.attachments(st[1].getId()));
        assertEquals("[~alice] removed the attachment report.txt in " + key, bodies(st[1]).get(1));
    }

    @Test
    public void newLinkSyncsTheLinkedIssues() throws Exception {
        Issue source = create("ALPHA", TASK, "Source", null);
        Issue target = create("BETA", BUG, "Target", null);
        site.issues.edit(site.alice, source.getKey(), i -> i.setDescription("From the source"));
        settle();
        new Config().store(); // without link events: it must not stop the next config
        Config config = new Config() {{ linkEvents = true; }};
        config.link(BLOCKS, false, false);
        config.store("description", "description");
        Recorder recorder = new Recorder();
        site.events.register(recorder);

        // No settle here: the sync is awaited by its visible result instead.
        site.links.link(site.alice, source, target, BLOCKS);
        FsyncHost.await(() -> "From the source".equals(issue(target).getDescription()));
        site.events.unregister(recorder);
        assertWorkersEnded(recorder);
    }

    @Test
    public void publicCommentWithAttachmentSyncsTheAttachment() throws Exception {
        Issue[] st = related();
        Config config = new Config();
        config.link(RELATES, false, false);
        config.store("attachment", "attachment");

        // An attach with a comment that has no properties must copy nothing; the check follows at
        // once, without a settle.
        site.attachments.attachWithComment(site.alice, st[0], "private.png", "Internal", Map.of());
        assertEquals(List.of(), site.attachments.attachments(st[1].getId()));
        // The sd.allow.public.comment property with allow true marks this comment as public, and
        // only this attachment is expected on the target.
        Map<String, JSONObject> pub = Map.of("sd.allow.public.comment", new JSONObject(Map.of("allow", true)));
        site.attachments.attachWithComment(site.alice, st[0], "shot.png", "See the picture", pub);
        List<Attachment> copies = site.attachments.attachments(st[1].getId());
        assertEquals(List.of("shot.png"), copies.stream().map(Attachment::getFilename).collect(Collectors.toList()));
    }
}
