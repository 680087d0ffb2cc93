/*
 * Tracks which data network is up and the service state of the two dispatch command interfaces,
 * NDM and OMICRON (the XMPP one), and decides when to attach or detach them. Connectivity and
 * Wi-Fi broadcasts update the connection and roaming flags. They then post attach or detach
 * messages to this Handler, so the work runs on its looper thread. Network-state callbacks from
 * both interfaces come back through the same handler. Each one replaces the cached
 * DispatchServiceState and notifies the phone. Credential failures can start a background
 * provisioning thread, guarded by a static flag, and the constructor publishes the instance
 * returned by getInstance.
 */
package com.motorola.ptt.frameworks.dispatch.internal.iden;

import android.Manifest;
import android.accounts.Account;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.accounts.OmegaAccountActivator;
import com.motorola.ptt.frameworks.audio.NDMAudioManager;
import com.motorola.ptt.frameworks.dispatch.CbsNetworkBinder;
import com.motorola.ptt.frameworks.dispatch.DispatchServiceState;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch.Technology;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchAffilInfo;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCommandsInterface;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmSettings;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.frameworks.os.AsyncResult;
import com.motorola.ptt.permission.PermissionManager;
import com.motorola.ptt.subscription.SubscriptionLoginRetrieval;
import com.motorola.ptt.util.NetworkUtils;
import com.motorola.ptt.util.TelephonyUtils;

import java.io.IOException;
import java.util.List;

public final class IdenServiceStateTracker extends Handler {
    private static final boolean DBG = false;
    /**
     * Registered next to CONNECTIVITY_ACTION; the receiver treats it the same way only for the
     * blocked-mobile check, while the rest of the connectivity handling runs for
     * CONNECTIVITY_ACTION alone.
     */
    private static final String INET_CONDITION_ACTION = "android.net.conn.INET_CONDITION_ACTION";
    private static final String TAG = IdenServiceStateTracker.class.getSimpleName();
    private final DispatchCommandsInterface mNdmRil;
    /**
     * Cached NDM state, replaced by a new object on each network-state callback rather than
     * mutated; getState() 0 means in service here, as affiliateGroup and attemptAttach read it.
     */
    private DispatchServiceState ipDssNdm;
    private DispatchServiceState ipDssXmpp;
    private final DispatchCommandsInterface mXmppRil;
    private final IdenDispatchPhone phone;
    /**
     * The three connection flags are updated by broadcasts; a connected broadcast for one type
     * clears the other two, so after one they are mutually exclusive. isPossibleToAttach and
     * shouldOverrideNetworkType read them.
     */
    private boolean mIsWifiConnected = false;
    private boolean mIsWimaxConnected = false;
    private boolean mIsMobileConnected = false;
    private String mCurrentNetworkMccMnc;
    /**
     * True only while the active network is mobile and reports roaming; mirrored into MainApp via
     * setISSTDataRoaming after every connectivity broadcast.
     */
    private boolean mIsDataRoaming;
    /**
     * -1 means no network was used for the last attach; attemptAttach sets a ConnectivityManager
     * type here, and detach paths reset it to -1 so the next attempt is never treated as a network
     * switch.
     */
    private int mAttemptedNetworkType = -1;
    private String mAttemptedNetworkDescription;
    /**
     * Number of delayed reattach messages scheduled; attemptAttach stops scheduling at 3, and only
     * the reattach handler resets it to 0.
     */
    private int mAttemptRetryAttach;
    /**
     * In-memory copy of the "service_enabled" preference; it is also changed without writing the
     * preference by attach(true), detach and an OMICRON out-of-service reason 2.
     */
    private boolean mIsIpDispatchEnabledByUser;

    /**
     * Set when the active mobile network reports BLOCKED; while set, a not-in-service report is
     * stored as state 3 instead of 1.
     */
    private boolean mIsBackgroundDataBlocked = false;
    /**
     * Only written by foregroundStateChanged and logged by the receiver in this class.
     */
    private boolean mIsOmegaInFG = false;

    private SubscriptionManager.OnSubscriptionsChangedListener mOnSubscriptionsChangedListener;
    private SharedPreferences.OnSharedPreferenceChangeListener mSharedPreferenceListener;

    /**
     * Last tracker constructed; assigned at the start of the constructor.
     */
    private static IdenServiceStateTracker self;

    /** Used data roaming state change, PTT getting On when in Data Roaming  */
    public void setDataRoamingState(boolean prefState){
      // Only acts while currently roaming; otherwise the preference change waits for the next
      // connectivity broadcast to matter.
      if(prefState){//Pref On
    	OLog.v(TAG, "User just enabled PTT service when data roaming");
    	if(mIsDataRoaming){
    	  OLog.v(TAG, "Phone is in data roaming when user enables PTT service when data roaming");
    	  // Both pending message types are removed before posting, so only the newest
    	  // attach-or-detach decision runs; a stale detach queued earlier cannot undo this attach.
    	  removeMessages(EVENT_ATTEMPT_ATTACH_IP_DISPATCH_TECH);
          removeMessages(EVENT_DETACH_IP_DISPATCH_TECH);
    	  sendEmptyMessage(EVENT_ATTEMPT_ATTACH_IP_DISPATCH_TECH);
    	}
      }else{// Pref off
        OLog.v(TAG, "User just disabled PTT service when data roaming");
        if(mIsDataRoaming){
          OLog.v(TAG, "Phone is in data roaming when user disables PTT service when data roaming");
          // Resetting the attempted network here makes shouldOverrideNetworkType return true on
          // the next attach attempt.
          mAttemptedNetworkType = -1;
          mAttemptedNetworkDescription = "<none, detached on disconnected>";
          removeMessages(EVENT_ATTEMPT_ATTACH_IP_DISPATCH_TECH);
          removeMessages(EVENT_DETACH_IP_DISPATCH_TECH);
          sendEmptyMessage(EVENT_DETACH_IP_DISPATCH_TECH);
        }
      }
    }
    
    /** Get the singleton instance of the tracker */
    public static IdenServiceStateTracker getInstance(){
      // Returns null until a tracker has been constructed.
      return self;
    }
    
    /**
     * Message codes for this Handler; network-state callbacks from both interfaces share code 39.
     */
    private static final int EVENT_IP_DISPATCH_NETWORK_STATE_CHANGED = 39;
    private static final int EVENT_ATTEMPT_ATTACH_IP_DISPATCH_TECH = 42;
    private static final int EVENT_DETACH_IP_DISPATCH_TECH = 43;
    private static final int EVENT_AFFILIATION_RESPONSE = 44;
    private static final int EVENT_ATTEMPT_REATTACH_IP_DISPATCH_TECH = 45;
    /**
     * 20 000 ms between reattach retries.
     */
    private static final long ATTACH_RETRY_TIME = 20 * 1000;

    /**
     * The no-argument Handler constructor binds to the current thread's Looper, so the tracker
     * must be built on a thread that has one. Order matters: self, interfaces and cached states
     * are set before receivers and listeners are registered that may call back into them.
     */
    IdenServiceStateTracker(IdenDispatchPhone phone) {
        this.phone = phone;
        self = this;
        mNdmRil = phone.mNdmRil;
        mXmppRil = phone.mXmppRil;

        // Both interfaces report with the same message code; handleIpDispatchNetworkStateChanged
        // tells them apart by ar.userObj being NDM or OMICRON.
        mNdmRil.registerForNetworkStateChanged(this, EVENT_IP_DISPATCH_NETWORK_STATE_CHANGED, Technology.NDM);
        mXmppRil.registerForNetworkStateChanged(this, EVENT_IP_DISPATCH_NETWORK_STATE_CHANGED,
                Technology.OMICRON);

        ipDssNdm = new DispatchServiceState(Technology.NDM.ordinal());
        ipDssXmpp = new DispatchServiceState(Technology.OMICRON.ordinal());
        
        // Initial value from the preference; the listener below keeps it current afterwards.
        mIsIpDispatchEnabledByUser = isIpDispatchEnabledByUser();

        // Snapshot of every network type at start-up; if several entries share a type, the last
        // one's isConnected() wins.
        for (NetworkInfo inet : NetworkUtils.getAllNetworkInfo(phone.getContext())) {
            switch (inet.getType()) {
                case ConnectivityManager.TYPE_MOBILE:
                    mIsMobileConnected = inet.isConnected();
                    break;
                case ConnectivityManager.TYPE_WIFI:
                    mIsWifiConnected = inet.isConnected();
                    break;
                case ConnectivityManager.TYPE_WIMAX:
                    mIsWimaxConnected = inet.isConnected();
                    break;
            }
        }

        // Roaming counts only for an active mobile network; no active network or Wi-Fi gives
        // false.
        NetworkInfo info = NetworkUtils.getActiveNetworkInfo(phone.getContext());
        if (info == null) {
          mIsDataRoaming = false;
        } else {
          if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            mIsDataRoaming = info.isRoaming();
          } else {
            mIsDataRoaming = false;
          }
        }

        OLog.i(TAG, "The initial mIsDataRoaming is: " + mIsDataRoaming);
        MainApp.setISSTDataRoaming(mIsDataRoaming);


        mCurrentNetworkMccMnc = TelephonyUtils.getNetworkOperator(phone.getContext());

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(INET_CONDITION_ACTION);

        // mIntentReceiver is a field initializer, so it is already non-null when the constructor
        // body registers it.
        phone.getContext().registerReceiver(mIntentReceiver, filter);

        // The subscription listener needs API 22 and READ_PHONE_STATE; without them syncSIMMccMnc
        // is never triggered from here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1
                && ActivityCompat.checkSelfPermission(phone.getContext(),
                Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            IdenServiceStateTracker.getInstance().registerSubscriptionsChangedListener(phone.getContext());
        }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(phone.getContext());
        mSharedPreferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

            @Override
            public void onSharedPreferenceChanged(
                    SharedPreferences sharedPreferences, String key) {
                // Guards against a null key before comparing; other keys are ignored.
                if (key != null && key.equals("service_enabled")) {
                    mIsIpDispatchEnabledByUser = sharedPreferences.getBoolean(
                            "service_enabled", true);
                    OLog.v(TAG, "OnSharedPreferenceChangeListener: EnabledByUser is updated:" + mIsIpDispatchEnabledByUser);
                }

            }
        };
        
        // SharedPreferences keeps registered listeners only weakly, so the field reference is what
        // keeps this listener alive.
        pref.registerOnSharedPreferenceChangeListener(mSharedPreferenceListener);
    }

    /**
     * Mobile and WiMAX are allowed unless "preferences_wifi_only" is true; a missing preference
     * means allowed.
     */
    private boolean isMobileDataAllowed() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(phone.getContext());
        boolean wifiOnly = pref.getBoolean("preferences_wifi_only", false);
        return !wifiOnly;
    }
    
    /**
     * Missing preference means roaming attaches are allowed.
     */
    private boolean isApplicationDataRoamingAllowed(){
      SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(phone.getContext());
      return pref.getBoolean("preferences_data_roaming_flag", true);
    }

    private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null){
                return;
            }

            String action = intent.getAction();
            if(action == null){
                return;
            }

            // The active network is preferred over the broadcast's own extra, which is used only
            // when there is no active network. So the type handled below can differ from the
            // network the broadcast is about.
            NetworkInfo inet = NetworkUtils.getActiveNetworkInfo(context);
            if (inet == null) {
                inet = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            }

            if (inet != null && ((action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) ||
                    action.equals(INET_CONDITION_ACTION))) {

                int type = inet.getType();
                boolean inetIsConnected = inet.isConnected();
                DetailedState inetDetailedState = inet.getDetailedState();

                OLog.v(TAG, "CONNECTIVITY_ACTION/INET_CONDITION_ACTION, inet" + inet
                                + " isConnected: " + inetIsConnected + " isOmegaInFG:" + mIsOmegaInFG);

                // A blocked mobile network counts as no connection: flags are cleared, a detach is
                // queued and the method returns early, so the connectivity handling below cannot
                // queue an attach over it.
                if (type == ConnectivityManager.TYPE_MOBILE &&
                    inetDetailedState == DetailedState.BLOCKED) {

                    OLog.v(TAG, "CONNECTIVITY_ACTION: " + type +
                                ") Blocked, requesting detach");

                    mAttemptedNetworkDescription = "<mobile, Limited / Blocked>";
                    mIsMobileConnected = false;
                    mIsWifiConnected = false;

                    removeMessages(EVENT_ATTEMPT_ATTACH_IP_DISPATCH_TECH);
                    removeMessages(EVENT_DETACH_IP_DISPATCH_TECH);
                    sendEmptyMessage(EVENT_DETACH_IP_DISPATCH_TECH);
                    mIsBackgroundDataBlocked = true;
                    
                    return;
                }
                // Any other active network on these two actions clears the blocked state.
                mIsBackgroundDataBlocked = false;
            }

            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                if (inet != null) {
                    String inetTypeName = inet.getTypeName();
                    int inetType = inet.getType();
                    boolean inetConnected = inet.isConnected();

                    OLog.v(TAG, "CONNECTIVITY_ACTION: " + inetTypeName + ", " +
                            inet.getState() + " type: " + inetType);

                    OLog.customerKpi("CONNECTIVITY_ACTION: " + inetTypeName + ", " + inet.getState(),
                            Technology.NDM); 

                    // Stays false unless the type is mobile, Wi-Fi or WiMAX, which in turn blocks
                    // attachAllowed.
                    boolean processedConnectivityAction = false;
                    boolean oldIsDataRoaming;
                    oldIsDataRoaming = mIsDataRoaming;
                    switch (inetType) {
                        case ConnectivityManager.TYPE_MOBILE:
                            processedConnectivityAction = true;
                            mIsMobileConnected = inetConnected;
                            mCurrentNetworkMccMnc = TelephonyUtils.getNetworkOperator(phone.getContext());
                            // The process is bound to the CBS APN on every mobile broadcast,
                            // connected or not; Wi-Fi and WiMAX connections unbind it.
                            CbsNetworkBinder.getInstance().bindProcessToCbsApn();
                            OLog.v(TAG, "Type is ConnectivityManager.TYPE_MOBILE and the connection is "
                                            + inetConnected);
                            // A connected mobile network takes its roaming flag from inet; a
                            // disconnected one clears roaming but leaves the Wi-Fi and WiMAX flags
                            // alone.
                            if (mIsMobileConnected) {
                                mIsWifiConnected = false;
                                mIsWimaxConnected = false;
                                mIsDataRoaming = inet.isRoaming();
                            } else {
                                mIsDataRoaming = false;
                            }

                            break;
                        case ConnectivityManager.TYPE_WIFI:
                            processedConnectivityAction = true;
                            mIsWifiConnected = inetConnected;
                            OLog.v(TAG, "Type is ConnectivityManager.TYPE_WIFI and the connection is "
                                            + inetConnected);
                            // A disconnected Wi-Fi only clears its own flag; roaming and the other
                            // flags stay as they were.
                            if (mIsWifiConnected) {
                                CbsNetworkBinder.getInstance().unbindProcessFromCbsApn();
                                mIsWimaxConnected = false;
                                mIsMobileConnected = false;
                                mIsDataRoaming = false;
                            }

                            break;
                        case ConnectivityManager.TYPE_WIMAX:
                            processedConnectivityAction = true;
                            mIsWimaxConnected = inetConnected;
                            OLog.v(TAG, "Type is ConnectivityManager.TYPE_WIMAX and the connection is "
                                            + inetConnected);
                            if (mIsWimaxConnected) {
                                CbsNetworkBinder.getInstance().unbindProcessFromCbsApn();
                                mIsWifiConnected = false;
                                mIsMobileConnected = false;
                                mIsDataRoaming = false;
                            }
                            break;
                        default:
                            if (phone.getDispatchServiceState().getState() == 1) {
                                if (inetConnected &&
                                        (inetType == ConnectivityManager.TYPE_WIFI ||
                                        inetType == ConnectivityManager.TYPE_MOBILE ||
                                        inetType == ConnectivityManager.TYPE_WIMAX)) {
                                    processedConnectivityAction = true;
                                    CbsNetworkBinder.getInstance().unbindProcessFromCbsApn();
                                    OLog.v(TAG, "Checking activeNetworkInfo with inetType:"
                                                    + inetType + " inetConnected:" + inetConnected);
                                    
                                }
                            }
                            OLog.v(TAG, "processedConnectivityAction = " + processedConnectivityAction);
                            break;
                    }

                    // Published after every connectivity broadcast, changed or not.
                    MainApp.setISSTDataRoaming(mIsDataRoaming);
                    OLog.d(TAG, "The Old mIsDataRoaming is: " + ((oldIsDataRoaming) ? "YES" : "NO"));
                    OLog.d(TAG, "The New mIsDataRoaming is: " + ((!mIsDataRoaming) ? "NO" : "YES"));
                    
                    if(oldIsDataRoaming != mIsDataRoaming){
                      OLog.d(TAG, "Data Roaming Status Changed!");
                    }
                    
                    // Attach also requires MainApp.canBeOnline(); otherwise a connected network
                    // falls into the detach branches below.
                    boolean attachAllowed = (processedConnectivityAction &&
                                             MainApp.getInstance().canBeOnline());

                    // Example: Wi-Fi connected and canBeOnline() true queues an attach; the same
                    // broadcast with canBeOnline() false queues a detach instead.
                    if (inetConnected && attachAllowed) {
                        if (inetType == ConnectivityManager.TYPE_MOBILE) {
                            int netType = TelephonyUtils.getNetworkType(phone.getContext());
                            OLog.d(TAG, inet.getTypeName() + " (" + phoneNetworkTypeToString(netType)
                                            + ") connected, attempting attach");
                        } else {
                            OLog.d(TAG, inet.getTypeName() + " connected, attempting attach");
                        }

                        removeMessages(EVENT_ATTEMPT_ATTACH_IP_DISPATCH_TECH);
                        removeMessages(EVENT_DETACH_IP_DISPATCH_TECH);
                        sendEmptyMessage(EVENT_ATTEMPT_ATTACH_IP_DISPATCH_TECH);
                        
                    } 
                    else if (ipDssNdm.getState() == 0
                            || ipDssXmpp.getState() == 0) { 
                        
                      
                      OLog.v(TAG, "active connection (" + inet.getTypeName() +
                            ") disconnected, requesting detach");
                       
                        mAttemptedNetworkType = -1;
                        mAttemptedNetworkDescription = "<none, detached on disconnected>";

                        removeMessages(EVENT_ATTEMPT_ATTACH_IP_DISPATCH_TECH);
                        removeMessages(EVENT_DETACH_IP_DISPATCH_TECH);
                        sendEmptyMessage(EVENT_DETACH_IP_DISPATCH_TECH);
                    }else{
                      removeMessages(EVENT_ATTEMPT_ATTACH_IP_DISPATCH_TECH);
                      removeMessages(EVENT_DETACH_IP_DISPATCH_TECH);
                      sendEmptyMessage(EVENT_DETACH_IP_DISPATCH_TECH);
                    }
                }
            } else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                // A missing extra is read as WIFI_STATE_DISABLED, which takes no action.
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                        WifiManager.WIFI_STATE_DISABLED);
                // ENABLING also counts, so the binding is released before Wi-Fi finishes
                // connecting.
                if (wifiState == WifiManager.WIFI_STATE_ENABLING || wifiState == WifiManager.WIFI_STATE_ENABLED) {
                    // wifi is coming up: stop the hijack and release the CBS APN binding
                    phone.mCT.abortWifiHijack();
                    CbsNetworkBinder.getInstance().unbindProcessFromCbsApn();
                }
            }
        }
    };

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        Context ctx = phone.getContext();
        ctx.unregisterReceiver(this.mIntentReceiver);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            // Unregister SubscriptionsChangedListener
            if (this.mOnSubscriptionsChangedListener != null) {
                SubscriptionManager.from(ctx)
                        .removeOnSubscriptionsChangedListener(this.mOnSubscriptionsChangedListener);
                this.mOnSubscriptionsChangedListener = null;
            }
        }
        PreferenceManager.getDefaultSharedPreferences(ctx).unregisterOnSharedPreferenceChangeListener(
                mSharedPreferenceListener);
    }

    public void registerSubscriptionsChangedListener(final Context context) {
        // Calling this again while a listener exists does nothing, so at most one listener is
        // registered per tracker. Permission is checked again on each callback before
        // syncSIMMccMnc runs.
        if (this.mOnSubscriptionsChangedListener == null) {
            mOnSubscriptionsChangedListener = new SubscriptionManager.OnSubscriptionsChangedListener() {
                @Override
                public void onSubscriptionsChanged() {
                    if (PermissionManager.hasTelephonyPermission(context)) {
                        syncSIMMccMnc();
                    }
                }
            };

            SubscriptionManager.from(context)
                    .addOnSubscriptionsChangedListener(this.mOnSubscriptionsChangedListener);
        }
    }

    public void affiliateGroup(String talkgroup, Technology tech) {
        // Order of checks: an unknown technology only logs and returns; a non-NDM technology
        // throws; NDM out of service reports talkgroup "0" at once instead of sending the request.
        OLog.d(TAG, "ISST: affiliateGroup, " + tech);

        DispatchCommandsInterface rp = phone.getDispatchCommandsInterface(tech);
        if (rp == null) {
            OLog.e(TAG, "ISST: affiliateGroup, invalid dispatch technology: " + tech);
            return;
        }
        if (tech != Technology.NDM){
            throw new UnsupportedOperationException("API is currently unsupported for non-NDM technologies!");
        }
        boolean okToAffiliate = true;

        // 0: in service
        if (ipDssNdm.getState() != 0) {
            OLog.w(TAG, "ISST: affiliateGroup, return error because OOS");
            okToAffiliate = false;
            DispatchAffilInfo affil = new DispatchAffilInfo(tech, "0");
            phone.notifyAffiliationChanged(affil);
        }

        if (okToAffiliate) {
            // The response comes back as EVENT_AFFILIATION_RESPONSE, and the handler reads the
            // technology from ar.userObj.
            rp.affiliateGroup(talkgroup, obtainMessage(EVENT_AFFILIATION_RESPONSE, tech));
        }
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case EVENT_IP_DISPATCH_NETWORK_STATE_CHANGED: {
                handleIpDispatchNetworkStateChanged((AsyncResult) msg.obj);
                break;
            }

            case EVENT_ATTEMPT_ATTACH_IP_DISPATCH_TECH: {
                OLog.v(TAG, "Attaching Iden Service...");
                // Goes through MainApp.attach() rather than attemptAttach directly.
                MainApp.getInstance().attach();
                break;
            }

            case EVENT_DETACH_IP_DISPATCH_TECH: {
                // Detaches both interfaces with no callback and forced set to false.
                mNdmRil.detach(null, false);
                mXmppRil.detach(null, false);
                break;
            }

            case EVENT_AFFILIATION_RESPONSE: {
                AsyncResult ar = (AsyncResult) msg.obj;
                // Only an NDM error reply is acted on; it reports talkgroup "0". Successful
                // replies are left to the network-state callbacks.
                if (ar.userObj != null) {
                    Technology technology = (Technology) ar.userObj;
                    if (technology == Technology.NDM && ar.exception != null) {
                        if (ipDssNdm.getState() == 0) {
                            OLog.e(TAG, "received affil error response, but we are in service!");

                        }
                        DispatchAffilInfo affil = new DispatchAffilInfo(technology, "0");
                        phone.notifyAffiliationChanged(affil);
                    }
                }
                break;
            }

            case EVENT_ATTEMPT_REATTACH_IP_DISPATCH_TECH: {
                // Retries via MainApp.attach() while XMPP is not connected and the user has
                // dispatch enabled; otherwise the retry counter goes back to 0 so a later attempt
                // can schedule up to three retries again.
                if (!MainApp.getInstance().getIpDispatch().isXmppConnected() && mIsIpDispatchEnabledByUser) {
                    OLog.v(TAG, "attempting to retry the attach. Retry: " + mAttemptRetryAttach);
                    MainApp.getInstance().attach();
                } else {
                    mAttemptRetryAttach = 0;
                }
                break;
            }
        }
    }

    /**
     * Builds a new state from the IpDispatchNetworkStateInfo in ar.result, stores it as the cache
     * for that technology, and handles out-of-service reasons. It then notifies the phone of
     * affiliation and state changes; a callback with any other userObj is ignored.
     */
    private void handleIpDispatchNetworkStateChanged(AsyncResult ar) {
        MainApp app = MainApp.getInstance();
        DispatchServiceState ipDss;
        Technology tech;
        
        if (ar.userObj == Technology.NDM) {
            tech = Technology.NDM;
            ipDss = ipDssNdm;
        } else if (ar.userObj == Technology.OMICRON) {
            tech = Technology.OMICRON;
            ipDss = ipDssXmpp;
        } else {
            return;
        }
        IpDispatchNetworkStateInfo dnsi = (IpDispatchNetworkStateInfo) ar.result;
        DispatchServiceState newIpDss = new DispatchServiceState(tech.ordinal());
        // 0: in service, 1: not in service, 3: out of service because background data is blocked
        newIpDss.setState(dnsi.inService ? 0 : 1);
        // Example: inService false while a blocked mobile network is recorded gives state 3;
        // inService false otherwise gives 1.
        if (!dnsi.inService && mIsBackgroundDataBlocked){
          newIpDss.setState(3);
        }
        
        newIpDss.setRoaming(false);
        newIpDss.setTalkgroupId(dnsi.talkgroupId);
        newIpDss.setOutOfServiceReason(dnsi.outOfServiceReason);
        
        OLog.d(TAG, "handleIpDispatchNetworkStateChanged: newIpDss:" + newIpDss);
        OLog.customerKpi("handleIpDispatchNetworkStateChanged: newIpDss:"
                + newIpDss, tech);
        
        // Compares against the previous cached object with DispatchServiceState.equals, which is
        // why a fresh object is built above.
        boolean hasDispatchChanged = !newIpDss.equals(ipDss);

        if(hasDispatchChanged){
          // The audio configuration check runs only when the state changed and the new state is in
          // service.
          if (newIpDss.getState() == 0)
              NDMAudioManager.getInstance().checkConfigurationUpdate();
        }

        OLog.d(TAG, "handleIpDispatchNetworkStateChanged: hasDispatchChanged=" +
                        hasDispatchChanged + ", isAttaching=" + dnsi.isAttaching +
                        ", isAffiliating=" + dnsi.isAffiliating + ", outOfServiceReason=" +
                        dnsi.outOfServiceReason);

        // The cache is updated before the out-of-service handling, so the early returns below
        // still leave the new state stored, though they skip the phone notifications.
        if (tech == Technology.NDM) {
            ipDssNdm = newIpDss;
        } else if (tech == Technology.OMICRON) {
            ipDssXmpp = newIpDss;
        }

        if (!dnsi.inService) {
            if (tech == Technology.OMICRON) {
                OLog.customerKpi("Not registered with Omega server: cause=" + dnsi.outOfServiceReason,
                        Technology.NDM);
            }
            // In simple login mode, NDM reason 2 is dropped with no notification when the client
            // is OMICRON-provisioned. Reasons 1 and 4 start provisioning and return. Any other
            // reason falls through to the normal handling.
            if (tech == Technology.NDM && MainApp.isSimpleLoginModeOn()) {
                // on invalid DIG credentials, switch over to simple provisioning
                switch (dnsi.outOfServiceReason) {
                    case 2:
                        // DIG kill received
                        if (app.isClientOmicronProvisioned()) {
                            OLog.e(TAG, "received DIG KILL, but provisioning for omicron-only, ignoring");
                            return;
                        }
                        break;
                    case 1:
                    case 4:
                        OLog.v(TAG, "Invalid DIG credentials, attempt omicron provisioning");

                        // attempt silent simple_nii provisioning to check Omega service
                        // state
                        attemptOmicronOnlyProvisioning(new DispatchServiceState(newIpDss));
                        return;
                }
            }

            switch (tech) {
                case OMICRON:
                    // OMICRON reason 1 detaches XMPP. Reason 2 also turns dispatch off in memory
                    // only, leaving the preference untouched, and cleans up the account activator.
                    // Other reasons only reach the notification below.
                    if (dnsi.outOfServiceReason != 0) {
                        switch (dnsi.outOfServiceReason) {
                            case 1:
                                if (mXmppRil != null) 
                                    mXmppRil.detach(null, false);
                                break;
                                
                            case 2:
                                mIsIpDispatchEnabledByUser = false;
                                if (mXmppRil != null)
                                    mXmppRil.detach(null, false);
                                OmegaAccountActivator omegaAccountActivator = MainApp.getInstance().mOmegaAccountActivator;
                                if (omegaAccountActivator != null)
                                    omegaAccountActivator.cleanup();
                                break;
                                
                            default:
                                break;
                        }
                    }
                    break;

                default:
                    break;
            }
        }

        // Reports the talkgroup id as a decimal string, e.g. talkgroup 5 gives "5".
        if (dnsi.isAffiliating && tech == Technology.NDM) {
            DispatchAffilInfo affil = new DispatchAffilInfo(tech,
                    Integer.toString(newIpDss.getTalkgroupId()));
            phone.notifyAffiliationChanged(affil);
        }

        // A nonzero out-of-service reason always notifies, so repeated identical failures still
        // reach the phone even when hasDispatchChanged is false.
        if (hasDispatchChanged || dnsi.isAttaching || dnsi.outOfServiceReason != 0) {
            phone.notifyDispatchServiceStateChanged(newIpDss);
        }
    }

    /*
     * Perform simple_nii provisioning to retrieve updated provisioning info if
     * required.
     */
    private void attemptOmicronOnlyProvisioning(final DispatchServiceState dss) {
        // Returns at once when there is no NII account or a run is already in progress.
        // isProvisioning is set on the calling thread before the worker starts, so a second call
        // made before it starts is rejected. The worker queries the subscription service and
        // either upgrades local provisioning or publishes dss.
        OLog.v(TAG, "+attemptOmicronOnlyProvisioning");

        final String nii = AccountHelper.getNIIAccount(phone.getContext());
        if (TextUtils.isEmpty(nii)) {
            OLog.w(TAG, "attemptOmicronOnlyProvisioning, empty niiAccount");
            return;
        }

        if (isProvisioning) {
            OLog.w(TAG, "attemptOmicronOnlyProvisioning, already attempting provisioning, ignoring new request");
            return;
        }
        isProvisioning = true;

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                SubscriptionLoginRetrieval subscriptionLoginRetrieval = new SubscriptionLoginRetrieval();

                try {

                    // Each comparison below uses only the part of this string before its first
                    // ';'.
                    String niiAccount = nii;

                    SubscriptionLoginRetrieval.SubscriptionLoginResult result = subscriptionLoginRetrieval
                            .getSubAccount(phone.getContext(), niiAccount);

                    // sameUsernameSec is true when UsernameSec is present and that part contains
                    // an '@'; the other two flags check that the part contains the returned
                    // Username or UserIdentification.
                    boolean sameUsernameSec = result.UsernameSec != null
                            && niiAccount.substring(0, niiAccount.indexOf(";")).contains("@");
                    boolean sameUsername = result.Username != null
                            && niiAccount.substring(0, niiAccount.indexOf(";")).contains(result.Username);
                    boolean sameUserIdentification = result.UserIdentification != null
                            && niiAccount.substring(0, niiAccount.indexOf(";")).contains(
                                    result.UserIdentification);

                    // Only an ACTIVE status that is OMICRON-provisioned and whose UFMI equals the
                    // phone's dispatch id upgrades provisioning. Every other outcome detaches XMPP
                    // and publishes dss as the service state.
                    if (result.Status != null && result.Status.equals("ACTIVE")) {
                        if (result.omicronProvisioned) {
                            OLog.v(TAG, "user provisioned for omicron-only, ignore DIG auth failure");

                            if (!result.UFMI.equals(phone.getDispatchId())) {
                                mXmppRil.detach(null, false);
                                phone.notifyDispatchServiceStateChanged(dss);
                            } else {
                                MainApp.getInstance().setClientOmicronProvisioned(
                                        result.omicronProvisioned);

                                // retrieve user account if available
                                Account account = null;
                                // Account lookup order: UsernameSec, then UserIdentification, then
                                // Username; a new account is created only if none is found.
                                if (sameUsernameSec) {
                                    account = AccountHelper.getAccount(phone.getContext(),
                                            result.UsernameSec);
                                } else if (sameUserIdentification) {
                                    account = AccountHelper.getAccount(phone.getContext(),
                                            result.UserIdentification);
                                } else if (sameUsername) {
                                    account = AccountHelper.getAccount(phone.getContext(),
                                            result.Username);
                                } else {
                                    OLog.d(TAG, "User not found in Nii account");
                                }
                                if (null == account) {
                                    // create the account
                                    AccountHelper.newAccount(phone.getContext(), result.Username,
                                            result.Password);
                                    // Subscriber id validation runs only below API 22.
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                                        AccountHelper.validateSubscriberId(phone.getContext());
                                    }
                                }

                                // upgrade provisioning
                                String providing = result.Username + ';' + result.Password + ';'
                                        + result.BUID + ';' + result.Server + ';' + 0;
                                // The new provisioning string joins five fields with ';', e.g.
                                // user, secret, buid, host give "user;secret;buid;host;0".
                                AccountHelper.updateAccount(phone.getContext(), result.Password,
                                        providing, null, null);

                                // apply update to NdmSettings
                                NdmSettings.getInstance(phone.getContext()).refresh();

                                mNdmRil.detach(null, false);

                                // active omega account if needed
                                OmegaAccountActivator mOmegaAccountActivator = MainApp.getInstance().mOmegaAccountActivator;
                                if (null != mOmegaAccountActivator) {
                                    mOmegaAccountActivator.activate();
                                }
                            }
                        } else {
                            OLog.w(TAG, "user not provisioned for omicron-only, process DIG auth failure");
                            mXmppRil.detach(null, false);
                            phone.notifyDispatchServiceStateChanged(dss);
                        }
                    } else {
                        OLog
                                .w(TAG,
                                        "provisioning error, status= "
                                                + ((result.Status != null) ? result.Status : "null")
                                                + ", process DIG auth failure");
                        mXmppRil.detach(null, false);
                        phone.notifyDispatchServiceStateChanged(dss);
                    }

                } catch (IOException e) {
                    // An IOException is only logged; no state is published, and the flag is still
                    // cleared below.
                    OLog.w(TAG, "SimplifiedLoginRetrieval failed", e);
                }

                // Cleared after the run so a later out-of-service report can start provisioning
                // again.
                isProvisioning = false;
            }
        });
        thread.start();

    }

    public DispatchServiceState getDispatchServiceState(Technology tech) {
        if (tech == Technology.NDM) {
            return ipDssNdm;
        } else if (tech == Technology.OMICRON) {
            return ipDssXmpp;
        }
        // Any technology other than NDM or OMICRON gets a new DispatchServiceState(3) rather than
        // a cached one.
        return new DispatchServiceState(3);
    }

    public boolean isIpDispatchManuallyConfigured() {
        return true;
    }

    public void attach(boolean registerPttTx) {
        // registerPttTx both turns dispatch back on in memory and is passed to attemptAttach as
        // overrideInvalidUserAuthentication, which forces both attach decisions whenever a network
        // is usable.
        if (registerPttTx) {
            mIsIpDispatchEnabledByUser = true;
        }
        attemptAttach(registerPttTx);
    }

    public void detach(boolean forced) {
        // Turns dispatch off in memory only, without writing "service_enabled", then passes forced
        // through to both interfaces.
        mIsIpDispatchEnabledByUser = false;
        
        if (mNdmRil != null) 
            mNdmRil.detach(null, forced);
        
        if (mXmppRil != null)
            mXmppRil.detach(null, forced);
    }

    boolean isIpDispatchEnabledByUser() {
        // Reads the preference directly, default true, without touching the cached field.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(phone.getContext());
        return pref.getBoolean("service_enabled", true);
    }

    private boolean shouldOverrideNetworkType() {
        // Ranks networks as Wi-Fi over WiMAX over mobile. Example: last attach on mobile and Wi-Fi
        // now connected gives true, so attemptAttach detaches first. A last attach on Wi-Fi, or
        // any unlisted type, gives false.
        boolean override = true;
        if (mAttemptedNetworkType == -1) {
            // nothing active, we should always proceed
        } else {
            switch (mAttemptedNetworkType) {
                case ConnectivityManager.TYPE_MOBILE:
                    // we've got mobile, wifi takes precedence, wimax wins
                    // otherwise
                    override = mIsWifiConnected || mIsWimaxConnected;
                    break;
                case ConnectivityManager.TYPE_WIMAX:
                    // we've got wimax, only thing that takes precedence is wifi
                    override = mIsWifiConnected;
                    break;
                case ConnectivityManager.TYPE_WIFI:
                default:
                    // we've got wifi the best one for the job
                    override = false;
                    break;
            }
        }
        return override;
    }

    private boolean isPossibleToAttach() {
        // Example: dispatch enabled, only mobile connected, roaming, and roaming disallowed gives
        // false. The same without roaming gives true unless "preferences_wifi_only" is set. Wi-Fi
        // alone ignores that preference.
        boolean possibleToAttach = false;

        if (mIsIpDispatchEnabledByUser) {
            if(mIsDataRoaming && !isApplicationDataRoamingAllowed()){
              return false;
            }
            if (mIsWifiConnected
                    || (((mIsWimaxConnected || mIsMobileConnected) && isMobileDataAllowed()))) {
                possibleToAttach = true;
            }
        }

        return possibleToAttach;
    }
    
    private void attemptAttach(boolean overrideInvalidUserAuthentication) {
        // Reads every input first, then decides separately for each interface. If no network is
        // usable nothing happens at all: no detach, no new attempted network and no retry.
        int dsState = ipDssNdm.getState();
        boolean shouldOverrideNetworkType = shouldOverrideNetworkType();
        boolean omegaAuthed = mXmppRil.isAuthenticated();
        boolean ndmAuthorized = mNdmRil.isAuthorized();
        boolean omegaAvailable = MainApp.getInstance().isOmicronAllowed();
        boolean disableDig = MainApp.getInstance().isDigDisabled();
        boolean inetIsAvailable = isPossibleToAttach();
        boolean attachToOmega = false;
        boolean attachToDig = false;
        
        /*
         * Attempt omega attach when a network is usable, Omega is allowed or NDM is
         * authorized, the interface is configured, and the attach is forced, the user
         * is not authenticated yet or the network type should be overridden.
         */
        attachToOmega = inetIsAvailable && 
                        (omegaAvailable || ndmAuthorized) && 
                        mXmppRil.isInterfaceConfigured() &&
                        (overrideInvalidUserAuthentication || !omegaAuthed || shouldOverrideNetworkType);

        /*
         * Attempt NDM attach when a network is usable, Dig is enabled, and the attach
         * is forced, NDM is not in service or the network type should be overridden.
         */
        attachToDig = inetIsAvailable && !disableDig && (overrideInvalidUserAuthentication || dsState != 0 || shouldOverrideNetworkType);

        if (inetIsAvailable) {
            // On a switch to a better network both interfaces are detached before re-attaching;
            // the NDM detach is skipped when DIG is disabled.
            if (shouldOverrideNetworkType) {
                if(!disableDig){
                    mNdmRil.detach(null, false);
                }
                mXmppRil.detach(null, false);
            }

            // Kept only for the log line that shows the old and new description.
            String before = mAttemptedNetworkDescription;
            boolean is4G = false;

            // Picks the attempted network in the order Wi-Fi, WiMAX, mobile. Example: mobile on
            // LTE gives type TYPE_MOBILE and description "3G/LTE".
            if (mIsWifiConnected) {
                mAttemptedNetworkType = ConnectivityManager.TYPE_WIFI;
                mAttemptedNetworkDescription = "WIFI";
            } else if (mIsWimaxConnected) {
                mAttemptedNetworkType = ConnectivityManager.TYPE_WIMAX;
                mAttemptedNetworkDescription = "4G";
            } else if (mIsMobileConnected) {
                mAttemptedNetworkType = ConnectivityManager.TYPE_MOBILE;
                mAttemptedNetworkDescription = "3G";
                int currentNetworkType = TelephonyUtils.getNetworkType(phone.getContext());
                mAttemptedNetworkDescription += "/" +
                        phoneNetworkTypeToString(currentNetworkType);
                is4G = (currentNetworkType == TelephonyManager.NETWORK_TYPE_LTE);
            } else {
                OLog.w(TAG, "attemptAttachToIpDispatchTech, no active network!");
                mAttemptedNetworkType = -1;
                mAttemptedNetworkDescription = "(no active nework)";
            }

            OLog.d(TAG, "attemptAttachToIpDispatchTech, active network, " +
                    before + " -> " + mAttemptedNetworkDescription);

            if (attachToDig) {
                
                int networkType = -1;
                // An LTE mobile connection is passed to both interfaces as TYPE_WIMAX; otherwise
                // the attempted network type is passed unchanged.
                if(is4G){
                  networkType = ConnectivityManager.TYPE_WIMAX;
                }else{
                  networkType = mAttemptedNetworkType;
                }
                
                mNdmRil.attach(phone.getLastSelectTalkgroupID(),
                        phone.getTalkgroupSilentSetting(), overrideInvalidUserAuthentication,
                        networkType);
            }
            if (attachToOmega) {
                // A forced attach clears the XMPP authentication failure count before attaching.
                if (overrideInvalidUserAuthentication) {
                    mXmppRil.resetNumAuthenticationFailures();
                }
                mXmppRil.attach(0, false, overrideInvalidUserAuthentication,
                        (is4G) ? ConnectivityManager.TYPE_WIMAX : mAttemptedNetworkType);
            }

            // Uses the authentication state read before this attach. Example: three
            // unauthenticated attempts schedule retries at 20 s each, and a fourth schedules none
            // until the reattach handler resets the counter.
            if (!omegaAuthed && mAttemptRetryAttach < 3) {
                mAttemptRetryAttach++;
                sendEmptyMessageDelayed(EVENT_ATTEMPT_REATTACH_IP_DISPATCH_TECH, ATTACH_RETRY_TIME);
            }

        }
    }

    private static String phoneNetworkTypeToString(int netType) {
        // A type code not listed below is returned as its decimal digits.
        switch (netType) {
            case TelephonyManager.NETWORK_TYPE_EDGE:
                return "EDGE";
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                return "EVDO_0";
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                return "EVDO_A";
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                return "HSDPA";
            case TelephonyManager.NETWORK_TYPE_HSPA:
                return "HSPA";
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                return "HSUPA";
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return "GPRS";
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return "1xRTT";
            case TelephonyManager.NETWORK_TYPE_CDMA:
                return "CDMA";
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                return "EVDO_B";
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "IDEN";
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return "EHRPD";
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return "HSPAP";
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return "UMTS";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "LTE";
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                return "UNKNOWN";
        }
        return String.valueOf(netType);
    }

    void disableDig() {
        // Posted so provisioning starts from the handler thread. The state passed uses 3 with
        // out-of-service reason 1 and is published only if provisioning does not confirm
        // OMICRON-only use.
        post(new Runnable() {
            @Override
            public void run() {
                OLog.v(TAG, "disabling DIG, adios!");
                DispatchServiceState dss = new DispatchServiceState(3);
                dss.setOutOfServiceReason(1);
                attemptOmicronOnlyProvisioning(dss);
                return;
            }
        });
    }

    public String getAttemptedIpDispatchNetworkDescription() {
        // For mobile, the radio type is read now, not the one seen at attach time; -1 or any
        // unlisted type gives "NONE".
        switch (mAttemptedNetworkType) {
            case ConnectivityManager.TYPE_MOBILE:
                return "MOBILE " +
                    phoneNetworkTypeToString(TelephonyUtils.getNetworkType(phone.getContext()));
            case ConnectivityManager.TYPE_WIFI:
                return "WIFI";
            case ConnectivityManager.TYPE_WIMAX:
                return "WIMAX";
        }
        return "NONE";
    }
    
    public int getAttemptedIpDispatchNetworkType() {
        return mAttemptedNetworkType;
    }
    
    public void foregroundStateChanged(boolean fgState){
      OLog.v(TAG, "foregroundStateChanged called with: " + fgState + " Blocked=" + mIsBackgroundDataBlocked );
      
      mIsOmegaInFG = fgState;
      
      // Coming to the foreground while blocked forces the mobile flag on and queues an attach. The
      // blocked flag itself stays set until the next connectivity broadcast clears it.
      if(fgState == true && mIsBackgroundDataBlocked == true){
        //Sanity check, that data "should" have been allowed but wasn't
        mIsMobileConnected = true;
        removeMessages(EVENT_ATTEMPT_ATTACH_IP_DISPATCH_TECH);
        removeMessages(EVENT_DETACH_IP_DISPATCH_TECH);
        sendEmptyMessage(EVENT_ATTEMPT_ATTACH_IP_DISPATCH_TECH);
      }
      
      
    }
    
    public boolean getBackgroundDataState(){
        
      return mIsBackgroundDataBlocked;
    
    }

    public String getCurrentMccMnc() {
        // Set in the constructor and refreshed on each mobile connectivity broadcast.
        return mCurrentNetworkMccMnc;
    }

    /**
     * Obtain simCardId1 and simCardId2 from active subscription and update into preference setting.
     * With these values omega account is reactivated after reinsertion or phone boot-up.
     */
    private void syncSIMMccMnc() {
        // The first active subscription's ICCID goes to simCardId1, and every later one overwrites
        // simCardId2, so with three subscriptions the third ends in slot 2. Stored ids are
        // rewritten, and the account activator is cleaned up and re-activated, when the counts
        // differ or the id sets differ.
        SubscriptionManager subscriptionManager;
        List<SubscriptionInfo> subscriptions = null;
        int activeSubscriptionInfoCount = 0;
        String simCardId1 = "";
        String simCardId2 = "";
        String preference_subscriber_Id1;
        String preference_subscriber_Id2;

        subscriptionManager = (SubscriptionManager) phone.getContext().getSystemService(
                Context.TELEPHONY_SUBSCRIPTION_SERVICE);

        if (null != subscriptionManager) {
            activeSubscriptionInfoCount = subscriptionManager.getActiveSubscriptionInfoCount();
        }

        if (null != subscriptionManager) {
            subscriptions = subscriptionManager.getActiveSubscriptionInfoList();
        }

        if (null != subscriptions && !subscriptions.isEmpty()) {
            for (SubscriptionInfo si : subscriptions) {
                if (simCardId1.isEmpty()) {
                    simCardId1 = si.getIccId();
                } else {
                    simCardId2 = si.getIccId();
                }
            }
        }

        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(phone.getContext());
        preference_subscriber_Id1 = preferences.getString("preference_subscriber_id1", "");
        preference_subscriber_Id2 = preferences.getString("preference_subscriber_id2", "");

        boolean checkProvisioning = false;

        int tempSimCardCnt = 0;
        if (!preference_subscriber_Id1.isEmpty()) {
            tempSimCardCnt++;
        }

        if (!preference_subscriber_Id2.isEmpty()) {
            tempSimCardCnt++;
        }

        // Example: one stored id and two active subscriptions give 1 against 2, so both
        // preferences are rewritten.
        if (activeSubscriptionInfoCount != tempSimCardCnt) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("preference_subscriber_id1", simCardId1);
            editor.putString("preference_subscriber_id2", simCardId2);
            editor.apply();
            checkProvisioning = true;
        } else {
            // With equal counts, order does not matter: stored A,B against current B,A leaves the
            // preferences unchanged.
            if (!(simCardId1.equals(preference_subscriber_Id1) || simCardId1
                    .equals(preference_subscriber_Id2))
                    || !(simCardId2.equals(preference_subscriber_Id1) || simCardId2
                            .equals(preference_subscriber_Id2))) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("preference_subscriber_id1", simCardId1);
                editor.putString("preference_subscriber_id2", simCardId2);
                editor.apply();
                checkProvisioning = true;
            }
        }

        if (checkProvisioning) {
            OmegaAccountActivator omegaAccountActivator = MainApp.getInstance().mOmegaAccountActivator;
            if (null != omegaAccountActivator) {
                omegaAccountActivator.cleanup();
                omegaAccountActivator.activate();
            }
        }
    }
    
    String getSIMSubscriptionInfo() {
        // Returns each subscription's MCC and MNC joined as decimal digits, comma-separated, e.g.
        // MCC 123 with MNC 45 and MCC 678 with MNC 90 give "12345,67890". Leading zeros are lost
        // because int values are used. Subscriptions with both zero are skipped, and no permission
        // or no subscriptions gives "".
        SubscriptionManager subscriptionManager;
        List<SubscriptionInfo> subscriptions = null;
        StringBuilder sb = new StringBuilder();

        if (PermissionManager.hasTelephonyPermission(phone.getContext())) {
            subscriptionManager = (SubscriptionManager) phone.getContext()
                    .getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);

            if (null != subscriptionManager ) {
                subscriptions = subscriptionManager.getActiveSubscriptionInfoList();
            }
        } else {
            OLog.e(TAG, "Telephony permission denied. Unable to get Active Subscription Info List.");
        }

        if (null != subscriptions && !subscriptions.isEmpty()) {
            for (SubscriptionInfo si : subscriptions) {

                int mcc = si.getMcc();

                int mnc = si.getMnc();

                if (mcc == 0 && mnc == 0) {
                    OLog.i(TAG, " no mcc/mnc for sub: " + si);
                } else {

                    if (sb.length() == 0) {
                        sb = new StringBuilder(Integer.toString(si.getMcc()) +
                                Integer.toString(si.getMnc()));
                    } else {
                        sb.append(",").append(si.getMcc()).append(si.getMnc());
                    }
                }
            }
            OLog.d(TAG, "getSIMSubscriptionInfo returning: " + sb);
        } else {
            OLog.e(TAG, " -- empty getActiveSubInfoList");
        }
        return sb.toString();

    }

    /**
     * Static and volatile so the flag set by callers is seen by the provisioning thread, and is
     * shared by every tracker instance.
     */
    private static volatile boolean isProvisioning = false;
}
