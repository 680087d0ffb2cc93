/*
 * A checked exception declared by the content-data constructors. It can be created bare or
 * wrapping an underlying cause.
 */
package com.motorola.ptt.contentdata.exception;

public class InvalidUserException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidUserException() {
        super();
    }

    public InvalidUserException(Throwable e) {
        super(e);
    }
}
