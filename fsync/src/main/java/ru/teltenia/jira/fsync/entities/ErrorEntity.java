/*
 * Recorded sync failure tied to a config, storing when it was created, the source and destination
 * issue strings, the user name and the full message text.
 */
package ru.teltenia.jira.fsync.entities;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.StringLength;

@Preload
public interface ErrorEntity extends Entity {
    Date getCreated();
    void setCreated(Date value);

    String getSourceIssue();
    void setSourceIssue(String value);

    String getDestinationIssue();
    void setDestinationIssue(String value);

    String getUsername();
    void setUsername(String value);

    /* Complete error text */
    @StringLength(value = StringLength.UNLIMITED)
    String getMessage();
    @StringLength(value = StringLength.UNLIMITED)
    void setMessage(String value);

    /**
     * Indexed so the errors of one config can be found through this reference column.
     */
    @Indexed
    ConfigEntity getConfigEntity();
    void setConfigEntity(ConfigEntity configEntity);
}
