/*
 * Links a filter to an issue type by its plain string id, with no entity reference.
 */
package ru.teltenia.jira.fsync.entities;

import net.java.ao.Entity;

public interface FilterToIssueType extends Entity {
    String getIssueTypeId();
    void setIssueTypeId(String issueTypeId);

    FilterEntity getFilterEntity();
    void setFilterEntity(FilterEntity filterEntity);
}
