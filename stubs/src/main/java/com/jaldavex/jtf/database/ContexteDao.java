/*
 * Stand-in for the host's database context: one JDBC connection, opened from the host's settings
 * (jdbc.url, jdbc.user, jdbc.password) and shared by every persistence object.
 */
package com.jaldavex.jtf.database;

import com.calrafen.core.config.PropertyHelper;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class ContexteDao implements OMContext {

    private static Connection connexion;

    @Override
    public Connection getConnection() {
        return connexion();
    }

    public static synchronized Connection connexion() {
        try {
            if (connexion == null || connexion.isClosed()) {
                connexion = DriverManager.getConnection(PropertyHelper.getCoreProperty("jdbc.url"),
                    PropertyHelper.getCoreProperty("jdbc.user"), PropertyHelper.getCoreProperty("jdbc.password"));
            }
            return connexion;
        } catch (SQLException e) {
            throw new IllegalStateException("Base de données injoignable : " + e.getMessage(), e);
        }
    }
}
