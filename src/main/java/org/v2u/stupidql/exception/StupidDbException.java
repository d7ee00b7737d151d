/*
 * Unchecked database failure that keeps the failed SQL text and parameters, plus the driver's SQL
 * state and vendor code. getMessage appends the SQL and parameters to the base message, so logs
 * show them.
 */
package org.v2u.stupidql.exception;

import java.sql.SQLException;
import java.util.Arrays;

public class StupidDbException extends StupidException {

    private final String sql;
    private final Object[] params;
    private final String sqlState;
    private final int vendorCode;

    public StupidDbException(String msg, SQLException cause, String sql, Object[] params) {
        super(msg, cause);
        this.sql = sql;
        this.params = params;
        // cause must be non-null, since its state and code are read here.
        this.sqlState = cause.getSQLState();
        this.vendorCode = cause.getErrorCode();
    }

    public String getSql() { return sql; }
    public Object[] getParams() { return params; }

    public String getSqlState() { return sqlState; }
    public int getVendorCode() { return vendorCode; }

    @Override
    public String getMessage() {
        return super.getMessage() + "\nSQL: " + sql +
                "\nParams: " + Arrays.toString(params);
    }
}
