package com.motorola.ptt.sync;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.provider.ContactsContract;

import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.frameworks.logger.OLog;

/**
 * Contact sync of the app's account: after contact discovery added PTT numbers to the device
 * contacts (or from the hidden settings), the system is asked to sync the account's contacts now.
 */
public final class SyncAdapter {
    private static final String TAG = "SyncAdapter";

    private SyncAdapter() {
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
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        ContentResolver.requestSync(account, ContactsContract.AUTHORITY, extras);
    }
}
