/*
 * Stores undirected links between two numeric ids as SOURCE/DESTINATION rows of an ActiveObjects
 * entity type that each subclass fixes. makeLink inserts a row only when neither direction exists
 * yet. getLinks reports the opposite end of each row touching an id, and dropLink removes every
 * row touching it.
 */
package ru.teltenia.jira.fsync.services;

import com.atlassian.activeobjects.external.ActiveObjects;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import net.java.ao.DBParam;
import net.java.ao.Query;

import ru.teltenia.jira.fsync.entities.BaseLinkEntity;

public class AbstractLinkService<T extends BaseLinkEntity> {

    private final ActiveObjects ao;
    private final Class<T> entityType;

    AbstractLinkService(ActiveObjects ao, Class<T> entityType) {
        this.ao = ao;
        this.entityType = entityType;
    }

    /**
     * Matches rows in which the id appears on either side, because the direction of a link carries
     * no meaning here.
     */
    private T[] getLinkEntities(Long entityId) {
        Query q = Query.select();
        q = q.where("SOURCE = ? OR DESTINATION = ?", entityId, entityId);
        return ao.find(entityType, q);
    }

    /**
     * For each row it returns whichever end is not entityId. A row linking an id to itself yields
     * that id, and an id with no rows gives an empty list.
     */
    public List<Long> getLinks(@Nonnull Long entityId) {
        T[] links = getLinkEntities(entityId);
        List<Long> out = new ArrayList<>();
        for (T link: links) {
            if (entityId.equals(link.getDestination())) {
                out.add(link.getSource());
            } else {
                out.add(link.getDestination());
            }
        }
        return out;
    }

    /**
     * Both orders are checked, so after linking 5 to 9 a later call linking 9 to 5 inserts
     * nothing.
     */
    public void makeLink(long sourceId, long destinationId) {
        Query q = Query.select();
        q = q.where(
                "(SOURCE = ? AND DESTINATION = ?) OR (SOURCE = ? AND DESTINATION = ?)",
                sourceId,
                destinationId,
                destinationId,
                sourceId
        );
        if (ao.count(entityType, q) == 0) {
            T entityLink = ao.create(entityType,
                    new DBParam("SOURCE", sourceId),
                    new DBParam("DESTINATION", destinationId)
            );
            entityLink.save();
            ao.flushAll();
        }
    }

    /**
     * Removes all links in which the id is either source or destination, then flushes once after
     * all the deletes.
     */
    public void dropLink(long id) {
        T[] links = getLinkEntities(id);
        for (T l: links) {
            ao.delete(l);
        }
        ao.flushAll();
    }

}
