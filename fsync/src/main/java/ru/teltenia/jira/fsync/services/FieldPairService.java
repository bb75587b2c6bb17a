/*
 * Keeps source-to-destination field pairs, each tied to a configuration, in ActiveObjects storage:
 * it lists every pair, adds one without copying an existing match, and replaces a configuration's
 * whole set. Adding and replacing both go through a lookup-or-insert keyed on configuration id,
 * source and destination, so a stored row is reused rather than duplicated.
 */
package ru.teltenia.jira.fsync.services;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.ArrayList;
import java.util.List;

import net.java.ao.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import ru.teltenia.jira.fsync.entities.FieldPairEntity;
import ru.teltenia.jira.fsync.models.ConfigModel;
import ru.teltenia.jira.fsync.models.FieldPairModel;

@Component
public class FieldPairService {

    @ComponentImport
    private final ActiveObjects ao;

    @Autowired
    public FieldPairService(ActiveObjects ao) {
        this.ao = ao;
    }

    /**
     * Returns every stored pair across all configurations, in the order the store yields them; an
     * empty table gives an empty list.
     */
    public List<FieldPairModel> getFieldPairModels(){
        List<FieldPairModel> out = new ArrayList<FieldPairModel>();
        Query q = Query.select();

        FieldPairEntity[] fieldPairs = ao.find(FieldPairEntity.class, q);
        for(FieldPairEntity fp : fieldPairs){
            out.add(new FieldPairModel(fp));
        }
        return out;
    }

    public void create(String source, String destination, ConfigModel configModel){
        getOrCreateFieldPairEntity(source, destination, configModel);
    }

    /**
     * Matches on all three columns, and when several rows already match, only the first returned
     * one is reused, so a later update for that configuration deletes the others.
     */
    private FieldPairEntity getOrCreateFieldPairEntity(String source, String destination, ConfigModel configModel){
        Query q = Query.select().where("CONFIG_ENTITY_ID = ? AND SOURCE_FIELD = ? AND DESTINATION_FIELD = ?", configModel.getId(), source, destination);
        FieldPairEntity[] result = ao.find(FieldPairEntity.class, q);
        if (result.length > 0) {
            return result[0];
        }
        FieldPairEntity fp = ao.create(FieldPairEntity.class);
        fp.setSourceField(source);
        fp.setDestinationField(destination);
        fp.setConfigEntity(configModel.getConfigEntity());
        fp.save();
        ao.flushAll();
        return fp;
    }

    /**
     * The configuration's rows are read before any insert, so rows created in the loop are never
     * deletion candidates; old rows no entry resolved to are then deleted. Example: stored A→B and
     * C→D, entries C→D and E→F: C→D is reused, E→F inserted, A→B deleted. An empty list deletes
     * all pairs of the configuration.
     */
    public void update(List<FieldPairModel> fieldPairs, ConfigModel configModel){
        List<FieldPairEntity> outEntities = new ArrayList<FieldPairEntity>();

        Query q = Query.select().where("CONFIG_ENTITY_ID = ?", configModel.getId());
        FieldPairEntity[] fps = ao.find(FieldPairEntity.class, q);

        for (FieldPairModel entry : fieldPairs) {
            outEntities.add(getOrCreateFieldPairEntity(entry.getSourceKey(), entry.getDestinationKey(), configModel));
        }

        for(FieldPairEntity fieldPairEntity : fps) {
            if(!outEntities.contains(fieldPairEntity)) {
                ao.delete(fieldPairEntity);
            }
        }
        ao.flushAll();
    }
}
