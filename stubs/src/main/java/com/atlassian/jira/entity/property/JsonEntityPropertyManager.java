// Stand-in for Jira's JsonEntityPropertyManager: stores JSON properties by entity name, entity id and key.
package com.atlassian.jira.entity.property;

import com.atlassian.jira.user.ApplicationUser;

import java.util.function.BiFunction;

public interface JsonEntityPropertyManager {
    void put(ApplicationUser user, String entityName, Long entityId, String key, String json,
             BiFunction<ApplicationUser, EntityProperty, ?> eventFunction, boolean dispatchEvent);
}
