/*
 * Callback that runs SQL with parameters on a connection, returning a T.
 */
package org.v2u.stupidql;

import java.sql.Connection;
import java.sql.SQLException;

@FunctionalInterface
interface SqlExecutor<T> {
    T run(Connection conn, String sql, Object[] params) throws SQLException;
}
