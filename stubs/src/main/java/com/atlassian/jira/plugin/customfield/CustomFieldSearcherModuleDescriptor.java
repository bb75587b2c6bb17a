// Stand-in for Jira's CustomFieldSearcherModuleDescriptor: a searcher's entry in its plugin descriptor, which renders its templates.
package com.atlassian.jira.plugin.customfield;

import java.util.Map;

public interface CustomFieldSearcherModuleDescriptor {
    /** The searcher's "search" template with the parameters. */
    String getSearchHtml(Map<String, Object> velocityParams);

    /** The searcher's "view" template with the parameters. */
    String getViewHtml(Map<String, Object> velocityParams);
}
