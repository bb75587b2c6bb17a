package ru.teltenia.jira.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.HashSet;
import java.util.List;

import org.junit.Test;

import ru.teltenia.jira.tree.exception.TreeOptionException;
import ru.teltenia.jira.tree.manager.TreeSchemaManagerImpl;
import ru.teltenia.jira.tree.model.TreeOption;
import ru.teltenia.jira.tree.model.TreeSchema;

/**
 * The tree's own rules through TreeOptionService and TreeSchemaManagerImpl.
 */
public class TreeOptionRulesTest extends TreeTestBase {

    @Test
    public void createWithSiblingNameThrows() throws TreeOptionException {
        TreeSchema s = schema("s", "A", "A/B");
        try {
            options.create(s, "b", option(s, "A"));
            fail("a sibling has that name");
        } catch (TreeOptionException e) {
            assertNotNull(e.getMessage());
        }
        assertEquals("B", options.create(s, "B", null).getPath());
    }

    @Test
    public void renameToSiblingNameThrows() throws TreeOptionException {
        TreeSchema s = schema("s", "A", "A/B", "A/C");
        try {
            options.update(option(s, "A/C").getId(), "B");
            fail("a sibling has that name");
        } catch (TreeOptionException e) {
            assertEquals("A/C", options.get(option(s, "A/C").getId()).getPath());
        }
    }

    @Test
    public void pathsFollowRename() throws TreeOptionException {
        TreeSchema s = schema("s", "A", "A/B", "A/B/C");
        options.update(option(s, "A").getId(), "X");
        assertEquals(List.of("X", "X/B", "X/B/C"), paths(s));
    }

    @Test
    public void pathsFollowMove() throws TreeOptionException {
        TreeSchema s = schema("s", "A", "A/B", "A/B/C", "D", "D/E");
        TreeOption e = option(s, "D/E");
        options.move(option(s, "A/B"), option(s, "D").getId(), e.getId());
        assertEquals(List.of("A", "D", "D/E", "D/B", "D/B/C"), paths(s));
        assertEquals("D/B", option(s, "D/B/C").getParent().getPath());
    }

    @Test
    public void sortOneLevelByName() throws TreeOptionException {
        TreeSchema s = schema("s", "c", "A", "b", "b/z", "b/y");
        options.sort(s, null, false, false, new HashSet<>());
        assertEquals(List.of("A", "b", "b/z", "b/y", "c"), paths(s));
        options.sort(s, null, true, false, new HashSet<>());
        assertEquals(List.of("c", "b", "b/z", "b/y", "A"), paths(s));
    }

    @Test
    public void sortAllGenerations() throws TreeOptionException {
        TreeSchema s = schema("s", "c", "b", "b/z", "b/y", "b/y/2", "b/y/1");
        options.sort(s, null, false, true, new HashSet<>());
        assertEquals(List.of("b", "b/y", "b/y/1", "b/y/2", "b/z", "c"), paths(s));
        options.sort(s, option(s, "b").getId(), true, true, new HashSet<>());
        assertEquals(List.of("b", "b/z", "b/y", "b/y/2", "b/y/1", "c"), paths(s));
    }

    @Test
    public void deleteRemovesSubtree() throws TreeOptionException {
        TreeSchema s = schema("s", "A", "A/B", "A/B/C", "D");
        int c = option(s, "A/B/C").getId();
        options.delete(option(s, "A").getId());
        assertEquals(List.of("D"), paths(s));
        assertNull(options.get(c));
    }

    @Test
    public void validOptionMapsToOtherSchemaByUuid() throws TreeOptionException {
        TreeSchema left = schema("left", "A", "A/B");
        TreeSchema right = schemas.create("right");
        TreeOption a = options.create(right, "A2", null, option(left, "A").getUUID(), true);
        TreeOption b = options.create(right, "B2", a, option(left, "A/B").getUUID(), true);
        TreeSchemaManagerImpl manager = new TreeSchemaManagerImpl(null, key -> key, ao);
        assertEquals(b, manager.getValidOption(right, option(left, "A/B")));
        assertEquals(a, manager.getValidOption(right.getId(), option(left, "A").getStringId()));
        assertEquals(a, manager.getValidOption(right, a));
        assertNull(manager.getValidOption(left, options.create(right, "new", null)));
    }
}
