/*
 * Old issue type row whose string id UpgradeTask copies into link rows; its configs resolve
 * through ConfigToIssueType join rows.
 */
package ru.teltenia.jira.fsync.db.v1.entities;

import net.java.ao.Entity;
import net.java.ao.ManyToMany;

import ru.teltenia.jira.fsync.entities.ConfigEntity;

public interface IssueTypeEntity extends Entity {
    String getIssueTypeId();
    void setIssueTypeId(String issueTypeId);

    @ManyToMany(ConfigToIssueType.class)
    ConfigEntity[] getConfigEntities();
}
