/*
 * Immutable record of one field change, with old and new value as text, used to build a sync
 * comment.
 */
package ru.teltenia.jira.fsync.utils.params;

public class CommentParam {

	private final String fieldName;
	private final String oldValue;
	private final String newValue;
	/**
	 * Marks an attachment change, whose add or remove wording depends on whether newValue is null.
	 */
	private final boolean attachment;

	public CommentParam(String fieldName, String oldValue, String newValue, boolean attachment) {
		this.fieldName = fieldName;
		this.oldValue = oldValue;
		this.newValue = newValue;
		this.attachment = attachment;
	}

	public String getFieldName() {
		return fieldName;
	}

	public String getOldValue() {
		return oldValue;
	}

	public String getNewValue() {
		return newValue;
	}

	public boolean isAttachment() {
		return attachment;
	}
}
