/*
 * Active Objects entity holding an issue type id, linked to config entities through
 * ConfigToIssueType join rows.
 */
package ru.teltenia.jira.fsync.entities;

import net.java.ao.Entity;
import net.java.ao.ManyToMany;

public interface IssueTypeEntity extends Entity {
    public String getIssueTypeId();

    public void setIssueTypeId(String issueTypeId);

    @ManyToMany(ConfigToIssueType.class)
    public ConfigEntity[] getConfigEntities();
}
