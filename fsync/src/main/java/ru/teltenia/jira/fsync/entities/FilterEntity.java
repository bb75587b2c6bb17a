/*
 * Named filter that owns project and issue type link rows and its conditions, and is shared among
 * configs through ConfigToFilter join rows.
 */
package ru.teltenia.jira.fsync.entities;

import net.java.ao.Entity;
import net.java.ao.ManyToMany;
import net.java.ao.OneToMany;

public interface FilterEntity extends Entity {
    String getName();
    void setName(String name);

    @OneToMany(reverse = "getFilterEntity")
    FilterToProject[] getProjects();

    @OneToMany(reverse = "getFilterEntity")
    FilterToIssueType[] getIssueTypes();

    @OneToMany
    FilterCondition[] getFilterConditions();

    @ManyToMany(ConfigToFilter.class)
    ConfigEntity[] getConfigEntities();
}
