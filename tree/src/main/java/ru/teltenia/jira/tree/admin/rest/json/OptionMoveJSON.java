package ru.teltenia.jira.tree.admin.rest.json;

/**
 * JSON binding for a move: the new parent (null for the root level) and the sibling to follow
 * (null to go first).
 */
public class OptionMoveJSON {

	private Integer id;
	private Integer parentId;
	private Integer prevId;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getParentId() {
		return parentId;
	}

	public void setParentId(Integer parentId) {
		this.parentId = parentId;
	}

	public Integer getPrevId() {
		return prevId;
	}

	public void setPrevId(Integer prevId) {
		this.prevId = prevId;
	}
}
