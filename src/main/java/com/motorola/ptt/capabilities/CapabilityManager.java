/*
 * Keeps a process-wide record of what each remote target and the local user can do, and decides
 * when a stored answer is too old to trust. Target records live in a database reached through
 * CapabilitiesDao, while the user's own bitmask is kept in default shared preferences as a decimal
 * string of a BigInteger. A lookup reads the record, attaches an override object whenever the
 * matching flag bit is set in preferences, and judges freshness with per-feature timers that come
 * from preferences and are refreshed by a change listener. When a cached target record is missing
 * or stale, a request goes out through the dispatch phone, and the answer comes back through
 * setTargetCapabilities, which stores it and fires the single pending listener. Changes to the
 * user's own capabilities or to the own-override flag are reported to a weakly held set of self
 * listeners.
 */
package com.motorola.ptt.capabilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.MainService;
import com.motorola.ptt.frameworks.dispatch.internal.iden.IdenDispatchPhone;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.util.PttUtils;

import java.math.BigInteger;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

public class CapabilityManager {

    private static final String TAG = "CapabilityManager";

    //Timers for services Capabilites
    public static final long DEFAULT_CAPABLE_TIMER = TimeUnit.DAYS.toMillis(1);
    /**
     * Fallback for every "not capable" timer key: one minute, or 60,000 ms, against one day
     * (86,400,000 ms) for a capable answer, so a negative answer expires and is asked again far
     * sooner than a positive one.
     */
    public static final long DEFAULT_NOT_CAPABLE_TIMER = TimeUnit.MINUTES.toMillis(1);
    /**
     * Default length of the blocked window after an Omicron failure, 300,000 ms; once the last
     * failure is older than this, isTargetOmicronCapable sets the stored fail count back to zero.
     */
    public static final long DEFAULT_OMICRON_RESOURCES_BLOCKED_DURATION = TimeUnit.MINUTES.toMillis(5);
    /**
     * Default read under "max_number_omicron_call_failures"; with a value of 1, a single recorded
     * failure makes isTargetOmicronCapable return false until the blocked window passes or the
     * count is reset.
     */
    public static final int DEFAULT_MAX_NUMBER_OMICRON_CALL_FAILURES = 1;
    /**
     * Seven days, or 604,800,000 ms; here it is only stored and exposed through its getter, its
     * setter and the preference listener.
     */
    public static final long DEFAULT_QUERY_ALL_CROWDS_TIME_THRESHOLD = TimeUnit.DAYS.toMillis(7);

    /**
     * Flag bits kept together as one int under SHARED_PREF_CAPABILITY_OVERRIDE_FLAG. Each flag
     * uses its own bit, so flags combine and clear independently: OVERRIDE_OWN | OVERRIDE_TARGETS
     * is 0b101, and a stored 0 means no override is active.
     */
    private static final int OVERRIDES_DISABLED = 0;
    private static final int OVERRIDE_OWN = 0b01; 
    private static final int OVERRIDE_TARGETS = 0b100;
    private static final String SHARED_PREF_CAPABILITY_OVERRIDE_FLAG = "preference_capability_overrides";
    /**
     * Key for the own capability bitmask, written as the decimal string of a BigInteger; an older
     * format kept an int under the same key, and getOwnCapabilities converts that form when it
     * meets it.
     */
    private static final String SHARED_PREF_OWN_CAPABILITY = "preference_own_capability";

    /**
     * Created lazily by getInstance and never cleared, so every caller shares one set of timers
     * and one pending target listener.
     */
    private static CapabilityManager sSingleton;

    /**
     * Held in a final field because Android keeps preference change listeners only by weak
     * reference; without this field the listener could be collected and the timers would stop
     * following preference changes.
     */
    private final CapabilityTimersSharedPreferencesListener mSharedPrefsListener;
    private final Context mApplicationContext;
    /**
     * Database access for target records; own capabilities never go through it.
     */
    private final CapabilitiesDao mCapabilitiesDao;
    /**
     * Built on a WeakHashMap, so registering a listener does not keep it alive; a listener that is
     * garbage collected drops out of the set without an explicit remove.
     */
    private final Set<ISelfCapabilitiesChangedListener> mSelfCapabilitiesListeners =
            Collections.newSetFromMap(new WeakHashMap<ISelfCapabilitiesChangedListener, Boolean>());;

    /**
     * The one requester waiting for a target answer. Each notify method calls it at most once and
     * then sets it to null, and updateTargetCapabilities replaces any listener that was still
     * waiting.
     */
    private OnTargetCapabilitiesUpdateListener mTargetCapabilitiesUpdatedListener;
    /**
     * Cached own capabilities, rebuilt by the preference listener when the own capability key
     * changes; the self checks below read preferences directly instead of using this field.
     */
    private Capabilities mOwnCapability;

    /**
     * Cache lifetimes in milliseconds used by areCapabilitiesValid. The "capable" timer of a pair
     * applies when the stored record has the feature bit set, and the "not capable" timer applies
     * when it does not.
     */
    private long mVNCapableTimer;
    private long mVNNotCapableTimer;
    private long mOmegaNotCapableTimer;
    private long mOmicronCapableTimer;
    private long mOmicronNotCapableTimer;
    private long mOmicronResourcesBlockedDuration;
    private long mCrowdCallCapableTimer;
    private long mCrowdCallNotCapableTimer;
    private long mQueryAllCrowdsTimeThreshold;
    private long mFullDuplexCallCapableTimer;
    private long mFullDuplexCallNotCapableTimer;
    private long mLocationCapableTimer;
    private long mLocationNotCapableTimer;
    private long mVnOpusCapableTimer;
    private long mVnOpusNotCapableTimer;
    private long mPcAudioQualityCapableCacheTimer;
    private long mPcAudioQualityNotCapableCacheTimer;
    private long mFdAudioQualityCapableCacheTimer;
    private long mFdAudioQualityNotCapableCacheTimer;
    private long mCapableTimer;
    private long mNotCapableTimer;

    /**
     * Override records. Both start with every capability enabled and are replaced by the setters
     * below when those get a non-null value. Whether an override applies is decided by the flag
     * bits in preferences, not by whether these fields are set.
     */
    private Capabilities mOwnCapabilitiesOverridden;
    private Capabilities mTargetCapabilitiesOverridden;

    /**
     * Works from the application context, so the singleton never holds the caller's context. That
     * context must be assigned first, because getOwnCapabilities and initTimersFromPreferences
     * both read preferences through it.
     */
    private CapabilityManager(Context context) {
        mApplicationContext = context.getApplicationContext();
        mCapabilitiesDao = new CapabilitiesDao();
        // Needs mApplicationContext already set, and reads the dispatch id through MainApp to
        // build the record.
        mOwnCapability = getOwnCapabilities();
        mTargetCapabilitiesOverridden = new Capabilities(null);
        mTargetCapabilitiesOverridden.enableAll();
        mOwnCapabilitiesOverridden = new Capabilities(null);
        mOwnCapabilitiesOverridden.enableAll();

        // Loads every timer field once; after this only the preference listener or the public
        // setters change them.
        initTimersFromPreferences();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);
        mSharedPrefsListener = new CapabilityTimersSharedPreferencesListener();
        // Registered last, so changes made while the constructor runs do not reach a half-built
        // manager; after this point the listener updates single fields as their keys change.
        prefs.registerOnSharedPreferenceChangeListener(mSharedPrefsListener);
    }

    /**
     * Each key falls back to its default when it was never written; for example, with no
     * "preference_location_not_capable_timer" stored, mLocationNotCapableTimer becomes 60,000. A
     * key stored with a type other than long makes getLong throw ClassCastException.
     */
    private void initTimersFromPreferences() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);
        mVNCapableTimer = prefs.getLong(
                "preference_feature_cap_is_capable_timer", DEFAULT_CAPABLE_TIMER);
        mVNNotCapableTimer = prefs.getLong(
                "preference_feature_cap_not_capable_timer", DEFAULT_NOT_CAPABLE_TIMER);
        mOmegaNotCapableTimer = prefs.getLong(
                "preference_feature_cap_not_omega_capable_timer", DEFAULT_NOT_CAPABLE_TIMER);
        mOmicronCapableTimer = prefs.getLong("preference_omicron_call_capable_timer",
                DEFAULT_CAPABLE_TIMER);
        mOmicronNotCapableTimer = prefs.getLong(
                "preference_omicron_call_not_capable_timer", DEFAULT_NOT_CAPABLE_TIMER);
        mOmicronResourcesBlockedDuration = prefs.getLong(
                "preference_omicron_resources_blocked_duration",
                DEFAULT_OMICRON_RESOURCES_BLOCKED_DURATION);
        mCrowdCallCapableTimer = prefs.getLong("preference_crowd_call_capable_timer",
                DEFAULT_CAPABLE_TIMER);
        mCrowdCallNotCapableTimer = prefs.getLong(
                "preference_crowd_call_not_capable_timer", DEFAULT_NOT_CAPABLE_TIMER);
        mQueryAllCrowdsTimeThreshold = prefs.getLong(
                "preference_all_crowds_time_threshold", DEFAULT_QUERY_ALL_CROWDS_TIME_THRESHOLD);
        mFullDuplexCallCapableTimer = prefs.getLong(
                "preference_fullduplex_call_capable_timer", DEFAULT_CAPABLE_TIMER);
        mFullDuplexCallNotCapableTimer = prefs.getLong(
                "preference_fullduplex_call_not_capable_timer", DEFAULT_NOT_CAPABLE_TIMER);
        mLocationCapableTimer = prefs.getLong(
                "preference_location_capable_timer", DEFAULT_CAPABLE_TIMER);
        mLocationNotCapableTimer = prefs.getLong(
                "preference_location_not_capable_timer", DEFAULT_NOT_CAPABLE_TIMER);
        mPcAudioQualityCapableCacheTimer = prefs.getLong(
                "preference_pc_audio_quality_capable_timer",
                DEFAULT_CAPABLE_TIMER);
        mPcAudioQualityNotCapableCacheTimer = prefs.getLong(
                "preference_pc_audio_quality_not_capable_timer",
                DEFAULT_NOT_CAPABLE_TIMER);
        mFdAudioQualityCapableCacheTimer = prefs.getLong(
                "preference_fd_audio_quality_capable_timer",
                DEFAULT_CAPABLE_TIMER);
        mFdAudioQualityNotCapableCacheTimer = prefs.getLong(
                "preference_fd_audio_quality_not_capable_timer",
                DEFAULT_NOT_CAPABLE_TIMER);
        mCapableTimer = prefs.getLong(
                        "preference_capable_timer",
                        DEFAULT_CAPABLE_TIMER);
        mNotCapableTimer = prefs.getLong(
                        "preference_not_capable_timer",
                        DEFAULT_NOT_CAPABLE_TIMER);

        // One verbose line with the loaded values, so a device's effective cache lifetimes can be
        // read from the log.
        OLog.v(TAG, "init, mVNCapableTimer=" + mVNCapableTimer +
                ", mVNNotCapableTimer=" + mVNNotCapableTimer +
                ", mOmegaNotCapableTimer=" + mOmegaNotCapableTimer +
                ", mOmicronCapableTimer=" + mOmicronCapableTimer +
                ", mOmicronNotCapableTimer=" + mOmicronNotCapableTimer +
                ", mOmicronResourcesBlockedDuration=" + mOmicronResourcesBlockedDuration +
                ", mCrowdCallCapableTimer=" + mCrowdCallCapableTimer +
                ", mCrowdCallNotCapableTimer=" + mCrowdCallNotCapableTimer +
                ", mFullDuplexCallCapableTimer=" + mFullDuplexCallCapableTimer +
                ", mFullDuplexCallNotCapableTimer=" + mFullDuplexCallNotCapableTimer +
                ", mLocationCapableTimer=" + mLocationCapableTimer +
                ", mLocationNotCapableTimer=" + mLocationNotCapableTimer +
                ", mCapableTimer=" + mCapableTimer +
                ", mNotCapableTimer=" + mNotCapableTimer +
        ", mOwnCapability=" + mOwnCapability);
    }

    /**
     * Double-checked creation under the class lock. The context argument is used only by the call
     * that creates the instance; later calls ignore it.
     */
    public static CapabilityManager getInstance(Context context) {
        if (sSingleton == null) {
            synchronized (CapabilityManager.class) {
                if (sSingleton == null) {
                    sSingleton = new CapabilityManager(context);
                }
            }
        }
        return sSingleton;
    }

    /**
     * Gets DB capabilities from cache and notifies the listener, or requests
     * them from the network when they are missing or expired.
     * @param target
     *          target to check for capabilities
     */
    public void precheckUserCapability(String target) {
        // A null target returns without notifying anyone, so a listener set by
        // updateTargetCapabilities stays pending.
        if (target == null) return;

        // Null when the address has no stored record, which areCapabilitiesValid treats as
        // invalid, so an unknown target always takes the request path.
        Capabilities capabilities = getCapabilities(target);
        // CapabilitiesIndex.All matches none of the named switch cases, so after the Omega check
        // its validity depends on the general mCapableTimer or mNotCapableTimer.
        if (areCapabilitiesValid(capabilities, CapabilitiesIndex.All)) {
            // Notify that update was successful
            notifyTargetCapabilitiesChecked(capabilities);
        } else {
            // Checked in this order: connection first, then "service_enabled", which counts as
            // false when unset; a request is sent only when both pass, and each failure fires and
            // clears the pending listener.
            if (!MainService.hasConnection(mApplicationContext)) {
                notifyTargetCapabilitiesFailChecked(
                        TargetCapabilitiesUpdateError.NO_CONNECTION);
            } else if (!PreferenceManager.getDefaultSharedPreferences(mApplicationContext)
                    .getBoolean("service_enabled", false)) {
                notifyTargetCapabilitiesFailChecked(
                        TargetCapabilitiesUpdateError.SERVICE_DISABLED);
            } else {
                // After the request is sent the listener stays pending; setTargetCapabilities is
                // the path that later calls it with the stored answer.
                checkTargetCapability(target);
            }
        }
    }

    /**
     * The listener is stored before the precheck, because a cached answer or a failure calls it
     * synchronously inside precheckUserCapability.
     */
    public void updateTargetCapabilities(String target, OnTargetCapabilitiesUpdateListener listener) {
        mTargetCapabilitiesUpdatedListener = listener;
        precheckUserCapability(target);
    }

    /**
     * Returns false for a null record or a zero timestamp, meaning the record was never stamped. A
     * target without Omega capability is judged only by mOmegaNotCapableTimer, whatever index is
     * asked. Otherwise the timer pair is chosen by index, and the stored feature bit picks one
     * timer of that pair. Example: a location-capable record stamped two days ago under the
     * one-day default gives 172,800,000 > 86,400,000, so the timer has expired and the result is
     * false.
     */
    public boolean areCapabilitiesValid(Capabilities user, CapabilitiesIndex index) {
        if (user == null) {
            return false;
        }

        long timeStamp = user.getTimeStamp();
        if (timeStamp == 0) {
            return false;
        }

        // A target that is not Omega capable only uses the Omega not capable timer
        if (!user.isOmegaCapable()) {
            return !hasTimerExpired(timeStamp, mOmegaNotCapableTimer);
        }

        // Each case answers only for the named feature; the other bits of the record don't affect
        // which timer is used.
        switch (index) {
            case FullDuplex:
                return user.isFullDuplexCapable() ?
                        !hasTimerExpired(timeStamp, mFullDuplexCallCapableTimer) :
                        !hasTimerExpired(timeStamp, mFullDuplexCallNotCapableTimer);
            case Location:
                return user.isLocationCapable() ?
                        !hasTimerExpired(timeStamp, mLocationCapableTimer) :
                        !hasTimerExpired(timeStamp, mLocationNotCapableTimer);
            case Omicron:
                return user.isOmicronCapable() ?
                        !hasTimerExpired(timeStamp, mOmicronCapableTimer) : 
                        !hasTimerExpired(timeStamp, mOmegaNotCapableTimer);
            case VoiceNotes:
                return user.isVoiceNoteCapable() ?
                        !hasTimerExpired(timeStamp, mVNCapableTimer) :
                        !hasTimerExpired(timeStamp, mVNNotCapableTimer);
            case OpusVoiceNote:
                return user.isOpusVoiceNoteCapable() ?
                        !hasTimerExpired(timeStamp, mVnOpusCapableTimer) :
                        !hasTimerExpired(timeStamp, mVnOpusNotCapableTimer);
            // Any other index, All included, asks the record's isCapabilityCapable for that index
            // and uses the general capable or not-capable timer.
            default:
                return user.isCapabilityCapable(index) ?
                        !hasTimerExpired(timeStamp, mCapableTimer) :
                        !hasTimerExpired(timeStamp, mNotCapableTimer);
        }
    }

    /**
     * Returns Capabilities from database
     * 
     * @return Capabilities from db or null if address was not in db
     */
    private Capabilities getCapabilities(String address) {
        // The override is set again on every read from the current flag, so turning the target
        // override on or off takes effect at the next lookup without rewriting any stored record.
        Capabilities capabilities = mCapabilitiesDao.getCapabilities(
                mApplicationContext, address);
        if (capabilities != null) {
            if (areTargetsCapsOverridden()) {
                capabilities.setOverrideCapabilities(mTargetCapabilitiesOverridden);
            } else {
                capabilities.setOverrideCapabilities(null);
            }
        }
        return capabilities;
    }

    /**
     * Returns as soon as the request has been handed to the dispatch phone; nothing here waits for
     * or reads a reply.
     */
    private void checkTargetCapability(String address) {
        ((IdenDispatchPhone) MainApp.getInstance().getIpDispatch()).sendCapabilityReq(address);
    }

    /**
     * Re-requests only targets that already have a stored record whose capabilities differ
     * according to compareCapabilities; an unknown address is ignored, and nothing is written
     * here.
     */
    public void updateTargetCapabilities(Capabilities target) {
        Capabilities oldCapabilities = getCapabilities(target.getAddress());
        if (oldCapabilities != null) {
            if (!oldCapabilities.compareCapabilities(target)) {
                checkTargetCapability(target.getAddress());
            }
        }
    }

    /**
     * Applies network answers. For each address it reuses the stored record or makes a new one,
     * replaces the bitmask and stamps the current time, so areCapabilitiesValid measures lifetimes
     * from this moment; it then updates or inserts by id. One notification follows with every
     * record; a one-entry map goes to the single-record callback, and an empty map still goes to
     * the map callback, because its size is 0, not 1.
     */
    public void setTargetCapabilities(Map<String, BigInteger> capabilities) {
        Map<String, Capabilities> notUpdated = new HashMap<String, Capabilities>(capabilities.size());
        for (Map.Entry<String, BigInteger> entry : capabilities.entrySet()) {
            String address = entry.getKey();
            BigInteger capabilitiesBitmask = entry.getValue();

            Capabilities target = getCapabilities(address);
            if (target == null) {
                target = new Capabilities(address);
            }

            target.setCapBitmask(capabilitiesBitmask);
            target.setTimeStamp(System.currentTimeMillis());
            notUpdated.put(address, target);
            // An id of -1 marks a record that has never been stored, so it is inserted rather than
            // updated.
            if (target.getId() != -1) {
                mCapabilitiesDao.updateCapabilities(mApplicationContext, target);
            } else {
                mCapabilitiesDao.addCapabilities(mApplicationContext, target);
            }
        }

        notifyTargetCapabilitiesChecked(notUpdated);
    }

    // Same as setTargetCapabilities(Map) but with only one target
    public void setTargetCapabilities(String address, BigInteger capabilitiesBitmask) {
        // Wraps the single pair so both entry points share one storage path and one notification;
        // a one-entry map reaches the single-record callback.
        Map<String, BigInteger> capabilities = new HashMap<String, BigInteger>(1);
        capabilities.put(address, capabilitiesBitmask);
        setTargetCapabilities(capabilities);
    }

    /**
     * Uses a strict comparison. Example: with a timer of 60,000, a record updated 60,000 ms ago
     * has not expired, while one updated 60,001 ms ago has. A timestamp of 0 gives an elapsed time
     * equal to the current epoch milliseconds, which counts as expired for any realistic timer.
     */
    private boolean hasTimerExpired(long updateMillis, long timer) {
        long now = System.currentTimeMillis();
        return (now - updateMillis) > timer;
    }

    /**
     * Checks if the target is voice note capable.
     * 
     * @param targetnumber
     *          The target which should support voice note.
     * @return True if the target is a crowd or is voice note capable.
     */
    public boolean isTargetVNCapable(String targetnumber) {
        // A valid crowd address passes without a lookup. For an individual target the stored
        // record must exist and have the bit set, so an unknown target returns false; the message,
        // file, image, fleet, contact and live-location checks below work the same way.
        if (PttUtils.isValidCrowdAddress(targetnumber)) {
            return true;
        }

        Capabilities capabilities = getCapabilities(targetnumber);
        return ((capabilities != null)
                && (capabilities.isVoiceNoteCapable()));
    }

    public boolean isTargetVNOpusCapable(String targetnumber) {
        if (PttUtils.isValidCrowdAddress(targetnumber)) {
            return true;
        }

        Capabilities capabilities = getCapabilities(targetnumber);
        return ((capabilities != null)
                && (capabilities.isOpusVoiceNoteCapable()));
    }

    /**
     * Checks if the target is omicron capable.
     *
     * @param targetnumber
     *          The target which supports omicron calls and not had too many failed attemps.
     * @return True if the target is omicron capable.
     */
    public boolean isTargetOmicronCapable(String targetnumber) {
        // Returns true only when the stored record has the Omicron bit and the fail count is below
        // the configured maximum. This is the only read path that clears stale failures, and it
        // writes the cleared record back to the database.
        Capabilities capabilities = getCapabilities(targetnumber);
        boolean result = false;
        if (capabilities != null) {
            boolean targetOmicronCapable = capabilities.isOmicronCapable();
            int targetOmicronFailCount = capabilities.getOmicronCallFailCount();
            long lastOmicronFailTimestamp = capabilities.getOmicronCallFailTimestamp();

            // Check if we need to reset the OmicronFailCount before checking if number of failed Omicron call attempts exceeded max
            if (targetOmicronCapable && (targetOmicronFailCount != 0) &&
                    hasTimerExpired(lastOmicronFailTimestamp, mOmicronResourcesBlockedDuration)) {
                capabilities.setOmicronCallFailCount(0);
                capabilities.setOmicronCallFailTimestamp(0);
                mCapabilitiesDao.updateCapabilities(mApplicationContext, capabilities);
                targetOmicronFailCount = 0;
            }

            OLog.v(TAG, "isContactOmicronCapable: targetOmicronCapable:" + targetOmicronCapable +
                    " targetOmicronFailCount" + targetOmicronFailCount);

            // Read from preferences on every call, so a changed limit applies at once; a stored
            // value of 0 makes every target fail this check.
            int maxNumOmicronCallFailures = PreferenceManager.getDefaultSharedPreferences(
                    mApplicationContext).getInt("max_number_omicron_call_failures",
                            DEFAULT_MAX_NUMBER_OMICRON_CALL_FAILURES);
            result = targetOmicronCapable && (targetOmicronFailCount < maxNumOmicronCallFailures);
        }
        return result;
    }

    /**
     * Unlike the crowd-aware checks, this one and the location, full-duplex and audio-quality
     * checks below need a stored record even for crowd addresses.
     */
    public boolean isTargetOmegaCapable(String targetnumber) {
        Capabilities capabilities = getCapabilities(targetnumber);
        return ((capabilities != null)
                && (capabilities.isOmegaCapable()));
    }

    public boolean isTargetLocationCapable(String targetnumber) {
        Capabilities capabilities = getCapabilities(targetnumber);
        return ((capabilities != null)
                && (capabilities.isLocationCapable()));
    }

    public boolean isTargetFullDuplexCapable(String targetnumber) {
        Capabilities capabilities = getCapabilities(targetnumber);
        return ((capabilities != null)
                && (capabilities.isFullDuplexCapable()));
    }

    public boolean isTargetPcAudioQualityCapable(String targetnumber) {
        Capabilities capabilities = getCapabilities(targetnumber);
        return ((capabilities != null)
                && (capabilities.isPcAudioQualityCapable()));
    }

    public boolean isTargetFdAudioQualityCapable(String targetnumber) {
        Capabilities capabilities = getCapabilities(targetnumber);
        return ((capabilities != null)
                && (capabilities.isFdAudioQualityCapable()));
    }

    /**
     * Either P2P bit is enough: mobile network or WiFi.
     */
    public boolean isTargetP2pCapable(String targetnumber) {
        Capabilities capabilities = getCapabilities(targetnumber);
        return ((capabilities != null)
                && (capabilities.isP2pCapableMobileNetwork() || capabilities.isP2pCapableWiFi()));
    }

    public boolean isTargetMessageCapable(String target) {
        if (PttUtils.isValidCrowdAddress(target)) {
            return true;
        }

        Capabilities capabilities = getCapabilities(target);
        return ((capabilities != null)
                && (capabilities.isMessageCapable()));
    }

    public boolean isTargetFileCapable(String target) {
        if (PttUtils.isValidCrowdAddress(target)) {
            return true;
        }

        Capabilities capabilities = getCapabilities(target);
        return ((capabilities != null)
                && (capabilities.isFileCapable()));
    }

    public boolean isTargetImageCapable(String target) {
        if (PttUtils.isValidCrowdAddress(target)) {
            return true;
        }

        Capabilities capabilities = getCapabilities(target);
        return ((capabilities != null)
                && (capabilities.isImageCapable()));
    }

    public boolean isTargetPrivateFleetCapable(String target) {
        if (PttUtils.isValidCrowdAddress(target)) {
            return true;
        }

        Capabilities capabilities = getCapabilities(target);
        return ((capabilities != null)
                && (capabilities.isPrivateFleetCapable()));
    }

    public boolean isTargetContactCapable(String target) {
        if (PttUtils.isValidCrowdAddress(target)) {
            return true;
        }

        Capabilities capabilities = getCapabilities(target);
        return ((capabilities != null)
                && (capabilities.isContactCapable()));
    }

    public boolean isTargetLiveLocationCapable(String target) {
        if (PttUtils.isValidCrowdAddress(target)) {
            return true;
        }

        Capabilities capabilities = getCapabilities(target);
        return ((capabilities != null)
                && (capabilities.isLiveLocationCapable()));
    }

    /**
     * Picks the result by address type. A valid PTT address reads the stored record, which can be
     * null. A valid crowd address gets a new record with every bit from Capabilities.all() and a
     * fresh timestamp, so it counts as capable and current. Any other address gets a bare record
     * holding only the address.
     */
    public Capabilities getCapabilitiesForAddress(String address) {
        Capabilities capabilities;
        if (PttUtils.isValidPttAddress(address)) {
            capabilities = getCapabilities(address);
        } else if (PttUtils.isValidCrowdAddress(address)) {
            capabilities = new Capabilities(address);
            capabilities.setCapBitmask(Capabilities.all());
            capabilities.setTimeStamp(System.currentTimeMillis());
        } else {
            capabilities = new Capabilities(address);
        }
        return capabilities;
    }

    //======= Omicron WAN capabilities related functions ========= //
    /**
     * @param address
     *              The address of the target which failed to setup a WAN P2P Omicron call.
     * @return the current total number of failed Omicron P2P call attempts
     *         for this target.
     */
    public int getOmicronCallFailCount(String address) {
        return getCapabilities(address).getOmicronCallFailCount();
    }

    /**
     * Sets the Omicron P2P capability for a target and clears its failure count.
     *
     * @param address The address of the target to be set capable or not to receive
     *                WAN P2P Omicron Algorithm calls.
     * @param omicronCapable If true the target is capable to receive WAN P2P Omicron calls.
     */
    public void setTargetOmicronCapable(String address, boolean omicronCapable) {
        // An unknown address is ignored. Setting the bit also zeroes the fail count and its
        // timestamp, so earlier failures do not keep a newly capable target blocked.
        Capabilities capabilities = getCapabilities(address);
        if (capabilities != null) {
            OLog.v(TAG, "updating omicron capability from " + 
                    capabilities + " to " + omicronCapable);
            capabilities.setOmicronCapable(omicronCapable);
            capabilities.setOmicronCallFailCount(0);
            capabilities.setOmicronCallFailTimestamp(0);
            mCapabilitiesDao.updateCapabilities(mApplicationContext, capabilities);
        }
    }

    /**
     * Increase the number of failed Omicron call attempts.
     *
     * @param address The address of the target which failed to setup a WAN P2P Omicron call.
     */
    public void increaseOmicronFailCount(String address) {
        // Each failure adds one and restarts the blocked window from now. Example with the
        // defaults: a count going from 0 to 1 at time T makes the target read as not Omicron
        // capable until T + 300,000 ms. An unknown address is ignored.
        Capabilities capabilities = getCapabilities(address);
        if (capabilities != null) {
            int newOmicronFailCount = capabilities.getOmicronCallFailCount() + 1;
            capabilities.setOmicronCallFailCount(newOmicronFailCount);
            capabilities.setOmicronCallFailTimestamp(System.currentTimeMillis());
            mCapabilitiesDao.updateCapabilities(mApplicationContext, capabilities);

            OLog.e(TAG, "increasing omicronFailCount for to:" + newOmicronFailCount);
        } 
    }

    /**
     * Sets the number of failed Omicron call attempts.
     *
     * @param address The address of the target.
     * @param newFailCount The new number of failed attempts.
     */
    public void setTargetOmicronFailCount(String address, int newFailCount) {
        // The timestamp is zeroed together with a zero count, matching the state
        // setTargetOmicronCapable leaves; any other count stamps now and so restarts the blocked
        // window.
        Capabilities capabilities = getCapabilities(address);
        if (capabilities != null) {
            capabilities.setOmicronCallFailCount(newFailCount);
            capabilities.setOmicronCallFailTimestamp(
                    newFailCount == 0 ? 0 : System.currentTimeMillis());
            mCapabilitiesDao.updateCapabilities(mApplicationContext, capabilities);
        } 
    }

    /**
     * Sets the failed Omicron call attempts counter to zero for this target.
     *
     * @param address The address of the target.
     */
    public void resetOmicronFailCount(String address) {
        // Delegates with 0, so the timestamp is cleared as well.
        setTargetOmicronFailCount(address, 0);
    }

    /**
     * Each self check calls getOwnCapabilities, which rereads preferences and the override flag,
     * so the answer reflects the current stored bitmask and override rather than the cached
     * mOwnCapability.
     */
    public boolean isSelfFullDuplexCapable() {
        Capabilities capabilities = getOwnCapabilities();
        return ((capabilities != null) && (capabilities.isFullDuplexCapable()));
    }

    public boolean isSelfCrowdCallCapable() {
        Capabilities capabilities = getOwnCapabilities();
        return ((capabilities != null) && (capabilities.isCrowdCallCapable()));
    }

    public boolean isSelfOmicronCapable() {
        Capabilities capabilities = getOwnCapabilities();
        return ((capabilities != null) && (capabilities.isOmicronCapable()));
    }

    public boolean isSelfForceOmicron() {
        Capabilities capabilities = getOwnCapabilities();
        return ((capabilities != null) && (capabilities.isForceOmicron()));
    }

    public boolean isSelfOmegaCapable() {
        Capabilities capabilities = getOwnCapabilities();
        return ((capabilities != null) && (capabilities.isOmegaCapable()));
    }

    public boolean isSelfLocationCapable() {
        Capabilities capabilities = getOwnCapabilities();
        return ((capabilities != null) && (capabilities.isLocationCapable()));
    }

    public boolean isSelfDigDisabled() {
        Capabilities capabilities = getOwnCapabilities();
        return ((capabilities != null) && (capabilities.isDigDisabled()));
    }

    public boolean isSelfVoiceNoteCapable() {
        Capabilities capabilities = getOwnCapabilities();
        return ((capabilities != null) && (capabilities.isVoiceNoteCapable()));
    }

    public boolean isSelfVnOpusCapable() {
        Capabilities capabilities = getOwnCapabilities();
        return ((capabilities != null) && (capabilities.isOpusVoiceNoteCapable()));
    }

    public boolean isSelfPcAudioQualityCapable() {
        Capabilities capabilities = getOwnCapabilities();
        return ((capabilities != null) && (capabilities.isPcAudioQualityCapable()));
    }

    public boolean isSelfFdAudioQualityCapable() {
        Capabilities capabilities = getOwnCapabilities();
        return ((capabilities != null) && (capabilities.isFdAudioQualityCapable()));
    }

    public boolean isSelfCbsApnCapable() {
        Capabilities capabilities = getOwnCapabilities();
        return ((capabilities != null) && (capabilities.isCbsApnCapable()));
    }

    public boolean isSelfP2pCapableMobileNetwork() {
        Capabilities capabilities = getOwnCapabilities();
        return ((capabilities != null) && (capabilities.isP2pCapableMobileNetwork()));
    }

    public boolean isSelfP2pCapableWiFi() {
        Capabilities capabilities = getOwnCapabilities();
        return ((capabilities != null) && (capabilities.isP2pCapableWiFi()));
    }

    public boolean isSelfMessageCapable() {
        Capabilities capabilities = getOwnCapabilities();
        return (capabilities != null && capabilities.isMessageCapable());
    }

    public boolean isSelfFileCapable() {
        Capabilities capabilities = getOwnCapabilities();
        return (capabilities != null && capabilities.isFileCapable());
    }

    public boolean isSelfImageCapable() {
        Capabilities capabilities = getOwnCapabilities();
        return (capabilities != null && capabilities.isImageCapable());
    }

    public boolean isSelfContactCapable() {
        Capabilities capabilities = getOwnCapabilities();
        return (capabilities != null && capabilities.isContactCapable());
    }

    /**
     * True when any one of image, location, file or contact is set; the crowd variant below
     * combines the matching crowd bits the same way.
     */
    public boolean isSelfContentCapable() {
        Capabilities capabilities = getOwnCapabilities();
        return (capabilities != null && (capabilities.isImageCapable()
                || capabilities.isLocationCapable() || capabilities.isFileCapable()
                || capabilities.isContactCapable()));
    }

    public boolean isSelfEnterpriseCapable() {
        Capabilities capabilities = getOwnCapabilities();
        return (capabilities != null && capabilities.isEnterpriseCapable());
    }

    public boolean isSelfCrowdLocationCapable() {
        Capabilities capabilities = getOwnCapabilities();
        return (capabilities != null && capabilities.isLocationCrowdCapable());
    }

    public boolean isSelfCrowdVoiceNoteCapable() {
        Capabilities capabilities = getOwnCapabilities();
        return (capabilities != null && capabilities.isOpusVoiceNoteCrowdCapable());
    }

    public boolean isSelfCrowdMessageCapable() {
        Capabilities capabilities = getOwnCapabilities();
        return (capabilities != null && capabilities.isMessageCrowdCapable());
    }

    public boolean isSelfCrowdFileCapable() {
        Capabilities capabilities = getOwnCapabilities();
        return (capabilities != null && capabilities.isFileCrowdCapable());
    }

    public boolean isSelfCrowdImageCapable() {
        Capabilities capabilities = getOwnCapabilities();
        return (capabilities != null && capabilities.isImageCrowdCapable());
    }

    public boolean isSelfCrowdContactCapable() {
        Capabilities capabilities = getOwnCapabilities();
        return (capabilities != null && capabilities.isContactCrowdCapable());
    }

    public boolean isSelfCrowdContentCapable() {
        Capabilities capabilities = getOwnCapabilities();
        return (capabilities != null && (capabilities.isImageCrowdCapable()
                || capabilities.isLocationCrowdCapable() || capabilities.isFileCrowdCapable()
                || capabilities.isContactCrowdCapable()));
    }

    public boolean isSelfPresenceCapable() {
        Capabilities capabilities = getOwnCapabilities();
        return (capabilities != null && capabilities.isPresenceCapable());
    }

    public boolean isSelfPrivateFleetCapable() {
        Capabilities capabilities = getOwnCapabilities();
        return (capabilities != null && capabilities.isPrivateFleetCapable());
    }

    public boolean isSelfLockedAccountCapable() {
        Capabilities capabilities = getOwnCapabilities();
        return (capabilities != null && capabilities.isLockedAccountCapable());
    }

    public boolean isSelfEncryptionCapable() {
        Capabilities capabilities = getOwnCapabilities();
        return (capabilities != null && capabilities.isEncryptionCapable());
    }

    public boolean isSelfRecordPttCapable() {
        Capabilities capabilities = getOwnCapabilities();
        return (capabilities != null && capabilities.isRecordPttCapable());
    }

    public boolean isSelfLiveLocationCapable() {
        Capabilities capabilities = getOwnCapabilities();
        return (capabilities != null && capabilities.isLiveLocationCapable());
    }

    /**
     * Disables own Omicron server Allowed capability.
     */
    public void disableSelfOmicronServerAllowed() {
        Capabilities capabilities = getOwnCapabilities();
        if (capabilities != null) {
            if (!capabilities.isOmicronCapable()) {
                capabilities.setOmicronCapable(false);
                // The write goes through setOwnCapabilities, which does not touch mOwnCapability;
                // the preference listener refreshes that field if the stored string actually
                // changes.
                setOwnCapabilities(capabilities.getValue());
            }
        }
    }

    /**
     * Stores the new bitmask and caches the record returned by setOwnCapabilities, which has no
     * override attached. When the stored string changes, the preference listener then rebuilds
     * mOwnCapability through getOwnCapabilities and notifies the self listeners.
     */
    public void setSelfCapabilities(BigInteger capabilities) {
        OLog.v(TAG, "Changing own capabilities from " + mOwnCapability.getValue() + " to " +capabilities);
        mOwnCapability = setOwnCapabilities(capabilities);
    }

    /**
     * Builds a fresh record on every call. The default "0" parses to an empty bitmask, so the user
     * has no capabilities until a value is stored. If an int was stored under the key, getString
     * throws ClassCastException; the int is then read and rewritten as a string. The new record
     * carries the current time, so its timestamp never looks stale.
     */
    public Capabilities getOwnCapabilities() {
        SharedPreferences defaultSharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(mApplicationContext);
        // Make getOwnCapabilities robust against possible legacy own capabilities storage format
        BigInteger capsValue;
        try {
            capsValue = new BigInteger(defaultSharedPreferences.
                    getString(SHARED_PREF_OWN_CAPABILITY, "0"));
        } catch (ClassCastException ex) {
            capsValue = BigInteger.valueOf(defaultSharedPreferences.
                    getInt(SHARED_PREF_OWN_CAPABILITY, 0));
            // Save the legacy capabilities value in the new own capabilities storage format
            setOwnCapabilities(capsValue);
        }
        Capabilities ownCapabilities = createOwnCapabilities(capsValue);
        // The own override is attached only while its flag bit is set; otherwise any override on
        // the record is cleared.
        if (areSelfCapsOverridden()) {
            ownCapabilities.setOverrideCapabilities(mOwnCapabilitiesOverridden);
        } else {
            ownCapabilities.setOverrideCapabilities(null);
        }
        return ownCapabilities;
    }

    /**
     * Returns the live override object, so changes a caller makes to it affect every record the
     * override is attached to while the flag is set.
     */
    public Capabilities getOwnCapabilitiesOverridden() {
        return mOwnCapabilitiesOverridden;
    }

    public Capabilities getTargetCapabilitiesOverridden() {
        return mTargetCapabilitiesOverridden;
    }

    // Sets own capabilities in shared prefs and returns instance of own capabilities object
    private Capabilities setOwnCapabilities(BigInteger capabilities) {
        Capabilities ownCapabilities = createOwnCapabilities(capabilities);
        SharedPreferences.Editor prefs = PreferenceManager
                .getDefaultSharedPreferences(mApplicationContext).edit();
        prefs.putString(SHARED_PREF_OWN_CAPABILITY,
                ownCapabilities.getValue().toString());
        // apply() is used, so the disk write happens in the background while readers see the new
        // string immediately.
        prefs.apply();
        return ownCapabilities;
    }

    // Creates instance of own capabilities object
    private Capabilities createOwnCapabilities(BigInteger capabilities) {
        // Uses the local dispatch id as the record's address, with the timestamp set to now.
        String dispatchId = MainApp.getInstance().ipDispatch.getDispatchId();
        Capabilities ownCapabilities = new Capabilities(dispatchId);
        ownCapabilities.setCapBitmask(capabilities);
        ownCapabilities.setTimeStamp(System.currentTimeMillis());
        return ownCapabilities;
    }

    /**
     * Clears both bits in one write: 0b101 & ~0b101 leaves 0. Because the combined flag is not
     * equal to OVERRIDE_OWN, setCapabilitiesOverridden does not notify self listeners on this
     * path.
     */
    public void disableOverrides() {
        setCapabilitiesOverridden(OVERRIDE_OWN | OVERRIDE_TARGETS, false);
    }
    
    /**
     * A non-null value replaces the own override and sets its flag. A null value only clears the
     * flag, and the previous override object stays stored until the next non-null call replaces
     * it.
     */
    public void setOwnCapabilitiesOverridden(Capabilities overridden) {
        OLog.v(TAG, "Changing own capabilities override, overridden: " + overridden);
        if (overridden != null) {
            this.mOwnCapabilitiesOverridden = overridden;
        }
        setCapabilitiesOverridden(OVERRIDE_OWN, (overridden != null));
    }

    /**
     * Same pattern for targets; the new override reaches target records at their next
     * getCapabilities read.
     */
    public void setTargetCapabilitiesOverridden(Capabilities overridden) {
        OLog.v(TAG, "Changing target capabilities override, overridden: " + overridden);
        if (overridden != null) {
            this.mTargetCapabilitiesOverridden = overridden;
        }
        setCapabilitiesOverridden(OVERRIDE_TARGETS, (overridden != null));
    }
    
    /**
     * Read-modify-write on the shared flag int. Example: a stored 0b101 with OVERRIDE_OWN disabled
     * gives 0b101 & ~0b001 = 0b100, so the target override stays active.
     */
    private void setCapabilitiesOverridden(int overrideFlag, boolean enable) {
        SharedPreferences defaultSharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(mApplicationContext);

        int capsOverridden = defaultSharedPreferences
                .getInt(SHARED_PREF_CAPABILITY_OVERRIDE_FLAG, OVERRIDES_DISABLED);
        if (enable) {
            capsOverridden = capsOverridden | overrideFlag;
        } else {
            capsOverridden = capsOverridden & ~overrideFlag;
        }

        SharedPreferences.Editor prefs = defaultSharedPreferences.edit();
        prefs.putInt(SHARED_PREF_CAPABILITY_OVERRIDE_FLAG, capsOverridden);
        prefs.apply();

        // Notify upper layer that changes in overriding capabilities happen
        if (overrideFlag == OVERRIDE_OWN) {
                notifySelfCapabilitiesListeners();
        }
    }

    public boolean areSelfCapsOverridden() {
        return areCapsOverridden(OVERRIDE_OWN);
    }

    public boolean areTargetsCapsOverridden() {
        return areCapsOverridden(OVERRIDE_TARGETS);
    }

    /**
     * Tests one bit of the stored int. Example: with a stored 0b100, OVERRIDE_TARGETS gives 0b100,
     * which is non-zero, so the result is true, while OVERRIDE_OWN gives 0, so the result is
     * false.
     */
    private boolean areCapsOverridden(int overrideFlag) {
        SharedPreferences defaultSharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(mApplicationContext);

        int capsOverridden = defaultSharedPreferences
                .getInt(SHARED_PREF_CAPABILITY_OVERRIDE_FLAG, OVERRIDES_DISABLED);

        return (capsOverridden & overrideFlag) != OVERRIDES_DISABLED;
    }

    /**
     * Because the store is a set, adding the same listener twice keeps one entry, and it is called
     * once per change.
     */
    public void addSelfCapabilitiesChangedListener(ISelfCapabilitiesChangedListener listener) {
        mSelfCapabilitiesListeners.add(listener);
    }

    public void removeSelfCapabilitiesChangedListener(ISelfCapabilitiesChangedListener listener) {
        mSelfCapabilitiesListeners.remove(listener);
    }

    /**
     * After this call the timers and mOwnCapability no longer follow preference changes; they keep
     * their last values until a setter changes them.
     */
    public void unregisterSharedPrefsListener() {
        if (mSharedPrefsListener != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);
            prefs.unregisterOnSharedPreferenceChangeListener(mSharedPrefsListener);
        }
    }

    private void notifySelfCapabilitiesListeners() {
        for (ISelfCapabilitiesChangedListener listener : mSelfCapabilitiesListeners) {
            listener.onSelfCapabilitiesChanged();
        }
    }

    /**
     * A single record goes to the single-record callback, and any other size, zero included, goes
     * to the map callback; either way the listener is cleared after being called.
     */
    private void notifyTargetCapabilitiesChecked(Map<String, Capabilities> capabilities) {
        if (capabilities.size() == 1) {
            notifyTargetCapabilitiesChecked(capabilities.values().iterator().next());
        } else {
            if (mTargetCapabilitiesUpdatedListener != null) {
                mTargetCapabilitiesUpdatedListener.onCapabilitiesUpdate(capabilities);
                mTargetCapabilitiesUpdatedListener = null;
            }
        }
    }

    private void notifyTargetCapabilitiesChecked(Capabilities capabilities) {
        if (mTargetCapabilitiesUpdatedListener != null) {
            mTargetCapabilitiesUpdatedListener.onCapabilitiesUpdate(capabilities);
            mTargetCapabilitiesUpdatedListener = null;
        }
    }

    /**
     * Reports the reason to the pending listener, then clears it, so a later answer from
     * setTargetCapabilities for the same request reaches no one.
     */
    private void notifyTargetCapabilitiesFailChecked(TargetCapabilitiesUpdateError error) {
        if (mTargetCapabilitiesUpdatedListener != null) {
            mTargetCapabilitiesUpdatedListener.onFail(error);
            mTargetCapabilitiesUpdatedListener = null;
        }
    }

    /**
     * Reloads a field only for the keys listed in the switch; other timer keys keep their loaded
     * values until their setters are called. Android runs this callback on the main thread.
     */
    private final class CapabilityTimersSharedPreferencesListener
            implements SharedPreferences.OnSharedPreferenceChangeListener {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // A null key is passed when the preferences are cleared; there is no single field to
            // reload then, so nothing is done.
            if (key == null) {
                return;
            }

            switch (key) {
                case "preference_feature_cap_is_capable_timer":
                    mVNCapableTimer = sharedPreferences.getLong(
                            key, DEFAULT_CAPABLE_TIMER);
                    OLog.v(TAG, "onSharedPreferenceChanged,  mVNCapableTimer = " + mVNCapableTimer);
                    break;
                case "preference_feature_cap_not_capable_timer":
                    mVNNotCapableTimer = sharedPreferences.getLong(
                            key, DEFAULT_NOT_CAPABLE_TIMER);
                    OLog.v(TAG, "onSharedPreferenceChanged,  mVNNotCapableTimer = "
                            + mVNNotCapableTimer);
                    break;
                case "preference_feature_cap_not_omega_capable_timer":
                    mOmegaNotCapableTimer = sharedPreferences.getLong(
                            key, DEFAULT_NOT_CAPABLE_TIMER);
                    OLog.v(TAG, "onSharedPreferenceChanged,  mOmegaNotCapableTimer = "
                            + mOmegaNotCapableTimer);
                    break;
                case "preference_omicron_call_capable_timer":
                    mOmicronCapableTimer = sharedPreferences.getLong(
                            key, DEFAULT_CAPABLE_TIMER);
                    OLog.v(TAG, "onSharedPreferenceChanged,  mOmicronCapableTimer = "
                            + mOmicronCapableTimer);
                    break;
                case "preference_omicron_call_not_capable_timer":
                    mOmicronNotCapableTimer = sharedPreferences.getLong(
                            key, DEFAULT_NOT_CAPABLE_TIMER);
                    OLog.v(TAG, "onSharedPreferenceChanged,  mOmicronNotCapableTimer = "
                            + mOmicronNotCapableTimer);
                    break;
                case "preference_omicron_resources_blocked_duration":
                    mOmicronResourcesBlockedDuration = sharedPreferences.getLong(
                            key, DEFAULT_OMICRON_RESOURCES_BLOCKED_DURATION);
                    OLog.v(TAG, "onSharedPreferenceChanged,  mOmicronResourcesBlockedDuration = "
                            + mOmicronResourcesBlockedDuration);
                    break;
                case "preference_crowd_call_capable_timer":
                    mCrowdCallCapableTimer = sharedPreferences.getLong(
                            key, DEFAULT_CAPABLE_TIMER);
                    break;
                case "preference_crowd_call_not_capable_timer":
                    mCrowdCallNotCapableTimer = sharedPreferences.getLong(
                            key, DEFAULT_NOT_CAPABLE_TIMER);
                    break;
                // This case carries own-capability changes to the self listeners. A write from
                // setSelfCapabilities or from the legacy conversion reaches them here, but only
                // when the stored string changes.
                case SHARED_PREF_OWN_CAPABILITY:
                    mOwnCapability = getOwnCapabilities();
                    OLog.v(TAG, "onSharedPreferenceChanged,  ownCapability = " + mOwnCapability);
                    notifySelfCapabilitiesListeners();
                    break;
                case "preference_all_crowds_time_threshold":
                    mQueryAllCrowdsTimeThreshold = sharedPreferences.getLong(
                            key, DEFAULT_QUERY_ALL_CROWDS_TIME_THRESHOLD);
                    break;
                case "preference_fullduplex_call_capable_timer":
                    mFullDuplexCallCapableTimer = sharedPreferences.getLong(
                            key, DEFAULT_CAPABLE_TIMER);
                    break;
                case "preference_fullduplex_call_not_capable_timer":
                    mFullDuplexCallNotCapableTimer = sharedPreferences.getLong(
                            key, DEFAULT_NOT_CAPABLE_TIMER);
                    break;
                case "preference_location_capable_timer":
                    mLocationCapableTimer = sharedPreferences.getLong(
                            key, DEFAULT_CAPABLE_TIMER);
                    break;
                case "preference_location_not_capable_timer":
                    mLocationNotCapableTimer = sharedPreferences.getLong(
                            key, DEFAULT_NOT_CAPABLE_TIMER);
                    break;
            }
        }
    }

    /**
     * The reasons precheckUserCapability passes to onFail when it cannot answer from the cache or
     * send a request.
     */
    public enum TargetCapabilitiesUpdateError {
        NO_CONNECTION, SERVICE_DISABLED
    };

    public interface ISelfCapabilitiesChangedListener {
        // Not setup with arguments, listeners needing info should use getOwnCapabilities()
        public void onSelfCapabilitiesChanged();
    }

    /**
     * Implementations are called at most once for each registration, since the manager drops its
     * reference after any callback.
     */
    public interface OnTargetCapabilitiesUpdateListener {
        public void onCapabilitiesUpdate(Map<String, Capabilities> capabilitiesMap);
        public void onCapabilitiesUpdate(Capabilities capabilities);
        public void onFail(TargetCapabilitiesUpdateError error);
    }

    /**
     * Provides empty success callbacks but leaves onFail abstract, so every subclass must handle
     * failures.
     */
    public static abstract class AbstractOnTargetCapabilitiesUpdateListener
            implements OnTargetCapabilitiesUpdateListener {
        @Override
        public void onCapabilitiesUpdate(Map<String, Capabilities> capabilitiesMap) {}
        @Override
        public void onCapabilitiesUpdate(Capabilities capabilities) {}
    }

    /**
     * These setters change only the in-memory field and write nothing to preferences; a later
     * preference change to a key the listener handles overwrites the value set here.
     */
    public long getOmegaNotCapableTimer() {
        return mOmegaNotCapableTimer;
    }

    public void setOmegaNotCapableTimer(long notOmegaCapableTimer) {
        this.mOmegaNotCapableTimer = notOmegaCapableTimer;
    }

    public long getVNCapableTimer() {
        return mVNCapableTimer;
    }

    public void setVNCapableTimer(long vNCapableTimer) {
        this.mVNCapableTimer = vNCapableTimer;
    }

    public long getVNNotCapableTimer() {
        return mVNNotCapableTimer;
    }

    public void setVNNotCapableTimer(long vNNotCapableTimer) {
        this.mVNNotCapableTimer = vNNotCapableTimer;
    }

    public long getOmicronCapableTimer() {
        return mOmicronCapableTimer;
    }

    public void setOmicronCapableTimer(long omicronCapableTimer) {
        this.mOmicronCapableTimer = omicronCapableTimer;
    }

    public long getOmicronNotCapableTimer() {
        return mOmicronNotCapableTimer;
    }

    public void setOmicronNotCapableTimer(long omicronNotCapableTimer) {
        this.mOmicronNotCapableTimer = omicronNotCapableTimer;
    }

    public long getOmicronResourcesBlockedDuration() {
        return mOmicronResourcesBlockedDuration;
    }

    /**
     * Sets the blocked window that isTargetOmicronCapable compares against the last failure's
     * timestamp.
     */
    public void setmOmicronResourcesBlockedDuration(long omicronResourcesBlockedDuration) {
        this.mOmicronResourcesBlockedDuration = omicronResourcesBlockedDuration;
    }

    public long getCrowdCallCapableTimer() {
        return mCrowdCallCapableTimer;
    }

    public void setCrowdCallCapableTimer(long crowdCallCapableTimer) {
        this.mCrowdCallCapableTimer = crowdCallCapableTimer;
    }

    public long getCrowdCallNotCapableTimer() {
        return mCrowdCallNotCapableTimer;
    }

    public void setCrowdCallNotCapableTimer(long crowdCallNotCapableTimer) {
        this.mCrowdCallNotCapableTimer = crowdCallNotCapableTimer;
    }

    /**
     * Returned as-is; nothing in this class compares it against a timestamp.
     */
    public long getQueryAllCrowdsTimeThreshold() {
        return mQueryAllCrowdsTimeThreshold;
    }

    public void setQueryAllCrowdsTimeThreshold(long queryAllCrowdsTimeThreshold) {
        this.mQueryAllCrowdsTimeThreshold = queryAllCrowdsTimeThreshold;
    }

    public long getFullDuplexCallCapableTimer() {
        return mFullDuplexCallCapableTimer;
    }

    public void setFullDuplexCallCapableTimer(long timeout) {
        this.mFullDuplexCallCapableTimer = timeout;
    }

    public long getFullDuplexCallNotCapableTimer() {
        return mFullDuplexCallNotCapableTimer;
    }

    public void setFullDuplexCallNotCapableTimer(long timeout) {
        this.mFullDuplexCallNotCapableTimer = timeout;
    }

    public long getLocationCapableTimer() {
        return mLocationCapableTimer;
    }

    public void setLocationCapableTimer(long timeout) {
        this.mLocationCapableTimer = timeout;
    }

    public long getLocationNotCapableTimer() {
        return mLocationNotCapableTimer;
    }

    public void setLocationNotCapableTimer(long timeout) {
        this.mLocationNotCapableTimer = timeout;
    }

    public long getVnOpusCapableTimer() {
        return mVnOpusCapableTimer;
    }

    public void setVnOpusCapableTimer(long vnOpusCapableTimer) {
        this.mVnOpusCapableTimer = vnOpusCapableTimer;
    }

    public long getVnOpusNotCapableTimer() {
        return mVnOpusNotCapableTimer;
    }

    public void setVnOpusNotCapableTimer(long vnOpusNotCapableTimer) {
        this.mVnOpusNotCapableTimer = vnOpusNotCapableTimer;
    }

    public long getPcAudioQualityCapableCacheTimer() {
        return mPcAudioQualityCapableCacheTimer;
    }

    public void setPcAudioQualityCapableCacheTimer(long pcAudioQualityCapableCacheTimer) {
        this.mPcAudioQualityCapableCacheTimer = pcAudioQualityCapableCacheTimer;
    }

    public long getPcAudioQualityNotCapableCacheTimer() {
        return mPcAudioQualityNotCapableCacheTimer;
    }

    public void setPcAudioQualityNotCapableCacheTimer(long pcAudioQualityNotCapableCacheTimer) {
        this.mPcAudioQualityNotCapableCacheTimer = pcAudioQualityNotCapableCacheTimer;
    }

    public long getFdAudioQualityCapableCacheTimer() {
        return mFdAudioQualityCapableCacheTimer;
    }

    public void setFdAudioQualityCapableCacheTimer(long fdAudioQualityCapableCacheTimer) {
        this.mFdAudioQualityCapableCacheTimer = fdAudioQualityCapableCacheTimer;
    }

    public long getFdAudioQualityNotCapableCacheTimer() {
        return mFdAudioQualityNotCapableCacheTimer;
    }

    public void setFdAudioQualityNotCapableCacheTimer(long fdAudioQualityNotCapableCacheTimer) {
        this.mFdAudioQualityNotCapableCacheTimer = fdAudioQualityNotCapableCacheTimer;
    }

    /**
     * Used by the default branch of areCapabilitiesValid, which also covers CapabilitiesIndex.All
     * in precheckUserCapability.
     */
    public long getCapableCacheTimer() {
        return mCapableTimer;
    }

    public void setCapableCacheTimer(long capableTimer) {
        this.mCapableTimer = capableTimer;
    }

    public long getNotCapableCacheTimer() {
        return mNotCapableTimer;
    }

    /**
     * Lifetime of a stored "not capable" answer for any index without its own timer pair in
     * areCapabilitiesValid.
     */
    public void setNotCapableCacheTimer(long notCapableTimer) {
        this.mNotCapableTimer = notCapableTimer;
    }
}
