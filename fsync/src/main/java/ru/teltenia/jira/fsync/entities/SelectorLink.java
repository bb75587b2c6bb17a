/*
 * Selector rule of a config: a link type id, a direction flag and a sub-task flag, each indexed
 * and declared not null, together with the owning config reference.
 */
package ru.teltenia.jira.fsync.entities;

import net.java.ao.Entity;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;

public interface SelectorLink extends Entity {
    @Indexed
    @NotNull
    ConfigEntity getConfigEntity();
    void setConfigEntity(ConfigEntity configEntity);

    @Indexed
    @NotNull
    Long getLinkTypeId();
    void setLinkTypeId(Long value);

    @Indexed
    @NotNull
    boolean getDirection();
    void setDirection(boolean value);

    @Indexed
    @NotNull
    boolean isSubTask();
    void setSubTask(boolean value);
}
