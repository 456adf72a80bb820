/*
 * Stand-in for the host's RequeteSQL: the suffix of a query, its WHERE then its ORDER BY.
 */
package com.drarinor.utils.sql;

import com.drarinor.utils.sql.clause.ClauseOrderBy;
import com.drarinor.utils.sql.clause.ClauseWhere;

public class RequeteSQL {

    private ClauseWhere where;

    private ClauseOrderBy orderBy;

    public RequeteSQL where(ClauseWhere clause) {
        where = clause;
        return this;
    }

    public RequeteSQL orderBy(ClauseOrderBy clause) {
        orderBy = clause;
        return this;
    }

    public String formaterRequete() {
        return (where == null ? "" : where.formaterSQL()) + (orderBy == null ? "" : orderBy.formaterSQL());
    }
}
