/*
 * Link row pairing a source id with a destination id, both indexed and declared not null here.
 */
package ru.teltenia.jira.fsync.entities;

import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;

public interface AttachLinkEntity extends BaseLinkEntity {
    @Override
    @Indexed
    @NotNull
    Long getSource();
    @Override
    @Indexed
    @NotNull
    Long getDestination();
}
