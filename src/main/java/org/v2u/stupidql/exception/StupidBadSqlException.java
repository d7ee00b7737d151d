/*
 * StupidDbException subtype for invalid SQL, like a misspelled column; adds nothing beyond its
 * parent.
 */
package org.v2u.stupidql.exception;

import java.sql.SQLException;

// SQL错误（字段名错、SQL拼错了）
public class StupidBadSqlException extends StupidDbException {
    public StupidBadSqlException(String msg, SQLException cause, String sql, Object[] params) {
        super(msg, cause, sql, params);
    }
}
