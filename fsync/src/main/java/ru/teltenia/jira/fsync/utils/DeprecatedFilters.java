/*
 * Web-fragment condition that shows its element only while FilterService counts at least one
 * stored filter; the user and Jira helper passed in are ignored.
 */
package ru.teltenia.jira.fsync.utils;

import com.atlassian.jira.plugin.webfragment.conditions.AbstractWebCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;

import org.springframework.beans.factory.annotation.Autowired;

import ru.teltenia.jira.fsync.services.FilterService;

public class DeprecatedFilters extends AbstractWebCondition {

    private final FilterService filterService;

    @Autowired
    public DeprecatedFilters(final FilterService filterService) {
        this.filterService = filterService;
    }

    @Override
    public boolean shouldDisplay(ApplicationUser applicationUser, JiraHelper jiraHelper) {
        // A count of zero hides the element.
        return filterService.count() > 0;
    }

}
