/*
 * Old project row whose numeric id UpgradeTask copies into link rows; its configs resolve through
 * ConfigToProject join rows.
 */
package ru.teltenia.jira.fsync.db.v1.entities;

import net.java.ao.Entity;
import net.java.ao.ManyToMany;

import ru.teltenia.jira.fsync.entities.ConfigEntity;

public interface ProjectEntity extends Entity {
    Long getProjectId();
    void setProjectId(Long projectId);

    @ManyToMany(ConfigToProject.class)
    ConfigEntity[] getConfigEntities();
}
