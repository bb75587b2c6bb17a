// Stand-in for AO's Query: a select with where, order, paging, table aliases and joins (SQL as written).
package net.java.ao;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {
    private String whereClause;
    private Object[] whereParams = new Object[0];
    private String orderClause;
    private int offset = -1;
    private int limit = -1;
    private final Map<Class<?>, String> aliases = new LinkedHashMap<>();
    private final List<Object[]> joins = new ArrayList<>();

    public static Query select() {
        return new Query();
    }

    public Query where(String clause, Object... params) {
        whereClause = clause;
        whereParams = params == null ? new Object[0] : params;
        return this;
    }

    public Query order(String clause) {
        orderClause = clause;
        return this;
    }

    public Query offset(int offset) {
        this.offset = offset;
        return this;
    }

    public Query limit(int limit) {
        this.limit = limit;
        return this;
    }

    public Query alias(Class<? extends RawEntity<?>> table, String alias) {
        aliases.put(table, alias);
        return this;
    }

    /**
     * Joins are kept as a list of {table, ON} pairs, so joining one table twice keeps both; AO's
     * Query keeps joins in a map keyed by table, where a second join replaces the first.
     */
    public Query join(Class<? extends RawEntity<?>> table, String on) {
        joins.add(new Object[]{table, on});
        return this;
    }

    public String getWhereClause() {
        return whereClause;
    }

    public Object[] getWhereParams() {
        return whereParams;
    }

    public String getOrderClause() {
        return orderClause;
    }

    public int getOffset() {
        return offset;
    }

    public int getLimit() {
        return limit;
    }

    public String getAlias(Class<?> table) {
        return aliases.get(table);
    }

    /** Each join as {entity class, ON condition}. */
    public List<Object[]> getJoins() {
        return joins;
    }
}
