/*
 * Stand-in for the host's OMContext: what hands the persistence classes their connection.
 */
package com.jaldavex.jtf.database;

import java.sql.Connection;

public interface OMContext {

    Connection getConnection();
}
