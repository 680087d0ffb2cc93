/*
 * A checked exception that only wraps a cause, as LocationContentRequestData does with JSON
 * errors.
 */
package com.motorola.ptt.contentdata.exception;

public class InvalidPayloadException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidPayloadException(Throwable e) {
        super(e);
    }
}
