// The host's component registry: ComponentAccessor and UserUtils look host components up here by type.
package jira.standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Components {
    private static final Map<Class<?>, Object> components = new ConcurrentHashMap<>();

    public static <T> T get(Class<T> type) {
        return type.cast(components.get(type));
    }

    public static <T> void put(Class<T> type, T component) {
        components.put(type, component);
    }
}
