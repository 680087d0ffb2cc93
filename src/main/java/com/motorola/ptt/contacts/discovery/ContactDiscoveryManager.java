/*
 * Matches the phone's contacts against the dispatch network. It gathers UFMI numbers, phone
 * numbers and, optionally, email addresses from visible contacts and sends them through
 * ContactDiscoveryRequestManager. ContactDiscoveryResponseListener then writes the results back.
 * Runs are started by a repeating alarm, by dispatch service-state changes, and, after
 * setContactDiscoveryEnabled(true), by a throttled contacts observer. Shared preferences hold the
 * last sync time, the interval and the burst counters that shouldRunDiscovery, the observer and
 * runContactDiscovery read and update, while LastSentContacts keeps an unchanged list from being
 * sent again. Incoming private calls and call alerts remove the caller from NewContactDAO's
 * records.
 */
package com.motorola.ptt.contacts.discovery;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.frameworks.dispatch.iden.DispatchNumberUtils;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchConnection;
import com.motorola.ptt.frameworks.dispatch.internal.contactdiscover.ContactDiscoveryException;
import com.motorola.ptt.frameworks.dispatch.internal.contactdiscover.ContactDiscoveryInfo;
import com.motorola.ptt.frameworks.dispatch.internal.contactdiscover.ContactDiscoveryType;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CallAlertConnection;
import com.motorola.ptt.frameworks.dispatch.internal.iden.ContactDiscoveryRequestManager;
import com.motorola.ptt.frameworks.dispatch.internal.iden.PrivateCallConnection;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.frameworks.os.AsyncResult;
import com.motorola.ptt.permission.PermissionManager;
import com.motorola.ptt.util.ContactUtils;
import com.motorola.ptt.util.PttUtils;
import com.motorola.ptt.util.TelephonyUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;

/**
 * Process-wide singleton: the constructor registers a receiver, an alarm and dispatch handlers, so
 * instances are created only through getInstance.
 */
public class ContactDiscoveryManager {

    private static final String TAG = "ContactDiscoveryManager";

    private static ContactDiscoveryManager sInstance;

    /**
     * Action of the broadcast the repeating alarm sends; the receiver built in the constructor
     * listens for it.
     */
    private static final String DISCOVERY_ALARM_ACTION = "CONTACT_DISCOVERY_ALARM";

    /**
     * Message codes the dispatch layer posts to mHandler, registered in the constructor.
     */
    private static final int SERVICE_STATE_CHANGED = 0;
    private static final int DISPATCH_NEW_INCOMING = 1;

    private final ContactDiscoveryResponseListener mDiscoveryResponseListener;

    /**
     * Defaults used when the burst interval, burst limit or discovery interval preferences are
     * unset: half a day, five requests and seven days.
     */
    public final static long DEFAULT_CONTACT_DISCOVERY_BURST_INTERVAL = AlarmManager.INTERVAL_HALF_DAY;

    public static final long DEFAULT_CONTACT_DISCOVERY_BURST_LIMIT = 5L;

    public static final long DEFAULT_CONTACT_DISCOVERY_INTERVAL = AlarmManager.INTERVAL_DAY * 7;

    /**
     * Holds the list last handed to the request manager. A run compares against it and skips an
     * identical list, and the alarm and service-state triggers clear it so the list is sent again.
     */
    private final LastSentContacts mLastSentContactInfoList;

    /**
     * Result of one contacts scan: PTN and email entries to send as discovery info, and numbers
     * that already are UFMIs, which are passed separately.
     */
    private static class DiscoveryInformation {
        private final List<ContactDiscoveryInfo> contactDiscoveryInfoList = new ArrayList<ContactDiscoveryInfo>();
        private final List<String> ufmiList = new ArrayList<String>();
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            MainApp mainApp = MainApp.getInstance();

            switch (msg.what) {
                case SERVICE_STATE_CHANGED:
                    // A service-state change runs discovery only when the interval has passed, and
                    // it clears the last-sent list first so that the comparison in
                    // runContactDiscovery cannot skip the run.
                    if (shouldRunDiscovery(mainApp)) {
                        mLastSentContactInfoList.clear();
                        runContactDiscovery();
                    }
                    break;

                case DISPATCH_NEW_INCOMING:
                    AsyncResult ar = (AsyncResult) msg.obj;
                    if (ar == null) {
                        OLog.e(TAG, "handleMessage, AsyncResult in Message was null!");
                    } else {
                        // A private call or call alert from a number clears that contact's
                        // new-contact record; other connection types are ignored.
                        if (PermissionManager.hasContactsPermissions(mainApp)) {
                            DispatchConnection connection = (DispatchConnection) ar.result;
                            if (connection instanceof PrivateCallConnection
                                    || connection instanceof CallAlertConnection) {
                                deleteNewContact(mainApp, connection.getAddress());
                            }
                        }
                    }
                    break;
            }
        }

        // Looks up the contact by UFMI and deletes its NewContactDAO entry on a separate thread,
        // keeping provider queries off the handler's thread; an id of -1 means no match and
        // nothing is deleted.
        private void deleteNewContact(final Context context, final String ufmi) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    long id = ContactUtils.getContactIdFromUfmi(context, ufmi);
                    if (id > -1) {
                        new NewContactDAO().deleteNewContact(context, id);
                    }
                }
            }).start();
        }
    };

    /**
     * Throttles runs caused by contact edits: changes are merged into one delayed run, and once
     * the burst count reaches the limit within the burst interval, the run is pushed to the end of
     * that interval.
     */
    private final ContentObserver mContactDiscoveryObserver = new ContentObserver(mHandler) {
        private final long OBSERVER_DELAY_MS = 15000L;

        // Runs discovery only if still attached; unlike the alarm path it neither checks
        // shouldRunDiscovery nor clears the last-sent list, so an unchanged list is still skipped.
        final Runnable mRunnable = new Runnable() {
            @Override
            public void run() {
                if (MainApp.getInstance().isAttached()) {
                    runContactDiscovery();
                }
            }
        };

        @Override
        public void onChange(boolean selfChange) {
            if (!selfChange) {
                final Context context = MainApp.getInstance();

                // Remove a delayed request posted by a previous change not yet handled
                mHandler.removeCallbacks(mRunnable);

                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                long beginBurstTime = sp.getLong("preference_contact_discovery_burst_begin_time", 0L);
                long burstInterval = sp.getLong("preference_contact_discovery_burst_interval", DEFAULT_CONTACT_DISCOVERY_BURST_INTERVAL);
                long burstCount = sp.getLong("preference_contact_discovery_burst_count", 0L);
                long burstLimit = sp.getLong("preference_contact_discovery_burst_limit", DEFAULT_CONTACT_DISCOVERY_BURST_LIMIT);

                // The count rises with each successful request in runContactDiscovery. Example
                // with the defaults: after five requests, a change two hours after the burst began
                // gives delay = 12h - 2h = 10h, raises the count to six and posts the run ten
                // hours later. A change thirteen hours after the burst began resets the count to
                // zero and runs after 15 s.
                if (burstCount >= burstLimit) {
                    long burstPeriodIncrement = System.currentTimeMillis() - beginBurstTime;
                    if (burstPeriodIncrement < burstInterval) {
                        long delay = burstInterval - burstPeriodIncrement;

                        OLog.d(TAG, "Burst limit reached. Ignoring contact list change. " +
                                "Burst interval = " + burstInterval + ". Burst limit is " +
                                burstLimit + ". Scheduling a check in " + delay);

                        // Counting throttled changes too keeps the count at or above the limit
                        // until the interval has elapsed.
                        burstCount++;
                        sp.edit().putLong("preference_contact_discovery_burst_count", burstCount).apply();

                        mHandler.postDelayed(mRunnable, delay);
                    } else {
                        OLog.d(TAG, "Burst penalty period finished. Reseting burst count. " +
                                "Burst interval = " + burstInterval + ". Burst limit is " +
                                burstLimit);
                        // With the count back at zero, the next successful request in
                        // runContactDiscovery records a new burst begin time.
                        burstCount = 0L;
                        sp.edit().putLong("preference_contact_discovery_burst_count", burstCount).apply();

                        mHandler.postDelayed(mRunnable, OBSERVER_DELAY_MS);
                    }
                } else {
                    // Below the limit, each change waits the fixed 15 s, and removeCallbacks above
                    // cancels any pending run, so a series of edits leads to one run.
                    mHandler.postDelayed(mRunnable, OBSERVER_DELAY_MS);
                }
            }
        }
    };

    /**
     * The response listener is registered before anything can trigger a run, and the alarm
     * receiver is registered before the alarm is scheduled. Throws NullPointerException if no
     * request manager instance exists.
     */
    private ContactDiscoveryManager() {
        Context context = MainApp.getInstance().getApplicationContext();

        mDiscoveryResponseListener = new ContactDiscoveryResponseListener(context);
        ContactDiscoveryRequestManager instance = ContactDiscoveryRequestManager.getInstance();
        Objects.requireNonNull(instance);
        instance.addContactDiscoveryListener(mDiscoveryResponseListener);

        BroadcastReceiver scheduledDiscoveryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (shouldRunDiscovery(context)) {
                    mLastSentContactInfoList.clear();
                    runContactDiscovery();
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter(DISCOVERY_ALARM_ACTION);
        context.registerReceiver(scheduledDiscoveryReceiver, intentFilter);

        scheduleDiscoveryAlarm(context);

        Dispatch dispatch = MainApp.getInstance().getIpDispatch();
        dispatch.registerForIncomingDispatchConnection(mHandler, DISPATCH_NEW_INCOMING, null);
        dispatch.registerForDispatchServiceStateChanged(mHandler, SERVICE_STATE_CHANGED, null);

        mLastSentContactInfoList = LastSentContacts.getInstance();
    }

    /**
     * Creates the instance on the first call; later calls return the same object.
     */
    public static ContactDiscoveryManager getInstance() {
        if (sInstance == null) {
            sInstance = new ContactDiscoveryManager();
        }
        return sInstance;
    }

    /**
     * Per default, the interval of the alarms added via {@link #scheduleDiscoveryAlarm(Context)} is 7 days.
     */
    private void scheduleDiscoveryAlarm(Context context) {
        // The same action and request code 0 yield a matching PendingIntent each time, so
        // scheduling again replaces the earlier alarm instead of adding another.
        Intent intent = new Intent(DISCOVERY_ALARM_ACTION);
        PendingIntent operation = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        long interval = sp.getLong("preference_contact_discovery_interval", DEFAULT_CONTACT_DISCOVERY_INTERVAL);
        long lastUpdatedTime = sp.getLong("preference_contact_discovery_last_sync", 0);

        // The first trigger is lastSync plus (interval minus elapsed) while the interval has not
        // passed, otherwise now. Example: with a 7-day interval and a last sync 2 days ago this
        // gives lastSync + 5 days, three days from now; never synced (0) gives now.
        long now = System.currentTimeMillis();
        long lastUpdatedDelta = now - lastUpdatedTime;
        Calendar calendar = Calendar.getInstance();
        if (lastUpdatedDelta < interval) {
            calendar.setTimeInMillis(lastUpdatedTime);
            calendar.add(Calendar.MILLISECOND, (int) (interval - lastUpdatedDelta));
        } else {
            calendar.setTimeInMillis(now);
        }
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            // RTC alarms do not wake the device, and setInexactRepeating lets the system shift
            // delivery.
            am.setInexactRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), interval, operation);
        }
    }

    /**
     * Returns true only when no response is being written, the app is attached, and at least the
     * configured interval has passed since the last successful request; a last sync of 0 passes
     * the time check with the default interval.
     */
    public boolean shouldRunDiscovery(Context context) {
        if (mDiscoveryResponseListener.isProcessing()) {
            return false;
        }

        MainApp mainApp = MainApp.getInstance();
        if (!mainApp.isAttached()) {
            return false;
        }

        boolean should = false;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        long now = System.currentTimeMillis();
        long lastSync = sp.getLong("preference_contact_discovery_last_sync", 0L);
        long interval = sp.getLong("preference_contact_discovery_interval", DEFAULT_CONTACT_DISCOVERY_INTERVAL);
        if (now - lastSync >= interval) {
            should = true;
        }

        return should;
    }

    /**
     * Drops NewContactDAO entries for contacts that no longer have any data row matching the
     * two-asterisk UFMI pattern; ids found by the query are kept and the rest are deleted.
     */
    private void cleanRemovedDiscoveredContacts(Context context) {
        NewContactDAO newContactDAO = new NewContactDAO();
        List<Long> allNewContactIds = newContactDAO.getAllNewContacts(context);
        if (allNewContactIds.isEmpty()) {
            return;
        }
        // LIKE '_%*_%*_%' needs at least one character before, between and after two asterisks.
        String buildIdsListToDelete = "contact_id IN (" + TextUtils.join(",", allNewContactIds)
                + ") AND data1 LIKE '_%*_%*_%'"; // e.g. 123*234*345

        Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[]{
                    ContactsContract.Data.CONTACT_ID
                },
                buildIdsListToDelete, null, null);

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    // getLong returns a primitive long, which cannot select remove(int), so it is
                    // boxed and removed by value, not by index.
                    allNewContactIds.remove(cursor.getLong(0));
                }
            } finally {
                cursor.close();
            }
            // Deletes only after the query returned a cursor; a null cursor leaves every entry in
            // place.
            if (!allNewContactIds.isEmpty()) {
                newContactDAO.deleteNewContact(context, allNewContactIds);
            }
        }
    }

    /**
     * Requires contacts permission; the scan and the request run on a new thread, so the caller
     * returns at once.
     */
    public void runContactDiscovery() {
        final Context context = MainApp.getInstance();

        if (!PermissionManager.hasContactsPermissions(context)) {
            OLog.v(TAG, "Contact permission has not been granted to request contacts discovery.");
            return;
        }
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Before any successful sync the request is made synchronously; after that the async
        // preference decides, defaulting to true.
        boolean isFirstSync = sp.getLong("preference_contact_discovery_last_sync", 0) == 0;
        final boolean useAsyncMode = !isFirstSync
                && sp.getBoolean("preference_contact_discovery_use_async_mode", true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                OLog.v(TAG, "Starting ContactDiscovery.");
                // Forget new contacts that no longer hold a UFMI-like number
                cleanRemovedDiscoveredContacts(context);
                DiscoveryInformation discoveryInformation = getContactDiscoveryInformation(context);
                List<ContactDiscoveryInfo> contactDiscoveryInfoList = discoveryInformation.contactDiscoveryInfoList;
                // An empty scan, or a list equal to the last one sent, ends the run without a
                // request and leaves the sync time and burst count unchanged.
                if (contactDiscoveryInfoList.isEmpty() || contactDiscoveryInfoList.equals(mLastSentContactInfoList.getList())) {
                    // Nothing to discover, or the same list as the previous request.
                    OLog.v(TAG, "No changes from the previous request, doing nothing.");
                    return;
                }

                String countryIso = TelephonyUtils.getSimCountryIso(context);
                try {
                    OLog.v(TAG, "Starting request.");
                    ContactDiscoveryRequestManager discoveryRequestManager = ContactDiscoveryRequestManager.getInstance();
                    if (discoveryRequestManager != null) {
                        boolean proceed = discoveryRequestManager.requestContacts(countryIso, discoveryInformation.contactDiscoveryInfoList, discoveryInformation.ufmiList, useAsyncMode);
                        // Preferences change only when the request manager reports it went ahead.
                        // apply updates the in-memory preferences at once, so
                        // scheduleDiscoveryAlarm reads the new sync time and sets the next alarm a
                        // full interval later.
                        if (proceed) {
                            long burstCount = sp.getLong("preference_contact_discovery_burst_count", 0L);
                            SharedPreferences.Editor editor = sp.edit();
                            long now = System.currentTimeMillis();
                            editor.putLong("preference_contact_discovery_last_sync", now);

                            // A zero count marks the start of a new burst, so its begin time
                            // becomes this request's time.
                            if (burstCount == 0L) {
                                editor.putLong("preference_contact_discovery_burst_begin_time", now);
                            }

                            burstCount++;
                            editor.putLong("preference_contact_discovery_burst_count", burstCount);
                            editor.apply();
                            scheduleDiscoveryAlarm(context);

                            mLastSentContactInfoList.setLastSentContactInfoList(discoveryInformation.contactDiscoveryInfoList);
                        }
                    }
                } catch (ContactDiscoveryException e) {
                    OLog.e(TAG, "Fail to discover contacts.", e);
                }
            }
        }).start();
    }

    /**
     * Registers the observer only with contacts permission; notifyForDescendants is false, so only
     * notifications on the Contacts URI itself trigger it.
     */
    public void setContactDiscoveryEnabled(boolean enabled) {
        Context context = MainApp.getInstance().getApplicationContext();

        if (enabled) {
            if (PermissionManager.hasContactsPermissions(context)) {
                context.getContentResolver().registerContentObserver(
                        ContactsContract.Contacts.CONTENT_URI, false, mContactDiscoveryObserver);
            }
        } else {
            context.getContentResolver().unregisterContentObserver(mContactDiscoveryObserver);
        }
    }

    /**
     * Scans phone rows of visible contacts, plus email rows when that preference is on. Valid
     * UFMIs go to ufmiList. Other numbers that are not valid target addresses but normalize to a
     * global phone number become PTN entries, and valid addresses become EMAIL entries.
     */
    private DiscoveryInformation getContactDiscoveryInformation(Context context) {
        DiscoveryInformation discoveryInformation = new DiscoveryInformation();
        ContentResolver cr = context.getContentResolver();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        boolean uriSupportsSim = sp.getBoolean("preference_contact_discovery_sim_enabled", true);
        boolean discoverEmailAddresses = sp.getBoolean("preference_contact_discovery_email_enabled", false);
        String selection = null;
        String[] selectionArgs = null;
        String[] projection;
        // Column 2 is projected, and email rows selected, only when email is enabled, so the email
        // branch below reads column 2 only then.
        if (discoverEmailAddresses) {
            projection = new String[]{
                    ContactsContract.CommonDataKinds.Contactables.MIMETYPE,
                    ContactsContract.CommonDataKinds.Contactables.DATA,
                    ContactsContract.CommonDataKinds.Contactables.DATA1
            };
            selectionArgs = new String[]{
                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                    ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE
            };
            selection = "(" + ContactsContract.CommonDataKinds.Contactables.MIMETYPE + " = ? OR " + ContactsContract.CommonDataKinds.Contactables.MIMETYPE + " = ?)";
        } else {
            projection = new String[]{
                    ContactsContract.CommonDataKinds.Contactables.MIMETYPE,
                    ContactsContract.CommonDataKinds.Contactables.DATA
            };
            selection = ContactsContract.CommonDataKinds.Contactables.MIMETYPE + " = ?";
            selectionArgs = new String[]{
                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
            };
        }

        Uri uri;
        // Restrict to visible contacts either through the URI parameter or through the selection.
        if (uriSupportsSim) {
            uri = ContactsContract.Data.CONTENT_URI.buildUpon()
                    .appendQueryParameter("visible_contacts_only", "true").build();
        } else {
            // Prepends the visibility check to the selection already built above.
            selection = ContactsContract.Data.IN_VISIBLE_GROUP + " <> 0" + " AND " + selection;
            uri = ContactsContract.Data.CONTENT_URI;
        }

        Cursor cursor = cr.query(uri, projection, selection, selectionArgs, null);

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String type = cursor.getString(0);
                    if (type.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
                        String emailAddress = cursor.getString(2);
                        if (ContactUtils.isValidEmail(emailAddress)) {
                            discoveryInformation.contactDiscoveryInfoList.add(new ContactDiscoveryInfo(ContactDiscoveryType.EMAIL, emailAddress));
                        }
                    } else if (type.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
                        String number = cursor.getString(1);
                        if (DispatchNumberUtils.isValidUfmi(number)) {
                            discoveryInformation.ufmiList.add(number);
                        } else if (!PttUtils.isValidTargetAddress(number)) {
                            String normalizedNumber = PhoneNumberUtils.normalizeNumber(number);
                            if (PhoneNumberUtils.isGlobalPhoneNumber(normalizedNumber)) {
                                // The raw number is sent, not the normalized form used for the
                                // check.
                                discoveryInformation.contactDiscoveryInfoList.add(new ContactDiscoveryInfo(ContactDiscoveryType.PTN, number));
                            }
                        }
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return discoveryInformation;
    }

}
