/*
 * Checked exception for database upgrade failures, carrying only an optional message and cause
 * through to Exception, with no state of its own.
 */
package com.motorola.ptt.data.db.upgrade.exception;

public class DbUpgradeException extends Exception {

    private static final long serialVersionUID = -1986434022982349014L;

    public DbUpgradeException() {

    }

    public DbUpgradeException(String detailMessage, Throwable ex) {
        super(detailMessage, ex);
    }

    public DbUpgradeException(String detailMessage) {
        super(detailMessage);
    }

    public DbUpgradeException(Throwable ex) {
        super(ex);
    }
}
