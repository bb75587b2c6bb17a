package ru.teltenia.jira.fsync.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.issue.Issue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jira.standin.AoStore;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import org.junit.Test;

import ru.teltenia.jira.fsync.entities.ConfigEntity;
import ru.teltenia.jira.fsync.entities.ConfigToFilter;
import ru.teltenia.jira.fsync.entities.ConfigToIssueType;
import ru.teltenia.jira.fsync.entities.ConfigToProject;
import ru.teltenia.jira.fsync.entities.ErrorEntity;
import ru.teltenia.jira.fsync.entities.FieldPairEntity;
import ru.teltenia.jira.fsync.entities.FilterCondition;
import ru.teltenia.jira.fsync.entities.FilterToIssueType;
import ru.teltenia.jira.fsync.entities.FilterToProject;
import ru.teltenia.jira.fsync.models.ConfigModel;
import ru.teltenia.jira.fsync.models.ErrorModel;
import ru.teltenia.jira.fsync.models.FieldPairModel;
import ru.teltenia.jira.fsync.models.FilterConditionModel;
import ru.teltenia.jira.fsync.models.FilterModel;

/** The plugin's services on the stand-in store, one test per rule. */
public class ServicesTest {
    private final AoStore ao = AoTestSupport.store();
    private final ConfigService configs = new ConfigService(ao);
    private final FilterService filters = new FilterService(ao);

    private ConfigModel config(String name, Set<Long> projects, Set<String> types, List<Integer> filterIds) {
        return configs.create(name, "", projects, types, false, "current", "jql", "", "", "", filterIds,
                false, false, false, false, false, false, false, Collections.emptySet());
    }

    private static <T> Set<T> set(T... values) {
        return new HashSet<>(Arrays.asList(values));
    }

    /** The values of one getter over the rows linked to a config or filter, sorted. */
    private List<Object> column(Class<? extends RawEntity<Integer>> type, String ref, int id, String getter) throws Exception {
        List<Object> out = new ArrayList<>();
        for (Object row : ao.find(type, Query.select().where(ref + " = ?", id))) {
            out.add(type.getMethod(getter).invoke(row));
        }
        out.sort(null);
        return out;
    }

    @Test
    public void configsForIssueAreEnabledAndListBothItsProjectAndIssueType() {
        ConfigModel match = config("match", set(1L, 2L), set("t1", "t3"), List.of());
        ConfigModel otherType = config("otherType", set(1L), set("t2"), List.of());
        ConfigModel otherProject = config("otherProject", set(2L), set("t1"), List.of());
        config("disabled", set(1L), set("t1"), List.of());
        for (ConfigModel c : List.of(match, otherType, otherProject)) {
            configs.activate(c.getId(), true);
        }
        Issue issue = AoTestSupport.fake(Issue.class, "getProjectId", 1L, "getIssueTypeId", "t1");
        List<ConfigModel> found = configs.getConfigModels(issue);
        assertEquals(1, found.size());
        assertEquals(match.getId(), found.get(0).getId());
        assertEquals(List.of("disabled", "match", "otherProject", "otherType"),
                configs.getConfigModels().stream().map(ConfigModel::getName).toList());
    }

    @Test
    public void configUpdateReconcilesProjectIssueTypeAndFilterLinks() throws Exception {
        int f1 = filters.create("f1", set(), set()).getId();
        int f2 = filters.create("f2", set(), set()).getId();
        int f3 = filters.create("f3", set(), set()).getId();
        ConfigModel c = config("c", set(1L, 2L), set("a", "b"), List.of(f1, f3));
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

        configs.update(c.getId(), "c", "", set(1L, 3L), set("b", "c"), false, "current", "jql", "", "", "",
                List.of(f1, f2), false, false, false, false, false, false, false, Collections.emptySet());

        assertEquals(List.of(1L, 3L), column(ConfigToProject.class, "CONFIG_ENTITY_ID", c.getId(), "getProjectId"));
        assertEquals(List.of("b", "c"), column(ConfigToIssueType.class, "CONFIG_ENTITY_ID", c.getId(), "getIssueTypeId"));
        List<Object> filterIds = new ArrayList<>();
        for (ConfigToFilter row : ao.find(ConfigToFilter.class, Query.select().where("CONFIG_ENTITY_ID = ?", c.getId()))) {
            filterIds.add(row.getFilterEntity().getID());
        }
        filterIds.sort(null);
        assertEquals(List.of(f1, f2), filterIds);
        assertEquals(set(1L, 3L), configs.getConfigModel(c.getId()).getProjectIds());
    }

    @Test
    public void fieldPairUpdateKeepsListedPairsAndDeletesTheRest() throws Exception {
        FieldPairService pairs = new FieldPairService(ao);
        ConfigModel c = config("c", set(1L), set("a"), List.of());
        ConfigModel other = config("other", set(1L), set("a"), List.of());
        pairs.create("summary", "summary", c);
        pairs.create("priority", "priority", c);
        pairs.create("priority", "priority", other);
        FieldPairEntity repeat = ao.create(FieldPairEntity.class);
        repeat.setSourceField("summary");
        repeat.setDestinationField("summary");
        repeat.setConfigEntity(c.getConfigEntity());
        repeat.save();

        pairs.update(List.of(new FieldPairModel("summary", "summary"), new FieldPairModel("duedate", "duedate")), c);

        assertEquals(List.of("duedate", "summary"), column(FieldPairEntity.class, "CONFIG_ENTITY_ID", c.getId(), "getSourceField"));
        assertEquals(List.of("priority"), column(FieldPairEntity.class, "CONFIG_ENTITY_ID", other.getId(), "getSourceField"));
    }

    @Test
    public void linkIsStoredOnceEitherWayAndWorksFromBothEnds() {
        CommentLinkService comments = new CommentLinkService(ao);
        AttachmentLinkService attachments = new AttachmentLinkService(ao);
        comments.makeLink(5, 7);
        comments.makeLink(7, 5);
        comments.makeLink(5, 7);
        comments.makeLink(5, 9);
        attachments.makeLink(5, 7);

        assertEquals(List.of(7L, 9L), comments.getLinks(5L));
        assertEquals(List.of(5L), comments.getLinks(7L));
        comments.dropLink(7);
        assertEquals(List.of(9L), comments.getLinks(5L));
        assertEquals(List.of(), comments.getLinks(7L));
        assertEquals(List.of(7L), attachments.getLinks(5L));
    }

    @Test
    public void errorsPageNewestFirstAndFilterByConfig() {
        ErrorService errors = new ErrorService(ao);
        ConfigModel a = config("a", set(1L), set("t"), List.of());
        ConfigModel b = config("b", set(1L), set("t"), List.of());
        for (int i = 0; i < 5; i++) {
            errors.create("S-" + i, "D-" + i, "admin", "failed " + i, i % 2 == 0 ? a : b);
        }
        // Error i is recorded at time i, so later errors are newer.
        for (ErrorEntity e : ao.find(ErrorEntity.class)) {
            e.setCreated(new Date(1_000_000L * Integer.parseInt(e.getSourceIssue().substring(2))));
            e.save();
        }

        assertEquals(List.of("S-4", "S-3"), sources(errors.getErrors(0, 2, null)));
        assertEquals(List.of("S-2", "S-1"), sources(errors.getErrors(2, 2, null)));
        assertEquals(List.of("S-4", "S-2", "S-0"), sources(errors.getErrors(0, 10, a.getId())));
        assertEquals(2, errors.getErrorsSize(b.getId()));
        assertEquals(5, errors.getErrorsSize(null));
        errors.truncate();
        assertEquals(0, errors.getErrorsSize(null));
    }

    private static List<String> sources(List<ErrorModel> errors) {
        return errors.stream().map(ErrorModel::getSourceIssue).toList();
    }

    @Test
    public void filterDeleteRemovesItsDependentRows() {
        FilterModel gone = filters.create("gone", set(1L, 2L), set("a"));
        FilterModel kept = filters.create("kept", set(1L), set("a"));
        for (FilterModel f : List.of(gone, kept)) {
            filters.updateConditions(f, List.of(new FilterConditionModel("summary", "equals", "x", false)));
        }
        ConfigModel c = config("c", set(1L), set("a"), List.of(gone.getId(), kept.getId()));

        filters.delete(gone.getId());

        for (Class<? extends RawEntity<Integer>> type : List.of(ConfigToFilter.class, FilterToProject.class,
                FilterToIssueType.class, FilterCondition.class)) {
            assertEquals(0, ao.count(type, Query.select().where("FILTER_ENTITY_ID = ?", gone.getId())));
            assertTrue(ao.count(type, Query.select().where("FILTER_ENTITY_ID = ?", kept.getId())) > 0);
        }
        assertEquals(null, filters.getFilterModel(gone.getId()));
        assertEquals(List.of(kept.getId()), configs.getConfigModel(c.getId()).getFilterModelIds());
        assertEquals(1, ao.count(ConfigEntity.class));
    }
}
