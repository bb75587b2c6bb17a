/*
 * Collects field values taken from a source issue, then writes them onto a destination issue in
 * one pass and builds the comment text that describes the change. Setters store each standard
 * field under its issue-field key and each custom field under its destination field id, wrapped in
 * a CustomFieldParam. updateIssue reads that map and converts versions, components and custom
 * field values through ParamUtils against the destination issue. Comments and attachments are only
 * kept here for the caller to read back through getComment and getSyncAttaches.
 */
package ru.teltenia.jira.fsync.utils;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.teltenia.jira.fsync.utils.params.CommentParam;
import ru.teltenia.jira.fsync.utils.params.CustomFieldParam;
import ru.teltenia.jira.fsync.utils.params.ParamUtils;

public class SyncParameters {

	/**
	 * Keyed by issue-field name or destination custom field id; updateIssue only touches keys
	 * present here, so a field never set keeps its value on the destination.
	 */
	private final Map<String, Object> values;
	private List<SyncAttach> syncAttaches;
	private final CustomFieldManager customFieldManager;
	/**
	 * Change records for the comment; getComment picks its layout by how many there are.
	 */
	private final Collection<CommentParam> comments;
	private boolean isCommentSync = false;
	/**
	 * Built over the source issue, which updateIssue uses for same-project checks and value
	 * conversion.
	 */
	private final ParamUtils paramUtils;

	public SyncParameters(Issue sourceIssue, OptionsManager optionsManager, ProjectManager projectManager, CustomFieldManager customFieldManager) {
		paramUtils = new ParamUtils(sourceIssue, optionsManager, projectManager, customFieldManager);
		this.customFieldManager = customFieldManager;
		values = new HashMap<>();
		comments = new ArrayList<>();
	}

	public void setCustomFieldValue(String sourceField, String destinationField, Object value) {
		// Keyed by destination id, so two source fields mapped to one destination leave only the
		// last value.
		values.put(destinationField, new CustomFieldParam(sourceField, destinationField, value));
	}

	public void syncComment() {
		this.isCommentSync = true;
	}

	public boolean isSyncComment() {
		return this.isCommentSync;
	}

	public void setSummary(String summary) {
		values.put("summary", summary);
	}

	public void setAssignee(ApplicationUser assignee) {
		values.put("assignee", assignee);
	}

	public void setReporter(ApplicationUser reporter) {
		// A null reporter is dropped and the destination keeps its reporter, whereas setAssignee
		// stores null and updateIssue then clears the assignee.
		if (reporter != null) {
			values.put("reporter", reporter);
		}
	}

	public void setDuedate(Timestamp duedate) {
		values.put("duedate", duedate);
	}

	public void setDescription(String description) {
		values.put("description", description);
	}

	public void setEnvironment(String environment) {
		values.put("environment", environment);
	}

	public void setFixVersions(Object fixVersions) {
		values.put("fixVersions", fixVersions);
	}

	public void setAffectVersions(Object affectVersions) {
		values.put("versions", affectVersions);
	}

	public void setComponents(Object components) {
		values.put("components", components);
	}

	public void setSecurity(Long security) {
		values.put("security", security);
	}

	public void setPriority(Object priority) {
		values.put("priority", priority);
	}

	public void addComment(CommentParam comment) {
		this.comments.add(comment);
	}

	public void setSyncAttaches(List<SyncAttach> syncAttaches) {
		this.syncAttaches = syncAttaches;
	}

	public MutableIssue updateIssue(MutableIssue issue) {
		// HashMap iteration order is unspecified, so no field may rely on another being set first.
		for (Map.Entry<String, Object> param : values.entrySet()) {
			switch (param.getKey()) {
				case "summary":
					issue.setSummary((String) param.getValue());
					break;
				case "assignee":
					issue.setAssignee((ApplicationUser) param.getValue());
					break;
				case "reporter":
					issue.setReporter((ApplicationUser) param.getValue());
					break;
				case "description":
					issue.setDescription((String) param.getValue());
					break;
				case "environment":
					issue.setEnvironment((String) param.getValue());
					break;
				case "fixVersions":
					issue.setFixVersions(paramUtils.getVersionsFromObject(param.getValue(), issue));
					break;
				case "versions":
					issue.setAffectedVersions(paramUtils.getVersionsFromObject(param.getValue(), issue));
					break;
				case "components":
					issue.setComponent(paramUtils.getComponentsFromObject(param.getValue(), issue));
					break;
				case "duedate":
					issue.setDueDate((java.sql.Timestamp) param.getValue());
					break;
				case "security":
					// The security level id is applied only when source and destination have the
					// same project id; otherwise it is skipped.
					if (paramUtils.isSameProject(issue)) {
						issue.setSecurityLevelId((Long) param.getValue());
					}
					break;
				case "priority":
					issue.setPriority((Priority) param.getValue());
					break;
				default:
					// Keys that are not custom field ids are ignored; custom values are resolved
					// against the destination issue's field configuration before being set.
					if (param.getKey().startsWith("customfield_")) {
						issue.setCustomFieldValue(customFieldManager.getCustomFieldObject(param.getKey()), paramUtils.getCustomFieldValue((CustomFieldParam) param.getValue(), issue));
					}
			}
		}
		return issue;
	}

	public List<SyncAttach> getSyncAttaches() {
		// Gives a new empty list when none were set, so callers can iterate without a null check.
		return syncAttaches == null ? new ArrayList<>() : syncAttaches;
	}

	public String getComment(I18nHelper i18n, ApplicationUser user, String issueKey) {
		// No recorded changes means no comment at all.
		if (comments.size() == 0) {
			return null;
		}
		else if (comments.size() == 1) {
			CommentParam commentParam = comments.iterator().next();
			// An attachment change reads as an addition when it has a new value and as a removal
			// otherwise; e.g. old "a.txt" with new null gives the remove text naming "a.txt".
			if (commentParam.isAttachment()) {
				if (commentParam.getNewValue() != null) {
					return String.format(i18n.getText("fsync.vm.text.add_attach_comment"), user.getUsername(), commentParam.getNewValue(), issueKey);
				} else {
					return String.format(i18n.getText("fsync.vm.text.remove_attach_comment"), user.getUsername(), commentParam.getOldValue(), issueKey);
				}
			}
			else {
				return String.format(i18n.getText("fsync.vm.text.edit_field_comment"), user.getUsername(), commentParam.getFieldName(), commentParam.getOldValue(), commentParam.getNewValue(), issueKey);
			}
		} else {
			// With two or more changes the text is a heading and a wiki-markup table: a "||"
			// header row, then one "|" row per change in insertion order; the attachment flag is
			// not used here.
			StringBuilder body = new StringBuilder(String.format(i18n.getText("fsync.vm.text.edit_fields_comment"), user.getUsername(), issueKey));
			body.append("\n");
			body.append("||").append(i18n.getText("fsync.vm.fieldname")).append("||").append(i18n.getText("fsync.vm.oldvalue")).append("||").append(i18n.getText("fsync.vm.newvalue")).append("||\n");
			for (CommentParam commentParam : comments) {
				body.append("|").append(commentParam.getFieldName()).append("|").append(commentParam.getOldValue()).append("|").append(commentParam.getNewValue()).append("|\n");
			}
			return body.toString();
		}
	}
}
