/*
 * Active Objects entity holding a numeric project id, linked to config entities through
 * ConfigToProject join rows.
 */
package ru.teltenia.jira.fsync.entities;

import net.java.ao.Entity;
import net.java.ao.ManyToMany;

public interface ProjectEntity extends Entity {
    public Long getProjectId();

    public void setProjectId(Long projectId);

    @ManyToMany(ConfigToProject.class)
    public ConfigEntity[] getConfigEntities();
}
