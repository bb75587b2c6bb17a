// Stand-in for Jira's EventTypeManager: the event type store's interface.
package com.atlassian.jira.event.type;

import java.util.Collection;

public interface EventTypeManager {
    Collection<EventType> getEventTypes();

    EventType getEventType(Long id);

    void addEventType(EventType eventType);
}
