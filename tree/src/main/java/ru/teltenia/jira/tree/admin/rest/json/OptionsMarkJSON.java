package ru.teltenia.jira.tree.admin.rest.json;

import java.util.List;

/**
 * JSON binding for marking options selectable or not. An absent flag means false.
 */
public class OptionsMarkJSON {

	private List<Integer> ids;
	private boolean selectable;

	public List<Integer> getIds() {
		return ids;
	}

	public void setIds(List<Integer> ids) {
		this.ids = ids;
	}

	public boolean isSelectable() {
		return selectable;
	}

	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}
}
