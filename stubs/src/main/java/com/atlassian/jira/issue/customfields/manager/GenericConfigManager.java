// Stand-in for Jira's GenericConfigManager: small config objects (such as a field config's default value) by data type and key.
package com.atlassian.jira.issue.customfields.manager;

public interface GenericConfigManager {
    void update(String dataType, String key, Object object);

    Object retrieve(String dataType, String key);
}
