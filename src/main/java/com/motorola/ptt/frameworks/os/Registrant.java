package com.motorola.ptt.frameworks.os;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * One party registered for a notification: a Handler, the Message.what to send it and an object
 * handed back as AsyncResult.userObj. The Handler is held weakly, so a registrant whose Handler
 * is gone is dropped.
 */
public class Registrant {
    WeakReference<Handler> refH;
    int what;
    Object userObj;

    public Registrant(Handler h, int what, Object obj) {
        // The Handler is held weakly so that this registrant does not keep it alive.
        refH = new WeakReference<>(h);
        this.what = what;
        userObj = obj;
    }

    public void clear() {
        refH = null;
        userObj = null;
    }

    /** The result and exception of ar are sent; its userObj is replaced by this registrant's. */
    public void notifyRegistrant(AsyncResult ar) {
        internalNotifyRegistrant(ar.result, ar.exception);
    }

    void internalNotifyRegistrant(Object result, Throwable exception) {
        Handler h = getHandler();
        if (h == null) {
            // The Handler is gone. Clearing also drops userObj so it can be collected.
            clear();
        } else {
            // A fresh Message is made for each notification, so the same result can go to many
            // registrants.
            Message msg = Message.obtain();
            msg.what = what;
            msg.obj = new AsyncResult(userObj, result, exception);
            h.sendMessage(msg);
        }
    }

    public Handler getHandler() {
        if (refH == null) {
            return null;
        }
        return refH.get();
    }
}
