package ru.teltenia.jira.tree.jql.resolver;

import java.util.ArrayList;
import java.util.List;

import ru.teltenia.jira.tree.jql.util.JqlTreeOptionsUtil;
import ru.teltenia.jira.tree.manager.TreeSchemaManager;
import ru.teltenia.jira.tree.model.TreeOption;

/**
 * Turns a JQL value into the values the indexer stores for the options it names: their ids.
 */
public class CustomFieldTreeOptionResolver {

    private final JqlTreeOptionsUtil jqlTreeOptionsUtil;

    public CustomFieldTreeOptionResolver(TreeSchemaManager schemaManager) {
        this.jqlTreeOptionsUtil = new JqlTreeOptionsUtil(schemaManager);
    }

    /**
     * The string ids of the options an id, path or name names, in any schema (see JqlTreeOptionsUtil).
     */
    public List<String> getIndexedValues(String rawValue) {
        List<String> out = new ArrayList<>();
        for (TreeOption option : jqlTreeOptionsUtil.getOptions(rawValue)) {
            out.add(option.getStringId());
        }
        return out;
    }
}
