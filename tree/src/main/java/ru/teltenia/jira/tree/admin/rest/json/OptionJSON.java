package ru.teltenia.jira.tree.admin.rest.json;

/**
 * JSON binding for one option: no id creates it under parentId, an id renames it.
 */
public class OptionJSON {

	private Integer id;
	private String name;
	private Integer schemaId;
	private Integer parentId;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getSchemaId() {
		return schemaId;
	}

	public void setSchemaId(Integer schemaId) {
		this.schemaId = schemaId;
	}

	public Integer getParentId() {
		return parentId;
	}

	public void setParentId(Integer parentId) {
		this.parentId = parentId;
	}
}
