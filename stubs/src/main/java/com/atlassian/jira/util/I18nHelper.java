// Stand-in for Jira's I18nHelper: texts by key for one user's locale; BeanFactory gives one per user.
package com.atlassian.jira.util;

import com.atlassian.jira.user.ApplicationUser;

import java.text.MessageFormat;

public interface I18nHelper {
    String getText(String key);

    /** The text with {0}-style arguments. */
    default String getText(String key, Object... args) {
        return MessageFormat.format(getText(key), args);
    }

    interface BeanFactory {
        I18nHelper getInstance(ApplicationUser user);
    }
}
