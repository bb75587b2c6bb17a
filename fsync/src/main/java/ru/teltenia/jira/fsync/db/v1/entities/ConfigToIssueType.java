/*
 * Version 1 config–issue type link row, holding both the IssueTypeEntity reference and the plain
 * issue type id that UpgradeTask fills.
 */
package ru.teltenia.jira.fsync.db.v1.entities;

import net.java.ao.Entity;

import ru.teltenia.jira.fsync.entities.ConfigEntity;

public interface ConfigToIssueType extends Entity {
    IssueTypeEntity getIssueTypeEntity();
    void setIssueTypeEntity(IssueTypeEntity entity);

    String getIssueTypeId();
    void setIssueTypeId(String issueTypeId);

    ConfigEntity getConfigEntity();
    void setConfigEntity(ConfigEntity configEntity);
}
