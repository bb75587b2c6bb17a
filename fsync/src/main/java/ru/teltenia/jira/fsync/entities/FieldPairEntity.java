/*
 * Maps one source field to one destination field for the config it belongs to; ConfigEntity lists
 * these as its field pairs.
 */
package ru.teltenia.jira.fsync.entities;

import net.java.ao.Entity;

public interface FieldPairEntity extends Entity {
    String getSourceField();
    void setSourceField(String value);

    String getDestinationField();
    void setDestinationField(String value);

    ConfigEntity getConfigEntity();
    void setConfigEntity(ConfigEntity configEntity);
}
