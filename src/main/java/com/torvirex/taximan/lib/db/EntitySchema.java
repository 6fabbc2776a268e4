package com.torvirex.taximan.lib.db;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Describes the table of a model of type T: the table name and its columns (the model's
 * attributes) with their SQL types, in order.
 */
public class EntitySchema<T> {
    private final String mTable;
    private final LinkedHashMap<String, String> mColumns = new LinkedHashMap<>();

    /**
     * @param columns name and SQL type pairs, e.g. "remote_id", "INTEGER UNIQUE"
     */
    public EntitySchema(String table, String... columns) {
        mTable = table;
        for (int i = 0; i + 1 < columns.length; i += 2) {
            mColumns.put(columns[i], columns[i + 1]);
        }
    }

    public String getTable() {
        return mTable;
    }

    public Set<String> getAttributes() {
        return Collections.unmodifiableSet(mColumns.keySet());
    }

    public boolean has(String attr) {
        return mColumns.containsKey(attr);
    }

    String createTableSql() {
        StringBuilder sql = new StringBuilder("CREATE TABLE ").append(mTable).append(" (");
        String sep = "";
        for (Map.Entry<String, String> c : mColumns.entrySet()) {
            sql.append(sep).append(c.getKey()).append(' ').append(c.getValue());
            sep = ", ";
        }
        return sql.append(')').toString();
    }
}
