package com.motorola.ptt;

/**
 * The caller-name lookup contract of the notifications: a finished lookup hands its listener the
 * token and cookie of the request and the caller found.
 */
public final class CallerInfoAsyncQuery {

    /**
     * Holds only types and is never instantiated.
     */
    private CallerInfoAsyncQuery() {
    }

    public interface OnQueryCompleteListener {
        /**
         * The token and cookie let one listener tell several requests apart.
         */
        void onQueryComplete(int token, Object cookie, CallerInfo ci);
    }

    /** What the lookup found about a caller. */
    public static class CallerInfo {
        public String name;
    }
}
