package ru.teltenia.jira.tree.admin.rest.json;

/**
 * JSON binding for a schema's create and update.
 */
public class SchemaJSON {

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
