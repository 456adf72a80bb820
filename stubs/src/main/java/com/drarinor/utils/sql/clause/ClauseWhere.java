/*
 * Stand-in for the host's ClauseWhere: a WHERE clause of conditions joined by AND.
 */
package com.drarinor.utils.sql.clause;

public class ClauseWhere {

    private final StringBuilder conditions;

    public ClauseWhere(String condition) {
        conditions = new StringBuilder(condition);
    }

    public ClauseWhere and(String condition) {
        conditions.append(" AND ").append(condition);
        return this;
    }

    public String formaterSQL() {
        return " WHERE " + conditions + " ";
    }
}
