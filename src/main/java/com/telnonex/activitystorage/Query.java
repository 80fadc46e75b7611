/*
 * Builds a SELECT statement from column, table, join, condition and suffix parts, with subclasses
 * supplying the join text through generateJoin. The built text is cached in sql and returned
 * unchanged on later sql() calls until clear empties it or sql(false) rebuilds it. None of the
 * setters reset the cache, so after changing any part the caller must pass false to see the new
 * text.
 */
package com.telnonex.activitystorage;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Non-parameterized SQL query structure
 */
abstract class Query {

    private ArrayList<String> columns = new ArrayList<String>();
    ArrayList<String> tables = new ArrayList<String>();
    HashMap<String, String> join = new HashMap<String, String>();
    private ArrayList<String> where = new ArrayList<String>();
    private String suffix;

    /**
     * Cached SQL text.
     */
    private String sql;

    Query() {
    }

    public Query(Query rhs) {
        assign(rhs);
    }

    /**
     * Stores the caller's list itself, so later changes the caller makes to that list appear in
     * the next uncached build.
     */
    public void setColumns(ArrayList<String> tar) {
        columns = tar;
    }

    public void setColumns(String single) {
        // Empties the current list in place, which also empties it for any query or caller sharing
        // it through assign or the list setter.
        columns.clear();
        columns.add(single);
    }

    public void setTables(ArrayList<String> tar) {
        tables = tar;
    }

    public void setTables(String single) {
        tables.clear();
        tables.add(single);
    }

    public void setJoinMap(HashMap<String, String> tar) {
        join = tar;
    }

    public void setWhere(ArrayList<String> tar) {
        where = tar;
    }

    public void setWhere(String single) {
        where.clear();
        where.add(single);
    }

    public void setSuffixStr(String suffixStr) {
        suffix = suffixStr;
    }

    public String sql() {
        return sql(true);
    }

    /**
     * Builds the SELECT statement, reusing the cached text when allowed.
     */
    public String sql(boolean use_cache) {
        // Parts are appended in fixed order: columns, FROM tables, join text, WHERE conditions
        // joined by AND, then the suffix.
        if (use_cache == false || sql == null) {
            StringBuilder sb = new StringBuilder();

            sb.append("SELECT ");
            sb.append(commafy_flatten(columns));

            sb.append(" FROM ");
            sb.append(commafy_flatten(tables));

            // generateJoin is only called when the map has entries; an empty map adds nothing, not
            // even the separating space.
            if (join.size() != 0) {
                sb.append(' ');
                sb.append(generateJoin());
            }

            if (where.size() != 0) {
                sb.append(" WHERE ");
                sb.append(AND_flatten(where));
            }

            // A null or empty suffix is skipped so no trailing space is added.
            if (suffix != null && suffix.length() != 0) {
                sb.append(' ');
                sb.append(suffix);
            }

            sql = sb.toString();
        }

        return sql;
    }

    protected abstract String generateJoin();

    void clear() {
        columns.clear();
        tables.clear();
        join.clear();
        where.clear();
        suffix = null;
        sql = null;
    }

    /**
     * Returns the live map, so entries added through it take effect on the next uncached build.
     */
    public HashMap<String, String> mapJoinRef() {
        return join;
    }

    void assign(Query rhs) {
        // References are shared, not copied: the copy constructor leaves both queries editing the
        // same lists and map.
        columns = rhs.columns;
        tables = rhs.tables;
        join = rhs.join;
        where = rhs.where;
        suffix = rhs.suffix;
        sql = rhs.sql;
    }

    String delim_flatten(ArrayList<String> col, String delim) {
        return Util.toStringWithDelim(col, delim, false);
    }

    String AND_flatten(ArrayList<String> col) {
        return delim_flatten(col, " AND ");
    }

    String commafy_flatten(ArrayList<String> col) {
        return delim_flatten(col, ",");
    }
}
