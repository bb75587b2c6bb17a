/*
 * Version 1 config–project link row, with both the ProjectEntity reference and the plain project
 * id that UpgradeTask copies into.
 */
package ru.teltenia.jira.fsync.db.v1.entities;

import net.java.ao.Entity;

import ru.teltenia.jira.fsync.entities.ConfigEntity;

public interface ConfigToProject extends Entity {
    ProjectEntity getProjectEntity();
    void setProjectEntity(ProjectEntity entity);

    Long getProjectId();
    void setProjectId(Long projectId);

    ConfigEntity getConfigEntity();
    void setConfigEntity(ConfigEntity configEntity);
}
