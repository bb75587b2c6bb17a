/*
 * Reads and writes tree contexts through Active Objects; each context row ties a field config
 * scheme, held in FIELD_CONFIG, to one tree schema through SCHEMA_ID, plus the flags that
 * setParams writes. Each lookup runs a fresh query, wraps only the first row found and gives null
 * when there is none. setSchema builds on getContext: it inserts a row when the scheme has none,
 * and otherwise repoints and saves the existing one.
 */
package ru.teltenia.jira.tree.admin.service;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import ru.teltenia.jira.tree.admin.entity.TreeContextEntity;
import ru.teltenia.jira.tree.admin.entity.TreeSchemaEntity;
import ru.teltenia.jira.tree.model.TreeContext;
import ru.teltenia.jira.tree.model.TreeSchema;

/**
 * Tree contexts, one per field config scheme, keyed by the scheme id.
 */
@Component
public class TreeContextService {

    private final ActiveObjects ao;

    @Autowired
    public TreeContextService(@ComponentImport ActiveObjects ao) {
        this.ao = ao;
    }

    /**
     * The schema with this tree schema id, or null.
     */
    public TreeSchema getSchema(int schemaId) {
        TreeSchemaEntity[] found = ao.find(TreeSchemaEntity.class, Query.select().where("ID = ?", schemaId));
        return found.length > 0 ? new TreeSchema(found[0]) : null;
    }

    /**
     * The schema assigned to this field config scheme, or null.
     */
    public TreeSchema getSchema(Long fieldConfigSchemeId) {
        // Passing a Long picks this overload and an int picks the lookup by schema id, so
        // getSchema(5L) searches by field config scheme and getSchema(5) by schema; a scheme
        // without a context gives null.
        TreeContext context = getContext(fieldConfigSchemeId);
        return context == null ? null : context.getSchema();
    }

    public TreeContext getContext(Long fieldConfigSchemeId) {
        if (fieldConfigSchemeId == null) return null;
        TreeContextEntity[] found = ao.find(TreeContextEntity.class, Query.select().where("FIELD_CONFIG = ?", fieldConfigSchemeId));
        return found.length > 0 ? new TreeContext(found[0]) : null;
    }

    public TreeContext getContextById(Integer contextId) {
        if (contextId == null) return null;
        TreeContextEntity[] found = ao.find(TreeContextEntity.class, Query.select().where("ID = ?", contextId));
        return found.length > 0 ? new TreeContext(found[0]) : null;
    }

    /**
     * Creates the context of the field config scheme, or points its existing context at the schema.
     */
    public TreeContext setSchema(Long fieldConfigSchemeId, TreeSchema schema) {
        // A null scheme id also lands in the create branch, because getContext answers null for it
        // without querying.
        TreeContext context = getContext(fieldConfigSchemeId);
        if (context == null) {
            TreeContextEntity entity = ao.create(TreeContextEntity.class,
                    new DBParam("FIELD_CONFIG", fieldConfigSchemeId), new DBParam("SCHEMA_ID", schema.getId()));
            return new TreeContext(entity);
        }
        // The setter only changes the entity object; save writes the new SCHEMA_ID to the table,
        // and the same context object is then returned.
        context.getEntity().setSchema(schema.getEntity());
        context.getEntity().save();
        return context;
    }

    /**
     * A null flag leaves the stored value unchanged.
     */
    public void setParams(TreeContext context, Boolean showPath, Boolean searchEnable, Boolean selectChildren,
                          Boolean selectParents, Boolean restTree) {
        TreeContextEntity entity = context.getEntity();
        // Only non-null flags are copied, so setParams(ctx, true, null, null, null, false) changes
        // showPath and restTree and keeps the rest; the one save at the end writes them together.
        if (showPath != null) entity.setShowPath(showPath);
        if (searchEnable != null) entity.setSearchEnable(searchEnable);
        if (selectChildren != null) entity.setSelectChildren(selectChildren);
        if (selectParents != null) entity.setSelectParents(selectParents);
        if (restTree != null) entity.setRestTree(restTree);
        entity.save();
    }
}
