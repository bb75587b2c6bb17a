/*
 * Holds a custom field value with its source field id and the destination field id it is written
 * to; ParamUtils reads the raw value when converting.
 */
package ru.teltenia.jira.fsync.utils.params;

public class CustomFieldParam {

	private final String source;
	private final String destination;
	private final Object value;

	public CustomFieldParam(String source, String destination, Object value) {
		this.source = source;
		this.destination = destination;
		this.value = value;
	}

	public String getSourceField() {
		return source;
	}

	public String getDestinationField() {
		return destination;
	}

	Object getObjectValue() {
		return value;
	}
}
