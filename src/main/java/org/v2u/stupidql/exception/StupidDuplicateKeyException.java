/*
 * StupidDbException subtype for unique-key violations; carries the same SQL, params, state and
 * code.
 */
package org.v2u.stupidql.exception;

import java.sql.SQLException;

// 唯一键冲突
public class StupidDuplicateKeyException extends StupidDbException {
    public StupidDuplicateKeyException(String msg, SQLException cause, String sql, Object[] params) {
        super(msg, cause, sql, params);
    }
}
