package ru.teltenia.jira.tree.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import ru.teltenia.jira.tree.admin.entity.TreeOptionEntity;

/**
 * One node of a tree schema, wrapping its entity. The path joins the names from the root down
 * with "/", so option "C" under "B" under root "A" has the path "A/B/C".
 */
public class TreeOption {
    private final TreeOptionEntity entity;

    public TreeOption(TreeOptionEntity entity) {
        this.entity = entity;
    }

    /**
     * Wraps the entities in sibling order: by sequence, then by id.
     */
    public static List<TreeOption> ordered(TreeOptionEntity[] entities) {
        List<TreeOptionEntity> sorted = new ArrayList<>(Arrays.asList(entities));
        sorted.sort(Comparator.comparing((TreeOptionEntity e) -> e.getSequence() == null ? 0 : e.getSequence())
                .thenComparing(TreeOptionEntity::getID));
        List<TreeOption> out = new ArrayList<>();
        for (TreeOptionEntity e : sorted) {
            out.add(new TreeOption(e));
        }
        return out;
    }

    public TreeOptionEntity getEntity() {
        return entity;
    }

    public int getId() {
        return entity.getID();
    }

    public String getStringId() {
        return String.valueOf(entity.getID());
    }

    public String getName() {
        return entity.getName();
    }

    public String getPath() {
        return entity.getPath();
    }

    public String getUUID() {
        return entity.getUUID();
    }

    /**
     * An option with no stored flag counts as selectable.
     */
    public boolean isSelectable() {
        return !Boolean.FALSE.equals(entity.isSelectable());
    }

    public Integer getSchemaId() {
        return entity.getSchema().getID();
    }

    public TreeSchema getSchema() {
        return new TreeSchema(entity.getSchema());
    }

    /**
     * Null for a root option.
     */
    public TreeOption getParent() {
        TreeOptionEntity parent = entity.getParent();
        return parent == null ? null : new TreeOption(parent);
    }

    public Integer getParentId() {
        TreeOptionEntity parent = entity.getParent();
        return parent == null ? null : parent.getID();
    }

    public List<TreeOption> getChildren() {
        return ordered(entity.getChildren());
    }

    /**
     * The ancestors, root first and the direct parent last; empty for a root option.
     */
    public List<TreeOption> getParents() {
        LinkedList<TreeOption> out = new LinkedList<>();
        for (TreeOptionEntity p = entity.getParent(); p != null; p = p.getParent()) {
            out.addFirst(new TreeOption(p));
        }
        return out;
    }

    @Override
    public int hashCode() {
        return entity.getID();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TreeOption && ((TreeOption) o).getId() == getId();
    }

    @Override
    public String toString() {
        return getPath();
    }
}
