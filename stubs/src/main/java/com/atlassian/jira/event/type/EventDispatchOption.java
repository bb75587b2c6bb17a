// Stand-in for Jira's EventDispatchOption: which event type an issue update dispatches.
package com.atlassian.jira.event.type;

public class EventDispatchOption {
    private final Long eventTypeId;

    private EventDispatchOption(Long eventTypeId) {
        this.eventTypeId = eventTypeId;
    }

    public Long getEventTypeId() {
        return eventTypeId;
    }

    public static class Factory {
        public static EventDispatchOption get(Long eventTypeId) {
            return new EventDispatchOption(eventTypeId);
        }
    }
}
