// AO replacement: an entity proxy over one row; getters read it, setters stage values, save() writes them.
package jira.standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import net.java.ao.ManyToMany;
import net.java.ao.OneToMany;
import net.java.ao.RawEntity;

final class AoEntity implements InvocationHandler {
    final AoStore store;
    final Class<?> type;
    final int id;
    private final Map<String, Object> row;
    private final Map<String, Object> dirty = new LinkedHashMap<>();

    AoEntity(AoStore store, Class<?> type, int id, Map<String, Object> row) {
        this.store = store;
        this.type = type;
        this.id = id;
        this.row = row;
    }

    static AoEntity of(Object entity) {
        AoEntity h = handler(entity);
        if (h == null) {
            throw new IllegalArgumentException("Not an entity of the store: " + entity);
        }
        return h;
    }

    private static AoEntity handler(Object o) {
        return o != null && Proxy.isProxyClass(o.getClass()) && Proxy.getInvocationHandler(o) instanceof AoEntity
                ? (AoEntity) Proxy.getInvocationHandler(o) : null;
    }

    @Override
    public Object invoke(Object proxy, Method m, Object[] args) {
        String name = m.getName();
        switch (name) {
            case "getID":
                return id;
            case "save":
                save();
                return null;
            case "equals":
                AoEntity other = handler(args[0]);
                return other != null && other.type == type && other.id == id;
            case "hashCode":
                return type.hashCode() * 31 + id;
            case "toString":
                return type.getSimpleName() + "{" + id + "}";
            default:
        }
        OneToMany oneToMany = m.getAnnotation(OneToMany.class);
        if (oneToMany != null) {
            return store.oneToMany(type, id, m.getReturnType().getComponentType(), oneToMany.reverse(), oneToMany.where());
        }
        ManyToMany manyToMany = m.getAnnotation(ManyToMany.class);
        if (manyToMany != null) {
            return store.manyToMany(type, id, m.getReturnType().getComponentType(), manyToMany.value());
        }
        if (name.startsWith("set") && m.getParameterCount() == 1) {
            Object v = args[0];
            dirty.put(AoSchema.setterColumn(type, m), v instanceof RawEntity ? of(v).id : v);
            return null;
        }
        // RawEntity's own getEntityManager() and getEntityType() also pass the getter test and
        // read a column that no row has, so in this stub they return null, unlike ActiveObjects,
        // which returns the entity manager and the entity's interface.
        if (AoSchema.property(m) != null && m.getParameterCount() == 0) {
            String column = AoSchema.column(m);
            Object v = dirty.containsKey(column) ? dirty.get(column) : row.get(column);
            return read(m.getReturnType(), v);
        }
        throw new UnsupportedOperationException(m.toString());
    }

    private Object read(Class<?> c, Object v) {
        if (AoSchema.isEntity(c)) {
            return v == null ? null : store.byId(c, ((Number) v).intValue());
        }
        if (v == null) {
            if (c == boolean.class) {
                return false;
            }
            if (c.isPrimitive()) {
                return c == long.class ? (Object) 0L : c == double.class ? (Object) 0d : c == float.class ? (Object) 0f : (Object) 0;
            }
            return null;
        }
        if (v instanceof Number) {
            Number n = (Number) v;
            if (c == Long.class || c == long.class) {
                return n.longValue();
            }
            if (c == Integer.class || c == int.class) {
                return n.intValue();
            }
            if (c == Double.class || c == double.class) {
                return n.doubleValue();
            }
            if (c == Float.class || c == float.class) {
                return n.floatValue();
            }
        }
        if (Date.class.isAssignableFrom(c) && v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        if (c.isEnum() && v instanceof String) {
            for (Object e : c.getEnumConstants()) {
                if (((Enum<?>) e).name().equals(v)) {
                    return e;
                }
            }
        }
        return v;
    }

    private void save() {
        if (!dirty.isEmpty()) {
            store.update(type, id, dirty);
            row.putAll(dirty);
            dirty.clear();
        }
    }
}
