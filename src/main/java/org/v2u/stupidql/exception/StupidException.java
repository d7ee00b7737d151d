/*
 * Base unchecked exception that StupidDbException and its subtypes extend, so callers need no
 * throws clauses.
 */
package org.v2u.stupidql.exception;

public class StupidException extends RuntimeException {
    public StupidException(String message) {
        super(message);
    }
    public StupidException(Throwable cause) {
        super(cause);
    }
    public StupidException(String message, Throwable cause) {
        super(message, cause);
    }
}
