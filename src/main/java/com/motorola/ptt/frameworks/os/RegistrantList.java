package com.motorola.ptt.frameworks.os;

import android.os.Handler;

import java.util.ArrayList;

/** The Registrants of one notification; each notify reaches every registrant still alive. */
public class RegistrantList {
    private final ArrayList<Registrant> registrants = new ArrayList<>();

    public synchronized void add(Handler h, int what, Object obj) {
        add(new Registrant(h, what, obj));
    }

    /** Adds the Handler after removing any earlier registration of it. */
    public synchronized void addUnique(Handler h, int what, Object obj) {
        // remove(h) also drops entries whose Handler is gone, so after this the list holds exactly
        // one entry for h.
        remove(h);
        add(new Registrant(h, what, obj));
    }

    public synchronized void add(Registrant r) {
        // Cleared entries are dropped on every add; add itself does not check for duplicates, so a
        // Handler added twice here is notified twice.
        removeCleared();
        registrants.add(r);
    }

    private void removeCleared() {
        // Walks backwards so that removing an index does not skip the entry after it.
        for (int i = registrants.size() - 1; i >= 0; i--) {
            if (registrants.get(i).refH == null) {
                registrants.remove(i);
            }
        }
    }

    private synchronized void internalNotifyRegistrants(Object result, Throwable exception) {
        for (int i = 0, s = registrants.size(); i < s; i++) {
            registrants.get(i).internalNotifyRegistrant(result, exception);
        }
    }

    public void notifyResult(Object result) {
        internalNotifyRegistrants(result, null);
    }

    /**
     * ar must not be null; its result and exception are passed on as they are.
     */
    public void notifyRegistrants(AsyncResult ar) {
        internalNotifyRegistrants(ar.result, ar.exception);
    }

    public synchronized void remove(Handler h) {
        for (int i = 0, s = registrants.size(); i < s; i++) {
            Registrant r = registrants.get(i);
            Handler rh = r.getHandler();
            // Registrants whose Handler is gone or matches are cleared, then dropped below.
            if (rh == null || rh == h) {
                r.clear();
            }
        }
        removeCleared();
    }
}
