/*
 * Version 1 filter–issue type link row, carrying the IssueTypeEntity reference and the plain issue
 * type id that UpgradeTask fills from it.
 */
package ru.teltenia.jira.fsync.db.v1.entities;

import net.java.ao.Entity;

import ru.teltenia.jira.fsync.entities.FilterEntity;

public interface FilterToIssueType extends Entity {
    IssueTypeEntity getIssueTypeEntity();
    void setIssueTypeEntity(IssueTypeEntity entity);

    String getIssueTypeId();
    void setIssueTypeId(String issueTypeId);

    FilterEntity getFilterEntity();
    void setFilterEntity(FilterEntity filterEntity);
}
