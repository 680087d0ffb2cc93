/*
 * Background thread that delivers push-to-talk down and up events to at most one subscriber per
 * event type. Dispatch methods post messages to a Handler on this thread's looper, and the
 * subscriber is looked up only when the message is processed, so whichever handler is registered
 * at that moment receives it. Subscribers are held weakly, so a collected one silently drops
 * events. The Handler exists only after the looper is prepared; before that, dispatches are
 * dropped and clears only empty the subscriber map.
 */
package com.motorola.ptt.callmanager;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.SparseArray;

import androidx.annotation.IntDef;

import com.motorola.ptt.input.DeviceInputEvent;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;

class PttEventDispatcher extends HandlerThread implements Handler.Callback {
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({EventType.MESSAGE_PTT_DOWN,
            EventType.MESSAGE_PTT_UP})
    public @interface EventType {
        // These values serve both as Message.what and as keys of the subscriber map.
        int MESSAGE_PTT_DOWN = 0;
        int MESSAGE_PTT_UP = 1;
    }

    /**
     * Keyed by event type; setEventHandler replaces any earlier subscriber for the same type.
     */
    private final SparseArray<WeakReference<PTTEventHandler>> mWeakEventHandlers = new SparseArray<>();

    private Handler mHandler;

    public PttEventDispatcher() {
        super("PttEventDispatcher");
    }

    @Override
    public synchronized void start() {
        // Calling start again while the thread is running is a no-op rather than an
        // IllegalThreadStateException.
        if (!isAlive()) {
            super.start();
        }
    }

    @Override
    protected void onLooperPrepared() {
        super.onLooperPrepared();
        // Built on this thread's looper with this object as callback, so handleMessage runs off
        // the caller's thread.
        mHandler = new Handler(getLooper(), this);
    }

    @Override
    public boolean handleMessage(Message message) {
        WeakReference<PTTEventHandler> subscriberWeakReference = mWeakEventHandlers.get(message.what);
        PTTEventHandler subscriber = subscriberWeakReference != null ? subscriberWeakReference.get() : null;

        boolean handled = true;
        switch (message.what) {
            case EventType.MESSAGE_PTT_DOWN:
                if (subscriber != null) {
                    subscriber.onDispatchButtonDown((DeviceInputEvent.Source) message.obj);
                }
                break;
            case EventType.MESSAGE_PTT_UP:
                if (subscriber != null) {
                    subscriber.onDispatchButtonUp((DeviceInputEvent.Source) message.obj);
                }
                break;
            default:
                // Unknown message types report false so they are not treated as handled.
                handled = false;
        }
        return handled;
    }

    public void setEventHandler(@EventType int event, PTTEventHandler subscriber) {
        mWeakEventHandlers.put(event, new WeakReference<>(subscriber));
    }

    public void clearEventHandler(@EventType int event) {
        if (mHandler != null) {
            // Pending events of this type that have not been delivered yet are discarded along
            // with the subscriber.
            mHandler.removeMessages(event);
        }

        mWeakEventHandlers.delete(event);
    }

    public void clearEventHandlers() {
        if (mHandler != null) {
            // A null token removes every pending message and callback, whatever its type.
            mHandler.removeCallbacksAndMessages(null);
        }
        mWeakEventHandlers.clear();
    }

    public void dispatchPttDownEvent(DeviceInputEvent.Source key) {
        if (mHandler != null) {
            // The source is carried in Message.obj and cast back in handleMessage.
            mHandler.sendMessage(mHandler.obtainMessage(EventType.MESSAGE_PTT_DOWN, key));
        }
    }

    public void dispatchPttUpEvent(DeviceInputEvent.Source key) {
        if (mHandler != null) {
            mHandler.sendMessage(mHandler.obtainMessage(EventType.MESSAGE_PTT_UP, key));
        }
    }
}
