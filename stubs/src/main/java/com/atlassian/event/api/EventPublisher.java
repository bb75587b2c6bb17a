// Stand-in for the event API's EventPublisher: listeners register and get each published event by type.
package com.atlassian.event.api;

public interface EventPublisher {
    void publish(Object event);

    void register(Object listener);

    void unregister(Object listener);
}
