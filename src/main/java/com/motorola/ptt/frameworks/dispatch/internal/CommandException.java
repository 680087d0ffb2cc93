package com.motorola.ptt.frameworks.dispatch.internal;

/**
 * The failure of a command sent to a RIL (NdmRil, XmppRil), handed back as AsyncResult.exception.
 * A RIL errno of 100 is an extended error: its code is the extended (cause) value.
 */
public class CommandException extends RuntimeException {
    private static final int RIL_ERRNO_EXTENDED_ERROR = 100;

    public enum Error {
        GENERIC_FAILURE,
        EXTENDED_ERROR,
    }

    private final Error e;
    private final int extendedError;

    public CommandException(Error e) {
        this(e, 0);
    }

    private CommandException(Error e, int extendedError) {
        // The message includes the code only for EXTENDED_ERROR, for example "EXTENDED_ERROR 34".
        super(e.toString() + (e == Error.EXTENDED_ERROR ? " " + extendedError : ""));
        this.e = e;
        this.extendedError = extendedError;
    }

    public static CommandException fromRilErrno(int rilErrno, int extendedError) {
        // Any other errno becomes GENERIC_FAILURE, and its extended value is dropped, so
        // getExtendedError returns 0.
        if (rilErrno == RIL_ERRNO_EXTENDED_ERROR) {
            return new CommandException(Error.EXTENDED_ERROR, extendedError);
        }
        return new CommandException(Error.GENERIC_FAILURE);
    }

    public Error getCommandError() {
        return e;
    }

    public int getExtendedError() {
        return extendedError;
    }
}
