/*
 * Reads and writes tree schema rows through ActiveObjects and wraps each row in a TreeSchema
 * model. The update method looks the row up through get and saves only when that finds it.
 */
package ru.teltenia.jira.tree.admin.service;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.UUID;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import ru.teltenia.jira.tree.admin.entity.TreeSchemaEntity;
import ru.teltenia.jira.tree.model.TreeSchema;

@Component
public class TreeSchemaService {

    private final ActiveObjects ao;

    @Autowired
    public TreeSchemaService(@ComponentImport ActiveObjects ao) {
        this.ao = ao;
    }

    /**
     * Returns null when no schema has this id.
     */
    public TreeSchema get(int id) {
        // Looks the row up by its ID column and wraps only the first match.
        TreeSchemaEntity[] found = ao.find(TreeSchemaEntity.class, Query.select().where("ID = ?", id));
        return found.length > 0 ? new TreeSchema(found[0]) : null;
    }

    /**
     * A new schema gets a random UUID.
     */
    public TreeSchema create(String name) {
        // The row is inserted with its name first, then given a UUID and saved a second time, so
        // the returned schema already carries both.
        TreeSchemaEntity entity = ao.create(TreeSchemaEntity.class, new DBParam("NAME", name));
        entity.setUUID(UUID.randomUUID().toString());
        entity.save();
        return new TreeSchema(entity);
    }

    /**
     * Returns null and changes nothing when the id is unknown.
     */
    public TreeSchema update(int id, String name) {
        TreeSchema schema = get(id);
        if (schema != null) {
            schema.getEntity().setName(name);
            schema.getEntity().save();
        }
        return schema;
    }

    public void delete(TreeSchema schema) {
        // The schema must not be null, because its entity is taken before the delete.
        ao.delete(schema.getEntity());
    }
}
