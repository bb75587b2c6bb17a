/*
 * Link row with a source id and a destination id; both are indexed and declared not null here.
 */
package ru.teltenia.jira.fsync.entities;

import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;

public interface CommentLinkEntity extends BaseLinkEntity{
    @Override
    @Indexed
    @NotNull
    Long getSource();
    @Override
    @Indexed
    @NotNull
    Long getDestination();
}
