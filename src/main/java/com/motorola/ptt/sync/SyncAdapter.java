package com.motorola.ptt.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.provider.ContactsContract;

import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.contacts.discovery.ContactDiscoveryManager;
import com.motorola.ptt.frameworks.logger.OLog;

/**
 * Contact sync of the app's account (res/xml/syncadapter.xml, bound through SyncService): the
 * system runs it when requestSync asks for it, after contact discovery added PTT numbers to the
 * device contacts or from the hidden settings. A sync matches the phonebook against the PTT users
 * again (contact discovery); a phonebook unchanged since the last request sends nothing.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {
    private static final String TAG = "SyncAdapter";

    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
            ContentProviderClient provider, SyncResult syncResult) {
        OLog.d(TAG, "onPerformSync, " + authority);
        // Account, extras and provider are not used; every sync runs the same discovery on the
        // adapter's sync thread.
        ContactDiscoveryManager.getInstance().runContactDiscovery();
    }

    /**
     * Does nothing while no account is logged in.
     */
    public static void requestSync(Context context) {
        Account account = AccountHelper.getCurrentAccount(context);
        if (account == null) {
            OLog.d(TAG, "requestSync, no account");
            return;
        }
        Bundle extras = new Bundle();
        // Manual makes the request ignore the automatic sync setting and backoff; expedited puts
        // it at the front of the queue.
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        // Syncs the contacts authority for the logged-in account, which must match the adapter
        // declared in syncadapter.xml.
        ContentResolver.requestSync(account, ContactsContract.AUTHORITY, extras);
    }
}
