/*
 * Tests option rules of the tree against a fresh in-memory store per test. setUpStore builds the
 * store, creates the three tree tables and the two services over it. The schema, option and paths
 * helpers build a tree from path strings and read it back in tree order. Each test then changes
 * the tree through TreeOptionService and checks the resulting paths, or the option mapping of
 * TreeSchemaManagerImpl.
 */
package ru.teltenia.jira.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import jira.standin.AoStore;

import org.junit.Before;
import org.junit.Test;

import ru.teltenia.jira.tree.admin.entity.TreeContextEntity;
import ru.teltenia.jira.tree.admin.entity.TreeOptionEntity;
import ru.teltenia.jira.tree.admin.entity.TreeSchemaEntity;
import ru.teltenia.jira.tree.admin.service.TreeOptionService;
import ru.teltenia.jira.tree.admin.service.TreeSchemaService;
import ru.teltenia.jira.tree.exception.TreeOptionException;
import ru.teltenia.jira.tree.manager.TreeSchemaManagerImpl;
import ru.teltenia.jira.tree.model.TreeOption;
import ru.teltenia.jira.tree.model.TreeSchema;

/**
 * The tree's own rules that the admin REST does not show, through TreeOptionService and
 * TreeSchemaManagerImpl. Each test gets its own H2 database with the tree's tables.
 */
public class TreeOptionRulesTest {
    private AoStore ao;
    private TreeSchemaService schemas;
    private TreeOptionService options;

    @Before
    public void setUpStore() {
        // The random part of the database name keeps tests apart, so options from one test never
        // affect another's paths or sibling-name checks.
        ao = new AoStore(AoStore.memoryDatabase("tree" + UUID.randomUUID()), "AO_TREETEST");
        // Tables must exist before the services below use them.
        ao.migrate(TreeSchemaEntity.class, TreeOptionEntity.class, TreeContextEntity.class);
        schemas = new TreeSchemaService(ao);
        options = new TreeOptionService(ao, key -> key);
    }

    /** A schema with options given by path ("A", "A/B", ...), parents first. */
    private TreeSchema schema(String name, String... paths) throws TreeOptionException {
        TreeSchema schema = schemas.create(name);
        for (String path : paths) {
            // The parent is found by the text before the last slash, so paths must come parents
            // first. If "A/B" were listed before "A", option would find nothing and pass null, and
            // B would be created at the root, as create with a null parent does for "B" in
            // createWithSiblingNameThrows.
            int slash = path.lastIndexOf('/');
            options.create(schema, path.substring(slash + 1), slash < 0 ? null : option(schema, path.substring(0, slash)));
        }
        return schema;
    }

    private TreeOption option(TreeSchema schema, String path) {
        // Paths are compared with case, and the first match wins. Null means no option of the
        // schema has that path.
        for (TreeOption o : options.getForSchema(schema, 0)) {
            if (o.getPath().equals(path)) return o;
        }
        return null;
    }

    /** Every path of the schema in tree order (depth first, siblings in order). */
    private List<String> paths(TreeSchema schema) {
        List<String> out = new ArrayList<>();
        // Loads the schema again by id before walking it from its root options.
        addPaths(schemas.get(schema.getId()).getOptions(), out);
        return out;
    }

    private void addPaths(List<TreeOption> level, List<String> out) {
        // Depth first: each option, then its whole subtree, siblings in their stored order.
        for (TreeOption o : level) {
            out.add(o.getPath());
            addPaths(o.getChildren(), out);
        }
    }

    @Test
    public void createWithSiblingNameThrows() throws TreeOptionException {
        TreeSchema s = schema("s", "A", "A/B");
        try {
            // The sibling check ignores case: "b" collides with "B" under A. Another "B" at the
            // root is allowed because the rule applies per level.
            options.create(s, "b", option(s, "A"));
            fail("a sibling has that name");
        } catch (TreeOptionException e) {
            assertNotNull(e.getMessage());
        }
        assertEquals("B", options.create(s, "B", null).getPath());
    }

    @Test
    public void pathsFollowRename() throws TreeOptionException {
        TreeSchema s = schema("s", "A", "A/B", "A/B/C");
        // Renaming only the root rewrites the paths of all its descendants.
        options.update(option(s, "A").getId(), "X");
        assertEquals(List.of("X", "X/B", "X/B/C"), paths(s));
    }

    @Test
    public void pathsFollowMove() throws TreeOptionException {
        TreeSchema s = schema("s", "A", "A/B", "A/B/C", "D", "D/E");
        TreeOption e = option(s, "D/E");
        // B goes under D after its sibling E, taking C along, so C's path becomes "D/B/C".
        options.move(option(s, "A/B"), option(s, "D").getId(), e.getId());
        assertEquals(List.of("A", "D", "D/E", "D/B", "D/B/C"), paths(s));
    }

    @Test
    public void sortOneLevelByName() throws TreeOptionException {
        TreeSchema s = schema("s", "c", "A", "b", "b/z", "b/y");
        // A null parent with the flags false sorts only the root level, without case (A, b, c).
        // b's children keep their created order, z then y.
        options.sort(s, null, false, false, new HashSet<>());
        assertEquals(List.of("A", "b", "b/z", "b/y", "c"), paths(s));
    }

    @Test
    public void deleteRemovesSubtree() throws TreeOptionException {
        TreeSchema s = schema("s", "A", "A/B", "A/B/C", "D");
        int c = option(s, "A/B/C").getId();
        // Deleting A removes B and C with it, and C's id no longer finds an option.
        options.delete(option(s, "A").getId());
        assertEquals(List.of("D"), paths(s));
        assertNull(options.get(c));
    }

    @Test
    public void validOptionMapsToOtherSchemaByUuid() throws TreeOptionException {
        TreeSchema left = schema("left", "A", "A/B");
        TreeSchema right = schemas.create("right");
        // The right options reuse the UUIDs of the left options A and A/B. getValidOption maps a
        // left option to the right option with the same UUID. An option with its own new UUID has
        // no counterpart in left and gives null.
        TreeOption a = options.create(right, "A2", null, option(left, "A").getUUID(), true);
        TreeOption b = options.create(right, "B2", a, option(left, "A/B").getUUID(), true);
        TreeSchemaManagerImpl manager = new TreeSchemaManagerImpl(null, key -> key, ao);
        assertEquals(b, manager.getValidOption(right, option(left, "A/B")));
        assertNull(manager.getValidOption(left, options.create(right, "new", null)));
    }
}
