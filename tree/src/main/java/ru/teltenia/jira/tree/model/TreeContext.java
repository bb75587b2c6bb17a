package ru.teltenia.jira.tree.model;

import ru.teltenia.jira.tree.admin.entity.TreeContextEntity;

/**
 * The tree settings of one field config scheme: its schema and display flags. An unset flag reads
 * as false. Two contexts are equal when their ids are.
 */
public class TreeContext {
    private final TreeContextEntity entity;

    public TreeContext(TreeContextEntity entity) {
        this.entity = entity;
    }

    public TreeContextEntity getEntity() {
        return entity;
    }

    public int getId() {
        return entity.getID();
    }

    public Long getFieldConfigSchemeId() {
        return entity.getFieldConfig();
    }

    public TreeSchema getSchema() {
        return new TreeSchema(entity.getSchema());
    }

    public boolean showPath() {
        return Boolean.TRUE.equals(entity.getShowPath());
    }

    public boolean searchEnable() {
        return Boolean.TRUE.equals(entity.getSearchEnable());
    }

    public boolean selectChildren() {
        return Boolean.TRUE.equals(entity.getSelectChildren());
    }

    public boolean selectParents() {
        return Boolean.TRUE.equals(entity.getSelectParents());
    }

    public boolean isRestTree() {
        return Boolean.TRUE.equals(entity.getRestTree());
    }

    @Override
    public int hashCode() {
        return entity.getID();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TreeContext && ((TreeContext) o).getId() == getId();
    }
}
