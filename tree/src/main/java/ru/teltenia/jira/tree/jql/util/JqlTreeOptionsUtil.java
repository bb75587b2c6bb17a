package ru.teltenia.jira.tree.jql.util;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import ru.teltenia.jira.tree.jql.TreeJqlFunction;
import ru.teltenia.jira.tree.manager.TreeSchemaManager;
import ru.teltenia.jira.tree.model.TreeOption;
import ru.teltenia.jira.tree.model.TreeSchema;

/**
 * Finds the options that JQL values name. A value names an option by id (digits, or an
 * "in_tree_N" literal of TreeJqlFunction), by path or by name; paths and names compare without
 * case. An id that finds an option wins; otherwise every option of that path or name is named.
 */
@Component
public class JqlTreeOptionsUtil {

    private final TreeSchemaManager schemaManager;

    @Autowired
    public JqlTreeOptionsUtil(TreeSchemaManager schemaManager) {
        this.schemaManager = schemaManager;
    }

    public TreeOption getOptionById(Integer id) {
        return schemaManager.getOptionById(id);
    }

    public TreeSchema getSchema(FieldConfigScheme fieldConfigScheme) {
        return schemaManager.getSchema(fieldConfigScheme);
    }

    /**
     * The options the text names, in any schema.
     */
    public List<TreeOption> getOptions(String text) {
        return getOptions(text, null, true);
    }

    /**
     * The options a literal of a clause on the field names; paths and names are looked up in the
     * field's schemas, names only with byName. An empty literal names none.
     */
    public List<TreeOption> getOptions(CustomField field, ApplicationUser user, QueryLiteral literal, boolean byName) {
        if (literal == null || literal.isEmpty()) return new ArrayList<>();
        return getOptions(literal.asString(), field, byName);
    }

    private List<TreeOption> getOptions(String text, CustomField field, boolean byName) {
        List<TreeOption> out = new ArrayList<>();
        if (text == null || text.isEmpty()) return out;
        Integer id = TreeJqlFunction.getIdFromLiteral(text);
        TreeOption byId = id == null ? null : getOptionById(id);
        if (byId != null) {
            out.add(byId);
            return out;
        }
        Set<TreeOption> candidates = new LinkedHashSet<>(findByName(field, text.substring(text.lastIndexOf('/') + 1)));
        if (byName) candidates.addAll(findByName(field, text));
        for (TreeOption option : candidates) {
            if (option.getPath().equalsIgnoreCase(text) || (byName && option.getName().equalsIgnoreCase(text))) {
                out.add(option);
            }
        }
        return out;
    }

    private List<TreeOption> findByName(CustomField field, String name) {
        return field == null ? schemaManager.findOptionByName(name, 0, 0) : schemaManager.findOptionByName(field, name, 0);
    }
}
