package ru.teltenia.jira.tree.admin.rest.json;

import java.util.List;

/**
 * JSON binding for a sort by name: the options whose children are sorted (none: the root level),
 * the direction, and whether every generation below is sorted too.
 */
public class OptionsSortJSON {

	private Integer schemaId;
	private List<Integer> ids;
	private boolean desc;
	private Boolean allGen;

	public Integer getSchemaId() {
		return schemaId;
	}

	public void setSchemaId(Integer schemaId) {
		this.schemaId = schemaId;
	}

	public List<Integer> getIds() {
		return ids;
	}

	public void setIds(List<Integer> ids) {
		this.ids = ids;
	}

	public boolean isDesc() {
		return desc;
	}

	public void setDesc(boolean desc) {
		this.desc = desc;
	}

	public Boolean getAllGen() {
		return allGen;
	}

	public void setAllGen(Boolean allGen) {
		this.allGen = allGen;
	}
}
