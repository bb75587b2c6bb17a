/*
 * Declares the shared source and destination id pair for link tables, marked @Preload.
 */
package ru.teltenia.jira.fsync.entities;

import net.java.ao.Entity;
import net.java.ao.Preload;

@Preload
public interface BaseLinkEntity extends Entity {
    void setSource(Long source);
    Long getSource();
    
    void setDestination(Long destination);
    Long getDestination();
}
