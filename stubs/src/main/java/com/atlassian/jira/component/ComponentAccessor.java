// Stand-in for Jira's ComponentAccessor: static access to host components, all looked up in jira.standin.Components.
package com.atlassian.jira.component;

import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.I18nHelper;

import jira.standin.Components;

public class ComponentAccessor {
    public static <T> T getComponent(Class<T> type) {
        return Components.get(type);
    }

    /**
     * Same lookup as getComponent here; Jira's getComponentOfType can also find a unique component
     * implementing or extending the type when the type is not itself a component key.
     */
    public static <T> T getComponentOfType(Class<T> type) {
        return Components.get(type);
    }

    public static AvatarService getAvatarService() {
        return Components.get(AvatarService.class);
    }

    public static ConstantsManager getConstantsManager() {
        return Components.get(ConstantsManager.class);
    }

    public static CustomFieldManager getCustomFieldManager() {
        return Components.get(CustomFieldManager.class);
    }

    public static FieldManager getFieldManager() {
        return Components.get(FieldManager.class);
    }

    public static I18nHelper.BeanFactory getI18nHelperFactory() {
        return Components.get(I18nHelper.BeanFactory.class);
    }

    public static IssueLinkManager getIssueLinkManager() {
        return Components.get(IssueLinkManager.class);
    }

    public static IssueManager getIssueManager() {
        return Components.get(IssueManager.class);
    }

    public static JiraAuthenticationContext getJiraAuthenticationContext() {
        return Components.get(JiraAuthenticationContext.class);
    }

    public static ProjectManager getProjectManager() {
        return Components.get(ProjectManager.class);
    }
}
