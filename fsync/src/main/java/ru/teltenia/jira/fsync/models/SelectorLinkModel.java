/*
 * Value object for one link selector, holding a link type id, a direction flag and a subtask flag,
 * and compared on all three so models can be matched or kept in hash sets.
 */
package ru.teltenia.jira.fsync.models;

import ru.teltenia.jira.fsync.entities.SelectorLink;

public class SelectorLinkModel {
    private final Long linkId;
    private final Boolean outward;
    private final Boolean subtask;

    /**
     * The primitive arguments are boxed into the fields.
     */
    public SelectorLinkModel(long linkId, boolean outward, boolean subtask) {
        this.linkId = linkId;
        this.outward = outward;
        this.subtask = subtask;
    }

    /**
     * The stored direction flag becomes the outward value.
     */
    public SelectorLinkModel(SelectorLink selectorLink) {
        this.linkId = selectorLink.getLinkTypeId();
        this.outward = selectorLink.getDirection();
        this.subtask = selectorLink.isSubTask();
    }

    public Long getId() {
        return linkId;
    }

    public Boolean isOutward() {
        return outward;
    }

    public Boolean isSubtask() {
        return subtask;
    }

    @Override
    public int hashCode() {
        // Equal models have equal fields and therefore equal hashes, which keeps hashCode
        // consistent with equals.
        return linkId.hashCode() ^ outward.hashCode() ^ subtask.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        // instanceof also rejects null, so equals(null) returns false.
        if (!(o instanceof SelectorLinkModel)) {
            return false;
        }
        SelectorLinkModel SelectorLinkModelObj = (SelectorLinkModel) o;
        return linkId.equals(SelectorLinkModelObj.getId()) && outward.equals(SelectorLinkModelObj.isOutward()) &&
                subtask.equals(SelectorLinkModelObj.isSubtask());
    }
}
