/*
 * One condition of a filter, storing field, condition and value as strings, plus an inverted flag
 * and the owning filter.
 */
package ru.teltenia.jira.fsync.entities;

import net.java.ao.Entity;

public interface FilterCondition extends Entity {
    String getField();
    void setField(String value);

    String getCondition();
    void setCondition(String value);

    String getValue();
    void setValue(String value);

    FilterEntity getFilterEntity();
    void setFilterEntity(FilterEntity filterEntity);

    boolean getInverted();
    void setInverted(boolean inverted);
}
