/*
 * Contract for looking up tree schemas, tree contexts and tree options, linked to Jira custom
 * fields through their field config schemes. Callers resolve a field or config scheme to a schema,
 * then search or validate options within it.
 */
package ru.teltenia.jira.tree.manager;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;

import java.util.Collection;
import java.util.List;

import ru.teltenia.jira.tree.model.TreeContext;
import ru.teltenia.jira.tree.model.TreeOption;
import ru.teltenia.jira.tree.model.TreeSchema;

public interface TreeSchemaManager {

    TreeSchema getSchema(int id);

    /**
     * Schemas are looked up by the config scheme's id.
     */
    TreeSchema getSchema(FieldConfigScheme fieldConfigScheme);

    TreeSchema getSchema(FieldConfig fieldConfig);

    TreeContext getContext(FieldConfigScheme fieldConfigScheme);

    TreeContext getContext(Integer contextId);

    List<TreeContext> findContexts(CustomField customfield);

    TreeOption getOptionById(Integer optionId);

    TreeOption getOptionByName(TreeSchema schema, String name);

    List<TreeOption> findOptionByName(CustomField customField, String optionName, int limit);

    /**
     * The implementation forwards to the paged overload with offset 0.
     */
    @Deprecated
    List<TreeOption> findOptionByName(String optionName, int limit);

    List<TreeOption> findOptionByName(String optionName, int limit, int offset);

    /**
     * The implementation returns an empty list without querying when schemaIds is null or empty,
     * or prefix is null or empty.
     */
    List<TreeOption> findOptionByPrefix(Collection<Integer> schemaIds, String prefix, int limit);

    List<TreeOption> getOptions(int limit);

    List<TreeOption> getOptions(TreeSchema schema, int limit);

    List<TreeOption> getRootOptionsForField(CustomField customField);

    List<TreeOption> getValidOptions(TreeSchema schema, Collection<TreeOption> options);

    /**
     * Each entry in optionIds is an option id, given either as a String or as an Integer.
     */
    List<TreeOption> getValidOptions(Integer schemaId, Collection<Object> optionIds);

    TreeOption getValidOption(TreeSchema schema, TreeOption option);

    /**
     * optionId is a String or an Integer. A String is parsed as a number, and a null schemaId
     * returns the option without any schema check.
     */
    TreeOption getValidOption(Integer schemaId, Object optionId);

    List<String> getIds(List<TreeOption> options);

    boolean nameExists(String optionName);

    boolean idExists(Integer optionId);

    /**
     * byPath selects how query is matched; limit and offset page the result, and countOptions
     * takes the same filters for the total.
     */
    List<TreeOption> findOptions(TreeSchema treeSchema, String query, Boolean byPath, int limit, int offset);

    Integer countOptions(TreeSchema treeSchema, String query, Boolean byPath);
}
