package ru.teltenia.jira.tree.admin.rest.json;

import java.util.List;

/**
 * JSON binding for a list of option ids.
 */
public class IdsJSON {

	private List<Integer> ids;

	public List<Integer> getIds() {
		return ids;
	}

	public void setIds(List<Integer> ids) {
		this.ids = ids;
	}
}
