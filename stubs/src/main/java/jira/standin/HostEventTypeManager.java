// Stand-in for Jira's EventTypeManager: Jira's standard issue event types (with their ids) and the ones plugins add.
package jira.standin;

import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.event.type.EventTypeManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

public class HostEventTypeManager implements EventTypeManager {
    private static final String[] STANDARD = {"Issue Created", "Issue Updated", "Issue Assigned", "Issue Resolved",
            "Issue Closed", "Issue Commented", "Issue Reopened", "Issue Deleted", "Issue Moved", "Work Logged on Issue",
            "Work Started on Issue", "Work Stopped on Issue", "Generic Event", "Issue Comment Edited",
            "Issue Worklog Updated", "Issue Worklog Deleted", "Issue Comment Deleted"};
    private final Map<Long, EventType> types = new ConcurrentSkipListMap<>();

    HostEventTypeManager() {
        // Ids 1 to 17 in Jira's order; each standard type has the notification template of the same id.
        for (int i = 0; i < STANDARD.length; i++) {
            long id = i + 1;
            types.put(id, new EventType(id, STANDARD[i], null, id));
        }
    }

    @Override
    public Collection<EventType> getEventTypes() {
        return new ArrayList<>(types.values());
    }

    @Override
    public EventType getEventType(Long id) {
        return types.get(id);
    }

    /** Stores the type under the next free id (10000 and up, as Jira numbers added types). */
    @Override
    public synchronized void addEventType(EventType eventType) {
        long id = Math.max(10000, types.keySet().stream().mapToLong(Long::longValue).max().orElse(0) + 1);
        types.put(id, new EventType(id, eventType.getName(), eventType.getDescription(), eventType.getTemplateId()));
    }
}
