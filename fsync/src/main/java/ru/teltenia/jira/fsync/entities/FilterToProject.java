/*
 * Links a filter to a project by plain numeric project id.
 */
package ru.teltenia.jira.fsync.entities;

import net.java.ao.Entity;

public interface FilterToProject extends Entity {
    Long getProjectId();
    void setProjectId(Long projectId);

    FilterEntity getFilterEntity();
    void setFilterEntity(FilterEntity filterEntity);
}
