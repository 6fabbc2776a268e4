package com.torvirex.taximan.lib.db;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Equality conditions on columns, all of which a row must meet. Besides the attributes, "rowid"
 * may be used.
 */
public class QueryCriteria {
    private final LinkedHashMap<String, Object> mValues = new LinkedHashMap<>();

    public QueryCriteria add(String column, Object value) {
        mValues.put(column, value);
        return this;
    }

    Map<String, Object> getValues() {
        return mValues;
    }
}
