package com.motorola.ptt.cdr;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.util.HttpsUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Banks the call detail records of the calls made on this phone and sends them to the CDR server
 * whose address the configuration registration stored. A record is kept until the server takes
 * it, so records of calls made while offline go out with the next send.
 */
public final class OmegaCdrManager {
    private static final String TAG = "OmegaCdrManager";
    private static final String BANK = "omega_cdr_bank";

    private static OmegaCdrManager sInstance;

    /** Records created before this time were banked by an earlier run of the app. */
    private final long mStartedAt = System.currentTimeMillis();

    private OmegaCdrManager() {
    }

    public static synchronized OmegaCdrManager getInstance() {
        if (sInstance == null) {
            sInstance = new OmegaCdrManager();
        }
        return sInstance;
    }

    private SharedPreferences getBank() {
        return MainApp.getInstance().getSharedPreferences(BANK, Context.MODE_PRIVATE);
    }

    /** Adds the record, or replaces the banked one of the same call. */
    public synchronized void saveCdrData(OmegaCdr cdr) {
        // commit writes before returning. A record with the same creation time replaces the banked
        // one.
        getBank().edit().putString(OmegaCdrUtils.getKey(cdr), OmegaCdrUtils.toJson(cdr)).commit();
    }

    public synchronized void deleteCdrData(OmegaCdr cdr) {
        getBank().edit().remove(OmegaCdrUtils.getKey(cdr)).commit();
    }

    public synchronized void clearPendingData() {
        getBank().edit().clear().commit();
    }

    /**
     * Sends the records of ended calls, and those left by an earlier run, in one report; the calls
     * still going on stay banked. Records are removed only when the server answered.
     */
    public synchronized void sendPendingData() {
        // Read at every send, so an address registered later is used at the next send.
        String url = PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance())
                .getString("preference_omega_cdr_server_address", null);
        if (TextUtils.isEmpty(url)) {
            OLog.d(TAG, "No CDR server address, records stay banked");
            return;
        }

        List<OmegaCdr> pending = new ArrayList<>();
        for (Map.Entry<String, ?> entry : getBank().getAll().entrySet()) {
            OmegaCdr cdr = OmegaCdrUtils.fromJson(String.valueOf(entry.getValue()));
            if (cdr == null) {
                // An entry that does not parse is dropped now, so it is never sent and never stays
                // banked.
                getBank().edit().remove(entry.getKey()).commit();
            } else if (cdr.isComplete() || cdr.getCreatedTimestamp() < mStartedAt) {
                // An open call of this run stays banked until it ends. An open record from an
                // earlier run has no run left to end it, so it goes out without a termination.
                pending.add(cdr);
            }
        }
        if (pending.isEmpty()) {
            return;
        }

        byte[] response;
        try {
            response = HttpsUtils.httpConnection(MainApp.getInstance(), url,
                    OmegaCdrUtils.toXml(pending).getBytes(), 1, false, null, 0, false);
        } catch (IOException e) {
            OLog.e(TAG, "Unable to send CDRs", e);
            response = null;
        }
        // Null both on an IOException and when the call gives no answer. Either way nothing is
        // removed.
        if (response == null) {
            OLog.d(TAG, pending.size() + " CDRs stay banked for the next send");
            return;
        }

        // The lock is held throughout, so no save through this manager runs between reading and
        // removing. Only the sent keys are removed.
        SharedPreferences.Editor editor = getBank().edit();
        for (OmegaCdr cdr : pending) {
            editor.remove(OmegaCdrUtils.getKey(cdr));
        }
        editor.commit();
        OLog.d(TAG, pending.size() + " CDRs sent");
    }
}
