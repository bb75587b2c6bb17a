package ru.teltenia.jira.tree;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import jira.standin.AoStore;

import org.junit.Before;

import ru.teltenia.jira.tree.admin.entity.TreeContextEntity;
import ru.teltenia.jira.tree.admin.entity.TreeOptionEntity;
import ru.teltenia.jira.tree.admin.entity.TreeSchemaEntity;
import ru.teltenia.jira.tree.admin.service.TreeOptionService;
import ru.teltenia.jira.tree.admin.service.TreeSchemaService;
import ru.teltenia.jira.tree.exception.TreeOptionException;
import ru.teltenia.jira.tree.model.TreeOption;
import ru.teltenia.jira.tree.model.TreeSchema;

/**
 * Each test gets its own H2 database with the tree's tables, and services over it.
 */
public abstract class TreeTestBase {
    protected AoStore ao;
    protected TreeSchemaService schemas;
    protected TreeOptionService options;

    @Before
    public void setUpStore() {
        ao = new AoStore(AoStore.memoryDatabase("tree" + UUID.randomUUID()), "AO_TREETEST");
        ao.migrate(TreeSchemaEntity.class, TreeOptionEntity.class, TreeContextEntity.class);
        schemas = new TreeSchemaService(ao);
        options = new TreeOptionService(ao, key -> key);
    }

    /** A schema with options given by path ("A", "A/B", ...), parents first. */
    protected TreeSchema schema(String name, String... paths) throws TreeOptionException {
        TreeSchema schema = schemas.create(name);
        for (String path : paths) {
            int slash = path.lastIndexOf('/');
            options.create(schema, path.substring(slash + 1), slash < 0 ? null : option(schema, path.substring(0, slash)));
        }
        return schema;
    }

    protected TreeOption option(TreeSchema schema, String path) {
        for (TreeOption o : options.getForSchema(schema, 0)) {
            if (o.getPath().equals(path)) return o;
        }
        return null;
    }

    /** Every path of the schema in tree order (depth first, siblings in order). */
    protected List<String> paths(TreeSchema schema) {
        List<String> out = new ArrayList<>();
        addPaths(schemas.get(schema.getId()).getOptions(), out);
        return out;
    }

    private void addPaths(List<TreeOption> level, List<String> out) {
        for (TreeOption o : level) {
            out.add(o.getPath());
            addPaths(o.getChildren(), out);
        }
    }
}
