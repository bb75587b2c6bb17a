package ru.teltenia.jira.fsync.entities;

import net.java.ao.Entity;

// Save field 'formula field' configuration
public interface FormulaFieldEntity extends Entity {
    /**
     * Boxed Integer, so a row without a stored type returns null.
     */
    Integer getFieldType();
    void setFieldType(Integer type);
}
