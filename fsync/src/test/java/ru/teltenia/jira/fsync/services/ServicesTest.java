/*
 * Checks the plugin's config, filter, field-pair and comment/attachment link services against a
 * fresh in-memory database for each test, then reads the stored rows back to see what each service
 * call left. Before the store is built, store() registers fake host components in the static
 * Components registry, and only where none is there yet, because building models asks the host for
 * them. fake() builds those components and the issues under test as dynamic proxies that answer
 * named getters from name/value pairs. column() turns linked rows into a sorted list so assertions
 * do not depend on row order.
 */
package ru.teltenia.jira.fsync.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.I18nHelper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import jira.standin.AoStore;
import jira.standin.Components;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import org.junit.Test;

import ru.teltenia.jira.fsync.entities.AttachLinkEntity;
import ru.teltenia.jira.fsync.entities.CommentLinkEntity;
import ru.teltenia.jira.fsync.entities.ConfigEntity;
import ru.teltenia.jira.fsync.entities.ConfigToFilter;
import ru.teltenia.jira.fsync.entities.ConfigToIssueType;
import ru.teltenia.jira.fsync.entities.ConfigToProject;
import ru.teltenia.jira.fsync.entities.ErrorEntity;
import ru.teltenia.jira.fsync.entities.FieldPairEntity;
import ru.teltenia.jira.fsync.entities.FilterCondition;
import ru.teltenia.jira.fsync.entities.FilterEntity;
import ru.teltenia.jira.fsync.entities.FilterToIssueType;
import ru.teltenia.jira.fsync.entities.FilterToProject;
import ru.teltenia.jira.fsync.entities.SelectorLink;
import ru.teltenia.jira.fsync.models.ConfigModel;
import ru.teltenia.jira.fsync.models.FieldPairModel;
import ru.teltenia.jira.fsync.models.FilterConditionModel;
import ru.teltenia.jira.fsync.models.FilterModel;

/** The plugin's services on a fresh store of their own, one test per rule. */
public class ServicesTest {
    /**
     * JUnit builds a new instance for each test method, so this initialiser gives every test its
     * own database, while the static Components registry stays shared between them.
     */
    private final AoStore ao = store();
    private final ConfigService configs = new ConfigService(ao);
    private final FilterService filters = new FilterService(ao);

    /**
     * Configs made here start disabled: the first test finds only those it passes to activate, and
     * the one it leaves alone is not returned.
     */
    private ConfigModel config(String name, Set<Long> projects, Set<String> types, List<Integer> filterIds) {
        return configs.create(name, "", projects, types, false, "current", "jql", "", "", "", filterIds,
                false, false, false, false, false, false, false, Collections.emptySet());
    }

    /**
     * Registers the host components before any model is built, then creates the tables for every
     * entity the services below read or write, in a database kept apart by the random UUID in its
     * name.
     */
    private static AoStore store() {
        // The plugin's models ask the host for the logged-in user and an i18n helper when they are built.
        hostDefault(JiraAuthenticationContext.class, fake(JiraAuthenticationContext.class));
        // getInstance on this factory returns an I18nHelper fake whose methods all return null,
        // whatever arguments the factory gets.
        hostDefault(I18nHelper.BeanFactory.class, fake(I18nHelper.BeanFactory.class, "getInstance", fake(I18nHelper.class)));
        AoStore ao = new AoStore(AoStore.memoryDatabase("fsync" + UUID.randomUUID()), "AO_TEST");
        ao.migrate(ConfigEntity.class, ConfigToProject.class, ConfigToIssueType.class, ConfigToFilter.class,
                FieldPairEntity.class, SelectorLink.class, ErrorEntity.class, FilterEntity.class, FilterToProject.class,
                FilterToIssueType.class, FilterCondition.class, CommentLinkEntity.class, AttachLinkEntity.class);
        return ao;
    }

    /**
     * Keeps any component already registered, so a later test instance reuses the fakes of the
     * first one instead of replacing them.
     */
    private static <T> void hostDefault(Class<T> type, T component) {
        if (Components.get(type) == null) {
            Components.put(type, component);
        }
    }

    /** An instance of a host interface answering the named getters with the given values, others null. */
    private static <T> T fake(Class<T> type, Object... getterValues) {
        // getterValues alternate method name and value: fake(Issue.class, "getProjectId", 1L,
        // "getIssueTypeId", "t1") answers getIssueTypeId with the element after index 2, "t1", and
        // getSummary with null.
        List<Object> pairs = Arrays.asList(getterValues);
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, args) -> {
            int i = pairs.indexOf(m.getName());
            // The even-index check counts a method name only where it sits in a name slot, never
            // where it appears as a value; arguments are not looked at.
            return i >= 0 && i % 2 == 0 ? pairs.get(i + 1) : null;
        }));
    }

    private static <T> Set<T> set(T... values) {
        return new HashSet<>(Arrays.asList(values));
    }

    /** The values of one getter over the rows linked to a config or filter, sorted. */
    private List<Object> column(Class<? extends RawEntity<Integer>> type, String ref, int id, String getter) throws Exception {
        List<Object> out = new ArrayList<>();
        // ref is joined into the where clause as a column name, while id is bound as the
        // parameter.
        for (Object row : ao.find(type, Query.select().where(ref + " = ?", id))) {
            out.add(type.getMethod(getter).invoke(row));
        }
        // sort(null) uses natural order, so expected lists are written ascending, as in
        // List.of(1L, 3L).
        out.sort(null);
        return out;
    }

    @Test
    public void configsForIssueAreEnabledAndListBothItsProjectAndIssueType() {
        // The issue below has project 1 and type t1: match lists both, otherType has the project
        // but only t2, otherProject has t1 but only project 2, and disabled matches both yet is
        // never activated.
        ConfigModel match = config("match", set(1L, 2L), set("t1", "t3"), List.of());
        ConfigModel otherType = config("otherType", set(1L), set("t2"), List.of());
        ConfigModel otherProject = config("otherProject", set(2L), set("t1"), List.of());
        config("disabled", set(1L), set("t1"), List.of());
        for (ConfigModel c : List.of(match, otherType, otherProject)) {
            configs.activate(c.getId(), true);
        }
        Issue issue = fake(Issue.class, "getProjectId", 1L, "getIssueTypeId", "t1");
        List<ConfigModel> found = configs.getConfigModels(issue);
        assertEquals(1, found.size());
        assertEquals(match.getId(), found.get(0).getId());
    }

    @Test
    public void configUpdateReconcilesProjectIssueTypeAndFilterLinks() throws Exception {
        int f1 = filters.create("f1", set(), set()).getId();
        int f2 = filters.create("f2", set(), set()).getId();
        int f3 = filters.create("f3", set(), set()).getId();
        ConfigModel c = config("c", set(1L, 2L), set("a", "b"), List.of(f1, f3));
        // Adds a second link row for project 1, type b and filter f1, each already linked by
        // create, so the update must also leave exactly one row for a value stored twice.
        ConfigToProject p = ao.create(ConfigToProject.class);
        p.setProjectId(1L);
        p.setConfigEntity(c.getConfigEntity());
        p.save();
        ConfigToIssueType t = ao.create(ConfigToIssueType.class);
        t.setIssueTypeId("b");
        t.setConfigEntity(c.getConfigEntity());
        t.save();
        ConfigToFilter f = ao.create(ConfigToFilter.class);
        f.setFilterEntity(filters.getFilterModel(f1).getFilterEntity());
        f.setConfigEntity(c.getConfigEntity());
        f.save();

        // Projects go from {1, 2} to {1, 3}, types from {a, b} to {b, c} and filters from [f1, f3]
        // to [f1, f2]: each kept value ends with one row, each dropped value loses its rows, each
        // new value gains one.
        configs.update(c.getId(), "c", "", set(1L, 3L), set("b", "c"), false, "current", "jql", "", "", "",
                List.of(f1, f2), false, false, false, false, false, false, false, Collections.emptySet());

        assertEquals(List.of(1L, 3L), column(ConfigToProject.class, "CONFIG_ENTITY_ID", c.getId(), "getProjectId"));
        assertEquals(List.of("b", "c"), column(ConfigToIssueType.class, "CONFIG_ENTITY_ID", c.getId(), "getIssueTypeId"));
        List<Object> filterIds = new ArrayList<>();
        // Filter links hold an entity rather than an id, so the ids are read through
        // getFilterEntity instead of column.
        for (ConfigToFilter row : ao.find(ConfigToFilter.class, Query.select().where("CONFIG_ENTITY_ID = ?", c.getId()))) {
            filterIds.add(row.getFilterEntity().getID());
        }
        filterIds.sort(null);
        assertEquals(List.of(f1, f2), filterIds);
    }

    @Test
    public void fieldPairUpdateKeepsListedPairsAndDeletesTheRest() throws Exception {
        FieldPairService pairs = new FieldPairService(ao);
        ConfigModel c = config("c", set(1L), set("a"), List.of());
        ConfigModel other = config("other", set(1L), set("a"), List.of());
        pairs.create("summary", "summary", c);
        pairs.create("priority", "priority", c);
        pairs.create("priority", "priority", other);
        // A second summary pair for c, stored straight into the table beside the one create made.
        FieldPairEntity repeat = ao.create(FieldPairEntity.class);
        repeat.setSourceField("summary");
        repeat.setDestinationField("summary");
        repeat.setConfigEntity(c.getConfigEntity());
        repeat.save();

        // Expected afterwards: one summary pair and a new duedate pair for c, the priority pair of
        // c gone, and the priority pair of other untouched.
        pairs.update(List.of(new FieldPairModel("summary", "summary"), new FieldPairModel("duedate", "duedate")), c);

        assertEquals(List.of("duedate", "summary"), column(FieldPairEntity.class, "CONFIG_ENTITY_ID", c.getId(), "getSourceField"));
        assertEquals(List.of("priority"), column(FieldPairEntity.class, "CONFIG_ENTITY_ID", other.getId(), "getSourceField"));
    }

    @Test
    public void linkIsStoredOnceEitherWayAndWorksFromBothEnds() {
        CommentLinkService comments = new CommentLinkService(ao);
        AttachmentLinkService attachments = new AttachmentLinkService(ao);
        // Calls in both directions and a repeat still leave 5 linked to 7 once, readable from
        // either end; attachment links are kept apart, so the one on 5 and 7 neither shows among
        // comment links nor goes with dropLink.
        comments.makeLink(5, 7);
        comments.makeLink(7, 5);
        comments.makeLink(5, 7);
        comments.makeLink(5, 9);
        attachments.makeLink(5, 7);

        assertEquals(List.of(7L, 9L), comments.getLinks(5L));
        assertEquals(List.of(5L), comments.getLinks(7L));
        // dropLink(7) removes the link whichever side 7 was stored on, leaving 5 linked only to 9.
        comments.dropLink(7);
        assertEquals(List.of(9L), comments.getLinks(5L));
        assertEquals(List.of(), comments.getLinks(7L));
        assertEquals(List.of(7L), attachments.getLinks(5L));
    }

    @Test
    public void invertedConditionPassesWhenTheComparisonFails() {
        Issue issue = fake(Issue.class, "getSummary", "Build it");
        // The last argument inverts the result: the summary contains Build, so the plain condition
        // passes and the inverted one fails.
        assertTrue(new FilterConditionModel("summary", "contains", "Build", false).checkIssue(issue));
        assertFalse(new FilterConditionModel("summary", "contains", "Build", true).checkIssue(issue));
    }

    @Test
    public void filterDeleteRemovesItsDependentRows() {
        // gone owns two project rows, one issue-type row, one condition and one config link, and
        // kept has one of each, so both halves of the check below have rows to count.
        FilterModel gone = filters.create("gone", set(1L, 2L), set("a"));
        FilterModel kept = filters.create("kept", set(1L), set("a"));
        for (FilterModel f : List.of(gone, kept)) {
            filters.updateConditions(f, List.of(new FilterConditionModel("summary", "equals", "x", false)));
        }
        config("c", set(1L), set("a"), List.of(gone.getId(), kept.getId()));

        filters.delete(gone.getId());

        for (Class<? extends RawEntity<Integer>> type : List.of(ConfigToFilter.class, FilterToProject.class,
                FilterToIssueType.class, FilterCondition.class)) {
            assertEquals(0, ao.count(type, Query.select().where("FILTER_ENTITY_ID = ?", gone.getId())));
            assertTrue(ao.count(type, Query.select().where("FILTER_ENTITY_ID = ?", kept.getId())) > 0);
        }
        // The config that used the deleted filter stays stored.
        assertEquals(1, ao.count(ConfigEntity.class));
    }
}
