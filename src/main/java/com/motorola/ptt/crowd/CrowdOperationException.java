package com.motorola.ptt.crowd;

/**
 * Thrown when an operation on crowd data could not be completed.
 */
public class CrowdOperationException extends Exception {

    /**
     * A fixed serial ID keeps serialized instances compatible as long as the fields do not change.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Creates a <code>CrowdOperationException</code> with the specified detail message.
     *
     * @param message the detail message
     */
    public CrowdOperationException(String message) {
        super(message);
    }

    /**
     * Creates a <code>CrowdOperationException</code> with the specified detail message
     * and the root exception.
     *
     * @param message the detail message
     * @param cause the root exception
     */
    public CrowdOperationException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Creates a <code>CrowdOperationException</code> with the specified root exception.
     *
     * @param cause the root exception
     */
    public CrowdOperationException(Throwable cause) {
        super(cause);
    }
}
