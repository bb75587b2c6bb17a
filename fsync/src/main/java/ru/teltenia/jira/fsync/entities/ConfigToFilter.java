/*
 * Join row linking one config to one filter; it backs the many-to-many on both ConfigEntity and
 * FilterEntity.
 */
package ru.teltenia.jira.fsync.entities;

import net.java.ao.Entity;

public interface ConfigToFilter extends Entity {
    FilterEntity getFilterEntity();
    void setFilterEntity(FilterEntity filterEntity);

    ConfigEntity getConfigEntity();
    void setConfigEntity(ConfigEntity configEntity);
}
