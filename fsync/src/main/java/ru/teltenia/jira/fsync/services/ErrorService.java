/*
 * Records synchronisation failures against the config they occurred under and serves them back in
 * pages. getErrors and getErrorsSize use the same optional config filter, so a caller can show one
 * page together with the matching total. Rows are removed one at a time by id, or all at once.
 */
package ru.teltenia.jira.fsync.services;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.java.ao.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import ru.teltenia.jira.fsync.entities.ErrorEntity;
import ru.teltenia.jira.fsync.models.ConfigModel;
import ru.teltenia.jira.fsync.models.ErrorModel;

@Component
public class ErrorService {

    @ComponentImport
    private final ActiveObjects ao;

    @Autowired
    public ErrorService(ActiveObjects ao) {
        this.ao = ao;
    }

    /**
     * The creation time is set to now. configModel must not be null, because its entity is read to
     * link the error to its config.
     */
    public void create(String sourceIssue, String destinationIssue, String username, String message, ConfigModel configModel) {
        ErrorEntity e = ao.create(ErrorEntity.class);
        e.setCreated(new Date());
        e.setSourceIssue(sourceIssue);
        e.setDestinationIssue(destinationIssue);
        e.setUsername(username);
        e.setMessage(message);
        e.setConfigEntity(configModel.getConfigEntity());
        e.save();
        ao.flushAll();
    }

    /**
     * The query matches at most one row, so the per-row flush runs at most once.
     */
    public void delete(int id) {
        Query q = Query.select();
        q = q.where("ID = ?", id);
        ErrorEntity[] errors = ao.find(ErrorEntity.class, q);
        for (ErrorEntity e: errors) {
            ao.delete(e);
            ao.flushAll();
        }
    }

    public void truncate() {
        // The condition "1=1" matches every row, so errors for all configs are removed, not just
        // those of one config.
        ao.deleteWithSQL(ErrorEntity.class, "1=1");
        ao.flushAll();
    }

    /**
     * Newest errors come first. A null configId returns errors from every config. offset and limit
     * select a slice of that order: offset 20 with limit 10 gives the 21st to 30th most recent.
     */
    public List<ErrorModel> getErrors(int offset, int limit, Integer configId) {
        Query q = Query.select();
        if (configId != null) {
            q = q.where("CONFIG_ENTITY_ID = ?", configId);
        }
        q = q.order("CREATED DESC");
        q = q.offset(offset).limit(limit);

        ErrorEntity[] errorEntities = ao.find(ErrorEntity.class, q);

        List<ErrorModel> out = new ArrayList<>();
        for (ErrorEntity errorEntity : errorEntities) {
            out.add(new ErrorModel(errorEntity));
        }

        return out;
    }

    /**
     * Counts with the same optional config filter as getErrors, ignoring offset and limit, so it
     * gives the total needed for paging.
     */
    public int getErrorsSize(Integer configId) {
        Query q = Query.select();
        if (configId != null) {
            q = q.where("CONFIG_ENTITY_ID = ?", configId);
        }
        return ao.count(ErrorEntity.class, q);
    }

}
