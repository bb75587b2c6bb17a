/*
 * Version 1 filter–project link row, holding the ProjectEntity reference and the plain project id
 * that UpgradeTask copies into.
 */
package ru.teltenia.jira.fsync.db.v1.entities;

import net.java.ao.Entity;

import ru.teltenia.jira.fsync.entities.FilterEntity;

public interface FilterToProject extends Entity {
    ProjectEntity getProjectEntity();
    void setProjectEntity(ProjectEntity entity);

    Long getProjectId();
    void setProjectId(Long projectId);

    FilterEntity getFilterEntity();
    void setFilterEntity(FilterEntity filterEntity);
}
