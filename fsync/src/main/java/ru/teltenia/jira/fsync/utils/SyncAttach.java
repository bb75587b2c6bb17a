/*
 * Mutable holder for one attachment change read from a change log: the attachment id, whether it
 * was removed, and the localized text that FieldUtils formats for it.
 */
package ru.teltenia.jira.fsync.utils;

public class SyncAttach {

    private Long attachId;
    private boolean deleted;
    private String stringValue;

    public void setAttachId(Long attachId) {
        this.attachId = attachId;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public void setStringValue(String value) {
        this.stringValue = value;
    }

    public String getStringValue() {
        return stringValue;
    }

    public Long getAttachId() {
        return attachId;
    }

    public boolean isDeleted() {
        return deleted;
    }
}
