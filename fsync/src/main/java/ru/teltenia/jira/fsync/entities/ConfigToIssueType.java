/*
 * Links a config to an issue type by its plain string id, with no entity reference.
 */
package ru.teltenia.jira.fsync.entities;

import net.java.ao.Entity;

public interface ConfigToIssueType extends Entity {
    String getIssueTypeId();
    void setIssueTypeId(String issueTypeId);

    ConfigEntity getConfigEntity();
    void setConfigEntity(ConfigEntity configEntity);
}
