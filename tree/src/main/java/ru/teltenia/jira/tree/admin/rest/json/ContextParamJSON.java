/*
 * A bean that carries five optional flags with plain getters and setters. Each flag is a Boolean
 * wrapper, so a flag the JSON leaves out stays null rather than false. Code reading these values
 * has to handle null as a third state next to true and false.
 */
package ru.teltenia.jira.tree.admin.rest.json;

public class ContextParamJSON {

	private Boolean showPath;
	private Boolean searchEnable;
	private Boolean selectChildren;
	private Boolean selectParents;
	private Boolean restTree;

	public Boolean getShowPath() {
		return showPath;
	}

	public void setShowPath(Boolean showPath) {
		this.showPath = showPath;
	}

	public Boolean getSearchEnable() {
		return searchEnable;
	}

	public void setSearchEnable(Boolean searchEnable) {
		this.searchEnable = searchEnable;
	}

	public Boolean getSelectChildren() {
		return selectChildren;
	}

	public void setSelectChildren(Boolean selectChildren) {
		this.selectChildren = selectChildren;
	}

	public Boolean getRestTree() {
		return restTree;
	}

	public void setRestTree(Boolean restTree) {
		this.restTree = restTree;
	}

	public Boolean getSelectParents() {
		return selectParents;
	}

	public void setSelectParents(Boolean selectParents) {
		this.selectParents = selectParents;
	}
}
