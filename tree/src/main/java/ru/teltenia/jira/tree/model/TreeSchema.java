package ru.teltenia.jira.tree.model;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;

import java.util.List;

import ru.teltenia.jira.tree.Constants;
import ru.teltenia.jira.tree.admin.entity.TreeSchemaEntity;

/**
 * A named tree of options, wrapping its entity. Two schemas are equal when their ids are.
 */
public class TreeSchema {
    private final TreeSchemaEntity entity;

    public TreeSchema(TreeSchemaEntity entity) {
        this.entity = entity;
    }

    public TreeSchemaEntity getEntity() {
        return entity;
    }

    public int getId() {
        return entity.getID();
    }

    public String getName() {
        return entity.getName();
    }

    public String getUUID() {
        return entity.getUUID();
    }

    /**
     * The admin page that edits this schema, on the host's base URL.
     */
    public String getEditUrl() {
        JiraBaseUrls baseUrls = ComponentAccessor.getComponent(JiraBaseUrls.class);
        return baseUrls.baseUrl() + Constants.SERVLET_SCHEMA_EDIT_URL + "?id=" + getId();
    }

    /**
     * The root options in sibling order.
     */
    public List<TreeOption> getOptions() {
        return TreeOption.ordered(entity.getOptions());
    }

    @Override
    public int hashCode() {
        return entity.getID();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TreeSchema && ((TreeSchema) o).getId() == getId();
    }
}
