package com.motorola.ptt.frameworks.os;

import android.os.Message;

/**
 * The outcome of an asynchronous request or an indication, carried as Message.obj: the caller's
 * own object (userObj), the result, and the exception when the request failed.
 */
public class AsyncResult {
    public Object userObj;
    public Throwable exception;
    public Object result;

    public AsyncResult(Object uo, Object r, Throwable ex) {
        userObj = uo;
        result = r;
        exception = ex;
    }

    /**
     * Puts the result into the Message, keeping what the caller had set as Message.obj as the
     * userObj; the caller then sends the Message.
     */
    public static AsyncResult forMessage(Message m, Object r, Throwable ex) {
        AsyncResult ret = new AsyncResult(m.obj, r, ex);
        // m.obj is replaced, so call this once per Message. A second call would wrap the first
        // AsyncResult as userObj.
        m.obj = ret;
        return ret;
    }
}
