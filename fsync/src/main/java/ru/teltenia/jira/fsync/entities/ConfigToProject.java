/*
 * Links a config to a project by plain project id; both columns are indexed for lookups from
 * either side.
 */
package ru.teltenia.jira.fsync.entities;

import net.java.ao.Entity;
import net.java.ao.schema.Indexed;

public interface ConfigToProject extends Entity {
    @Indexed
    Long getProjectId();
    void setProjectId(Long projectId);

    @Indexed
    ConfigEntity getConfigEntity();
    void setConfigEntity(ConfigEntity configEntity);
}
