package ru.teltenia.jira.tree.admin.service;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import ru.teltenia.jira.tree.admin.entity.TreeContextEntity;
import ru.teltenia.jira.tree.admin.entity.TreeOptionEntity;
import ru.teltenia.jira.tree.customfield.statistics.TreeOptionNameComparator;
import ru.teltenia.jira.tree.exception.TreeOptionException;
import ru.teltenia.jira.tree.model.TreeOption;
import ru.teltenia.jira.tree.model.TreeSchema;

/**
 * Options of tree schemas. Names compare without case: siblings may not share a name, and lookups
 * by name or path go through the lower-case columns. A limit of 0 or less means no limit.
 */
@Component
public class TreeOptionService {

    private final ActiveObjects ao;
    private final I18nHelper i18n;

    @Autowired
    public TreeOptionService(@ComponentImport ActiveObjects ao, @ComponentImport I18nHelper i18n) {
        this.ao = ao;
        this.i18n = i18n;
    }

    public TreeOption get(Integer id) {
        TreeOptionEntity entity = getEntity(id);
        return entity == null ? null : new TreeOption(entity);
    }

    /**
     * The new option is selectable, gets a random UUID and goes after its last sibling.
     */
    public TreeOption create(TreeSchema schema, String name, TreeOption parent) throws TreeOptionException {
        return create(schema, name, parent, UUID.randomUUID().toString(), true);
    }

    /**
     * As create, keeping the given UUID and flag (the import uses it).
     */
    public TreeOption create(TreeSchema schema, String name, TreeOption parent, String uuid, boolean selectable) throws TreeOptionException {
        TreeOptionEntity parentEntity = parent == null ? null : parent.getEntity();
        List<TreeOptionEntity> siblings = getSiblings(schema.getId(), parentEntity);
        checkName(siblings, name, null);
        TreeOptionEntity entity = ao.create(TreeOptionEntity.class, new DBParam("NAME", name), new DBParam("SCHEMA_ID", schema.getId()));
        entity.setParent(parentEntity);
        Integer last = siblings.isEmpty() ? null : siblings.get(siblings.size() - 1).getSequence();
        entity.setSequence(last == null ? siblings.size() : last + 1);
        entity.setSelectable(selectable);
        entity.setUUID(uuid);
        setName(entity, name, parentEntity == null ? null : parentEntity.getPath());
        return new TreeOption(entity);
    }

    /**
     * Renames the option; the paths of its whole subtree follow. Returns null when the id is unknown.
     */
    public TreeOption update(Integer id, String name) throws TreeOptionException {
        TreeOptionEntity entity = getEntity(id);
        if (entity == null) return null;
        TreeOptionEntity parent = entity.getParent();
        checkName(getSiblings(entity.getSchema().getID(), parent), name, entity);
        setName(entity, name, parent == null ? null : parent.getPath());
        return new TreeOption(entity);
    }

    /**
     * Deletes the option with its whole subtree.
     */
    public void delete(Integer id) {
        TreeOptionEntity entity = getEntity(id);
        if (entity != null) deleteTree(entity);
    }

    public void setSelectable(TreeOption option, boolean selectable) {
        option.getEntity().setSelectable(selectable);
        option.getEntity().save();
    }

    /**
     * Moves the option under parentId (null: to the root level), right after the sibling prevId
     * (null: first). Paths of the subtree follow. A move under the option itself or one of its
     * descendants is ignored.
     */
    public void move(TreeOption option, Integer parentId, Integer prevId) {
        if (option == null) return;
        TreeOptionEntity entity = option.getEntity();
        TreeOptionEntity parent = getEntity(parentId);
        for (TreeOptionEntity p = parent; p != null; p = p.getParent()) {
            if (p.getID() == entity.getID()) return;
        }
        List<TreeOptionEntity> siblings = getSiblings(entity.getSchema().getID(), parent);
        siblings.removeIf(s -> s.getID() == entity.getID());
        int index = 0;
        for (int i = 0; i < siblings.size(); i++) {
            if (prevId != null && siblings.get(i).getID() == prevId) index = i + 1;
        }
        siblings.add(index, entity);
        entity.setParent(parent);
        for (int i = 0; i < siblings.size(); i++) {
            siblings.get(i).setSequence(i);
            siblings.get(i).save();
        }
        setName(entity, entity.getName(), parent == null ? null : parent.getPath());
    }

    /**
     * Sorts the children of optionId (null: the root options) by name; allGen sorts every level
     * below too. Levels already in sorted (by parent id, 0 for the root level) are skipped.
     */
    public void sort(TreeSchema schema, Integer optionId, boolean desc, Boolean allGen, Set<Integer> sorted) {
        TreeOptionEntity parent = null;
        if (optionId != null) {
            parent = getEntity(optionId);
            if (parent == null || parent.getSchema().getID() != schema.getId()) return;
        }
        sortChildren(schema.getId(), parent, desc, Boolean.TRUE.equals(allGen), sorted);
    }

    /**
     * Options of this name in the schemas assigned to these field config schemes.
     */
    public List<TreeOption> findByName(String name, Set<Long> fieldConfigSchemeIds, int limit) {
        Set<Integer> schemaIds = new HashSet<>();
        for (Long id : fieldConfigSchemeIds) {
            for (TreeContextEntity c : ao.find(TreeContextEntity.class, Query.select().where("FIELD_CONFIG = ?", id))) {
                schemaIds.add(c.getSchema().getID());
            }
        }
        if (name == null || schemaIds.isEmpty()) return new ArrayList<>();
        List<Object> params = new ArrayList<>(schemaIds);
        params.add(lower(name));
        return find(in(schemaIds.size()) + " AND NAME_LOWER = ?", params, limit, 0);
    }

    public List<TreeOption> findByName(String name, int limit, int offset) {
        return find("NAME_LOWER = ?", Collections.singletonList(lower(name)), limit, offset);
    }

    /**
     * Options of these schemas whose name or path starts with the prefix.
     */
    public List<TreeOption> findByPrefix(Collection<Integer> schemaIds, String prefix, int limit) {
        List<Object> params = new ArrayList<>(schemaIds);
        params.add(like(prefix) + "%");
        params.add(like(prefix) + "%");
        return find(in(schemaIds.size()) + " AND (NAME_LOWER LIKE ? OR PATH_LOWER LIKE ?)", params, limit, 0);
    }

    public List<TreeOption> getAll(int limit) {
        return find(null, Collections.emptyList(), limit, 0);
    }

    public List<TreeOption> getForSchema(TreeSchema schema, int limit) {
        return find("SCHEMA_ID = ?", Collections.singletonList(schema.getId()), limit, 0);
    }

    /**
     * The first option of the schema with this name, or null.
     */
    public TreeOption getByName(TreeSchema schema, String name) {
        if (schema == null || name == null) return null;
        List<TreeOption> found = find("SCHEMA_ID = ? AND NAME_LOWER = ?", List.of(schema.getId(), lower(name)), 1, 0);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * The option of the schema with this UUID, or null.
     */
    public TreeOption getValidOption(Integer schemaId, String uuid) {
        if (schemaId == null || uuid == null) return null;
        List<TreeOption> found = find("SCHEMA_ID = ? AND UUID = ?", List.of(schemaId, uuid), 1, 0);
        return found.isEmpty() ? null : found.get(0);
    }

    public boolean nameExists(String name) {
        return name != null && ao.count(TreeOptionEntity.class, Query.select().where("NAME_LOWER = ?", lower(name))) > 0;
    }

    public boolean idExists(Integer id) {
        return getEntity(id) != null;
    }

    /**
     * Options of the schema whose name (or path, with byPath) contains the query; all of them for
     * an empty query. Ordered by path.
     */
    public List<TreeOption> find(int schemaId, String query, Boolean byPath, int limit, int offset) {
        List<Object> params = new ArrayList<>();
        return find(findWhere(schemaId, query, byPath, params), params, limit, offset);
    }

    public Integer count(int schemaId, String query, Boolean byPath) {
        List<Object> params = new ArrayList<>();
        return ao.count(TreeOptionEntity.class, Query.select().where(findWhere(schemaId, query, byPath, params), params.toArray()));
    }

    private String findWhere(int schemaId, String query, Boolean byPath, List<Object> params) {
        params.add(schemaId);
        if (query == null || query.isEmpty()) return "SCHEMA_ID = ?";
        params.add("%" + like(query) + "%");
        return "SCHEMA_ID = ? AND " + (Boolean.TRUE.equals(byPath) ? "PATH_LOWER" : "NAME_LOWER") + " LIKE ?";
    }

    private List<TreeOption> find(String where, List<?> params, int limit, int offset) {
        Query query = Query.select().order("PATH_LOWER, ID");
        if (where != null) query.where(where, params.toArray());
        if (limit > 0) query.limit(limit);
        if (offset > 0) query.offset(offset);
        List<TreeOption> out = new ArrayList<>();
        for (TreeOptionEntity e : ao.find(TreeOptionEntity.class, query)) {
            out.add(new TreeOption(e));
        }
        return out;
    }

    private TreeOptionEntity getEntity(Integer id) {
        if (id == null) return null;
        TreeOptionEntity[] found = ao.find(TreeOptionEntity.class, Query.select().where("ID = ?", id));
        return found.length > 0 ? found[0] : null;
    }

    /**
     * The children of parent, or the root options of the schema for a null parent, in sibling order.
     */
    private List<TreeOptionEntity> getSiblings(int schemaId, TreeOptionEntity parent) {
        Query query = Query.select().order("SEQUENCE, ID");
        if (parent == null) {
            query.where("SCHEMA_ID = ? AND PARENT_ID IS NULL", schemaId);
        } else {
            query.where("PARENT_ID = ?", parent.getID());
        }
        return new ArrayList<>(List.of(ao.find(TreeOptionEntity.class, query)));
    }

    private void checkName(List<TreeOptionEntity> siblings, String name, TreeOptionEntity self) throws TreeOptionException {
        for (TreeOptionEntity sibling : siblings) {
            if ((self == null || sibling.getID() != self.getID()) && sibling.getName().equalsIgnoreCase(name)) {
                throw new TreeOptionException(i18n.getText("tree.vm.text.option_name_exists", name));
            }
        }
    }

    /**
     * Sets the name and path of the option and the paths of its whole subtree.
     */
    private void setName(TreeOptionEntity entity, String name, String parentPath) {
        String path = parentPath == null ? name : parentPath + "/" + name;
        entity.setName(name);
        entity.setNameLower(lower(name));
        entity.setPath(path);
        entity.setPathLower(lower(path));
        entity.save();
        for (TreeOptionEntity child : entity.getChildren()) {
            setName(child, child.getName(), path);
        }
    }

    private void deleteTree(TreeOptionEntity entity) {
        for (TreeOptionEntity child : entity.getChildren()) {
            deleteTree(child);
        }
        ao.delete(entity);
    }

    private void sortChildren(int schemaId, TreeOptionEntity parent, boolean desc, boolean allGen, Set<Integer> sorted) {
        if (!sorted.add(parent == null ? 0 : parent.getID())) return;
        List<TreeOption> children = TreeOption.ordered(getSiblings(schemaId, parent).toArray(new TreeOptionEntity[0]));
        Comparator<TreeOption> comparator = new TreeOptionNameComparator();
        children.sort(desc ? comparator.reversed() : comparator);
        for (int i = 0; i < children.size(); i++) {
            children.get(i).getEntity().setSequence(i);
            children.get(i).getEntity().save();
        }
        if (allGen) {
            for (TreeOption child : children) {
                sortChildren(schemaId, child.getEntity(), desc, true, sorted);
            }
        }
    }

    private static String in(int size) {
        return "SCHEMA_ID IN (" + String.join(", ", Collections.nCopies(size, "?")) + ")";
    }

    private static String lower(String s) {
        return s == null ? null : s.toLowerCase(Locale.ROOT);
    }

    /**
     * Lower-cased, with the LIKE wildcards and the escape character taken literally.
     */
    private static String like(String s) {
        return lower(s).replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }
}
