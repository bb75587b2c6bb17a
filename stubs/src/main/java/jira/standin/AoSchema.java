// AO replacement: table and column names by AO's rules, and the columns an entity interface declares.
package jira.standin;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import net.java.ao.ManyToMany;
import net.java.ao.OneToMany;
import net.java.ao.RawEntity;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

final class AoSchema {
    private AoSchema() {
    }

    /** camelCase to UPPER_SNAKE: ConfigToProject -> CONFIG_TO_PROJECT, UUID -> UUID, NameLower -> NAME_LOWER. */
    static String snake(String name) {
        return name.replaceAll("([a-z0-9])([A-Z])", "$1_$2")
                .replaceAll("([A-Z])([A-Z][a-z])", "$1_$2").toUpperCase();
    }

    static String table(String prefix, Class<?> type) {
        Table t = type.getAnnotation(Table.class);
        return prefix + "_" + snake(t != null ? t.value() : type.getSimpleName());
    }

    static boolean isEntity(Class<?> c) {
        return RawEntity.class.isAssignableFrom(c);
    }

    /** Property name of a getter or setter (getConfigEntity, isSubTask, setName), or null. */
    static String property(Method m) {
        String n = m.getName();
        if (n.startsWith("get") && n.length() > 3 && m.getParameterCount() == 0 && m.getReturnType() != void.class) {
            return n.substring(3);
        }
        if (n.startsWith("is") && n.length() > 2 && m.getParameterCount() == 0 && m.getReturnType() != void.class) {
            return n.substring(2);
        }
        if (n.startsWith("set") && n.length() > 3 && m.getParameterCount() == 1) {
            return n.substring(3);
        }
        return null;
    }

    static boolean isRelation(Method m) {
        return m.isAnnotationPresent(OneToMany.class) || m.isAnnotationPresent(ManyToMany.class);
    }

    /** The stored getters of an entity interface: column name to getter (relations and getID left out). */
    static Map<String, Method> columns(Class<?> type) {
        Map<String, Method> out = new LinkedHashMap<>();
        for (Method m : type.getMethods()) {
            String p = property(m);
            if (p == null || m.getParameterCount() != 0 || isRelation(m)
                    || m.getDeclaringClass().getName().startsWith("net.java.ao.")) {
                continue;
            }
            out.putIfAbsent(column(m), m);
        }
        return out;
    }

    /** Column of a getter: getProjectId -> PROJECT_ID, getConfigEntity (an entity) -> CONFIG_ENTITY_ID. */
    static String column(Method getter) {
        return snake(property(getter)) + (isEntity(getter.getReturnType()) ? "_ID" : "");
    }

    /** Column a setter writes: the getter's column of the same property (case aside), else by the rule. */
    static String setterColumn(Class<?> type, Method setter) {
        String p = property(setter);
        for (Map.Entry<String, Method> e : columns(type).entrySet()) {
            if (property(e.getValue()).equalsIgnoreCase(p)) {
                return e.getKey();
            }
        }
        return snake(p) + (isEntity(setter.getParameterTypes()[0]) ? "_ID" : "");
    }

    static String sqlType(Class<?> type, Method getter) {
        Class<?> c = getter.getReturnType();
        if (c == String.class || c.isEnum()) {
            StringLength len = getter.getAnnotation(StringLength.class);
            if (len == null) {
                len = setterAnnotation(type, getter);
            }
            // An unlimited length gives a plain VARCHAR here, whereas ActiveObjects maps an
            // unlimited string to the database's large-text column type.
            return len == null ? "VARCHAR(255)" : len.value() == StringLength.UNLIMITED ? "VARCHAR" : "VARCHAR(" + len.value() + ")";
        }
        if (c == Long.class || c == long.class) {
            return "BIGINT";
        }
        if (c == Integer.class || c == int.class || isEntity(c)) {
            return "INTEGER";
        }
        if (c == Boolean.class || c == boolean.class) {
            return "BOOLEAN";
        }
        if (Date.class.isAssignableFrom(c)) {
            return "TIMESTAMP";
        }
        if (c == Double.class || c == double.class) {
            return "DOUBLE PRECISION";
        }
        if (c == Float.class || c == float.class) {
            return "REAL";
        }
        throw new IllegalArgumentException("No column type for " + getter);
    }

    private static StringLength setterAnnotation(Class<?> type, Method getter) {
        for (Method m : type.getMethods()) {
            if (m.getName().equals("set" + property(getter)) && m.getParameterCount() == 1) {
                return m.getAnnotation(StringLength.class);
            }
        }
        return null;
    }
}
