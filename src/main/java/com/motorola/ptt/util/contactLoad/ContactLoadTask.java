/*
 * Background task that resolves exactly one dispatch address to a Contact through
 * ContactLoadUtils. The context is held weakly, so a pending task does not keep it alive. A null
 * result means the task was cancelled, the context was collected, searching is disabled, or no
 * contact matched.
 */
package com.motorola.ptt.util.contactLoad;

import android.content.Context;

import com.motorola.ptt.util.AsyncTaskWrapper;

import java.lang.ref.WeakReference;

public abstract class ContactLoadTask extends AsyncTaskWrapper<String, Void, Contact> {

    protected final WeakReference<Context> mWeakContext;

    private final boolean mCanSearchContact;

    public ContactLoadTask(Context context, boolean canSearchContact) {
        mWeakContext = new WeakReference<>(context);
        mCanSearchContact = canSearchContact;
    }

    @Override
    protected Contact doInBackground(String[] addresses) {
        // execute must be given exactly one address; passing none or several throws
        // IllegalArgumentException.
        if (addresses == null || addresses.length != 1) {
            throw new IllegalArgumentException("One address must be used as param at execute method");
        }
        if (isCancelled()) return null;

        String ufmi = addresses[0];
        Context context = mWeakContext.get();

        if (context != null && mCanSearchContact && !isCancelled()) {
            return ContactLoadUtils.loadContact(context, ufmi);
        }

        return null;
    }

}
