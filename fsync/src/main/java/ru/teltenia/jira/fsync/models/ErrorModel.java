/*
 * Holds one recorded sync error as a read-only snapshot copied from its entity at construction,
 * with the time formatted for display and the owning configuration available as a model or as an
 * id.
 */
package ru.teltenia.jira.fsync.models;

import java.text.SimpleDateFormat;
import java.util.Date;

import ru.teltenia.jira.fsync.entities.ConfigEntity;
import ru.teltenia.jira.fsync.entities.ErrorEntity;

public class ErrorModel {
    private final int id;
    private final Date created;
    private final String sourceIssue;
    private final String destinationIssue;
    private final String username;
    private final String message;
    private final ConfigEntity configEntity;

    public ErrorModel(ErrorEntity errorEntity) {
        id = errorEntity.getID();
        created = errorEntity.getCreated();
        sourceIssue = errorEntity.getSourceIssue();
        destinationIssue = errorEntity.getDestinationIssue();
        username = errorEntity.getUsername();
        message = errorEntity.getMessage();
        configEntity = errorEntity.getConfigEntity();
    }

    public int getId() {
        return id;
    }

    public String getCreated() {
        // A new formatter on each call means no SimpleDateFormat, which is not thread-safe, is
        // shared; the text is a zero-padded year-month-day followed by 24-hour time.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(this.created);
    }

    public String getSourceIssue() {
        return sourceIssue;
    }

    public String getDestinationIssue() {
        return destinationIssue;
    }

    public String getUsername() {
        return username;
    }

    public String getMessage() {
        return message;
    }

    public ConfigModel getConfigModel() {
        // Builds a fresh ConfigModel, with its own service lookups, on every call.
        return new ConfigModel(configEntity);
    }

    public long getConfigId() {
        // The entity's int id is widened to long.
        return configEntity.getID();
    }
}
