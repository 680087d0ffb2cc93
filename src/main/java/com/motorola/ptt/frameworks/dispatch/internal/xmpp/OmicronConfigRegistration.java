/*
 * Sends a description of the device to a configuration server over HTTPS, then turns the XML reply
 * into saved settings and a result for the caller. A caller gets the singleton and calls
 * configurationRegistrationStart, which posts a message to a private handler thread. That thread
 * runs startConfigRequest, which builds the body with getMyXmlRequestData, sends it, and passes
 * any reply to parseResult. parseResult writes many values into the default SharedPreferences,
 * sets self capabilities, and can trigger an attach the first time registration completes with
 * full information. Failed requests are queued again on the same handler with doubling delays, and
 * a non-null listener is called once per chain of attempts.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.R;
import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.accounts.AccountOverrides;
import com.motorola.ptt.accounts.NdmAccount;
import com.motorola.ptt.accounts.OmegaAccountActivator;
import com.motorola.ptt.campaign.CampaignMessage;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.frameworks.dispatch.internal.iden.InCallEwParamsData;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.util.HttpsUtils;
import com.motorola.ptt.util.TelephonyUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class OmicronConfigRegistration {
    static final String TAG = "ConfigRegistration";
    /**
     * The only message code the handler acts on; the message's obj field carries the
     * ResultListener.
     */
    private static final int MSG_START_CONFIG_REG = 1;

    /**
     * Bound to the thread started in the constructor; every new instance replaces it, and
     * startConfigRequest uses it to queue retries.
     */
    private static Handler mHandler;
    /**
     * Application context taken from MainApp in the constructor; startConfigRequest and
     * parseResult read it, so an instance must exist before either runs.
     */
    private static Context mContext;
    /**
     * Set by each getMyXmlRequestData call and read by parseResult for the same request, to decide
     * whether to mark registration complete and attach. Only empty strings set it, because the
     * equals checks return false for null, so a null JID, dispatch id or address leaves it false.
     */
    private static boolean mConfigReqMissingInformation;

    /**
     * Retries left after the current attempt; configurationRegistrationStart sets it to 3 and each
     * retry that is queued takes one off. At its default of 0, a failure is not retried.
     */
    private static int mRegRetry;
    /**
     * Delay in milliseconds before the next retry; it is doubled after each retry is queued.
     */
    private static int mRegBackoff;

    /**
     * Runs on the HandlerThread's looper, so the blocking HTTPS call and the parsing in
     * startConfigRequest stay off the caller's thread, and queued requests run one at a time.
     */
    private static class OmicronConfigRegistrationHandler extends Handler {

        public OmicronConfigRegistrationHandler(Looper looper) {
            super(looper);
        }

        /**
         * Messages with any other code are ignored. The PTX check runs after every attempt that
         * meets its three conditions, including an attempt that ends by queuing a retry.
         */
        @Override
        public void handleMessage(Message msg) {

            if (msg.what == MSG_START_CONFIG_REG) {

                // this does not return until the config registration is finished
                // or is near finished (result is returned to the listener, but
                // there are some remaining config activities being done inside a
                // few subroutines)
                startConfigRequest((ResultListener) msg.obj);

                // In simple login mode PTX authentication needs to be validated here.
                if (MainApp.isSimpleLoginModeOn()
                        && CapabilityManager.getInstance(mContext).isSelfForceOmicron()
                        && !MainApp.getInstance().isClientOmicronProvisioned()) {
                    OLog.v(TAG, "validate PTX with ConfigReg");
                    MainApp.getInstance().ipDispatch.validatePtxAuthentication();
                }
            }
        }
    };
    /**
     * Campaign action that makes startConfigRequest call cleanup and then activate on the
     * application's account activator.
     */
    public static final String CONFIG_REG_FORCE_ACTIVATION = "FORCE_ACTIVATION";

    /**
     * Software upgrade campaign actions.
     */
    public static final String CONFIG_REG_SW_UPGRADE_FORCE_UPGRADE = "FORCE_UPGRADE";
    public static final String CONFIG_REG_SW_UPGRADE_INFO = "INFO";
    public static final String CONFIG_REG_SW_UPGRADE_WARNING = "WARN";
    public static final String CONFIG_REG_SW_UPGRADE_NOACTION = "NOACTION";

    /**
     * Listener interface implemented by entity wanting the configuration registration result back.
     */
    public interface ResultListener {
        /**
         * Called on the handler thread, not on the thread that started registration. It receives
         * either the parsed result or a default result once retries run out.
         */
        void onResult(OmicronConfigRegistrationResult result);
    }

    /**
     * Created lazily by getInstance.
     */
    private static OmicronConfigRegistration sInstance;

    /**
     * @return The singleton instance.
     */
    public static synchronized OmicronConfigRegistration getInstance() {
        // Because the method is synchronized, concurrent first calls build only one instance and
        // start only one handler thread.
        if (sInstance == null) {
            sInstance = new OmicronConfigRegistration();
        }
        return sInstance;
    }

    /**
     * Constructor.
     */
    public OmicronConfigRegistration() {
        // Sets the static context and handler that the static methods rely on; calling this public
        // constructor again starts another thread and points mHandler at it.
        mContext = MainApp.getInstance();

        // start is called before getLooper, which returns null for a thread that has not been
        // started.
        HandlerThread handlerThread = new HandlerThread(
                "OmicronConfigurationRegistration");
        handlerThread.start();
        mHandler = new OmicronConfigRegistrationHandler(handlerThread.getLooper());
    }

    /**
     * Starts the configuration registration for retrieve information regarding
     * the dispatch runtime environment.
     *
     * @param listener
     *            an instance of ConfigRegistration.ResultListener
     */
    public void configurationRegistrationStart(ResultListener listener) {
        // Resets the retry budget and delay for a new chain of attempts. Retry messages already
        // queued are not removed, so a start during a backoff leaves two requests pending that
        // share these counters.
        mRegRetry = 3;
        mRegBackoff = 10000; // 10 seconds
        // The listener travels in the message's obj field and is cast back in handleMessage.
        mHandler.sendMessage(mHandler.obtainMessage(MSG_START_CONFIG_REG, listener));
    }

    /**
     * Removes the complete flag for configuration registration.
     */
    public static void clearConfigRegistration() {
        Context context = MainApp.getInstance();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();

        // With the complete flag emptied, the next successful parseResult treats registration as
        // not done and attaches again, provided that request had full information.
        editor.putString("preference_config_reg_initial_complete", "");
        editor.putString("preference_last_config_reg_check_date", "");
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        editor.apply();
    }

    /**
     * Handles configuration registration for Omicron configuration procedures.
     *
     * @param listener
     *            an instance of ConfigRegistration.ResultListener
     */
    public static void startConfigRequest(ResultListener listener) {
        // Must run with an instance already built, because it reads mContext and posts retries to
        // mHandler; the HTTPS call blocks until it finishes or fails.
        byte[] response = null;
        byte[] body = getMyXmlRequestData(mContext);

        // An account override environment other than DEFAULT supplies its own server; otherwise
        // the server path comes from the app resources.
        String environment = (AccountOverrides.environment == AccountOverrides.Env.DEFAULT)
                ? mContext.getResources().getString(R.string.config_reg_server_path)
                : AccountOverrides.environment.configRegServer;

        // Default result, kept when the request fails for good or when parseResult cannot parse
        // the reply.
        OmicronConfigRegistrationResult result = new OmicronConfigRegistrationResult();
        try {
            // An IOException and a null return end up the same way, since both leave response null
            // and lead into the retry branch.
            response = HttpsUtils.httpConnection(mContext, environment,
                    body, 1, false, null,
                    0, false);
        } catch (IOException e) {
            response = null;
            OLog.e(TAG, "OmicronConfigRegistration failed, httpConnection exception:", e);
        }

        // Any non-null response counts as success for retry purposes, even if parseResult then
        // fails, so an unreadable reply is not retried.
        if (response != null) {
            result = parseResult(response);
            // The action comes from the campaign message that parseResult built; on the same
            // activator object, cleanup runs before activate.
            if (result.getCampaignMessage().getAction().equals(CONFIG_REG_FORCE_ACTIVATION)) {
                // Activate account only if account activator not null.
                OmegaAccountActivator mOmegaAccountActivator =
                        MainApp.getInstance().mOmegaAccountActivator;
                if (mOmegaAccountActivator != null) {
                    mOmegaAccountActivator.cleanup();
                    mOmegaAccountActivator.activate();
                }
            }
        } else if (mRegRetry > 0) {
            if (mRegBackoff == 0) {
                mRegBackoff = 10000; // 10 seconds
            }
            // try again with exponential backoff
            OLog.e(TAG, "OmicronConfigRegistration failed .. retrying after "
                    + mRegBackoff);
            // The same listener is handed on to the retry and is not called for this failed
            // attempt.
            mHandler.sendMessageDelayed(
                mHandler.obtainMessage(MSG_START_CONFIG_REG, listener),
                mRegBackoff);

            // Because the delay doubles after queuing, a fresh start waits 10000, 20000 and 40000
            // ms for its three retries. The fourth failure finds mRegRetry at 0 and aborts, so at
            // most four requests go out.
            mRegBackoff = mRegBackoff * 2;
            mRegRetry = mRegRetry - 1;
            OLog.w(TAG,
                    "Error during Configuration Registration, retrying in "
                            + mRegBackoff + " ms");
        } else {
            // This is the only place a failure reaches the listener, which gets the default result
            // from above; a later configurationRegistrationStart begins a new chain.
            OLog.e(TAG,
                    "Error during Configuration Registration.. aborting until next data connection");
            if (listener != null) {
                listener.onResult(result);
            }
        }

        // Notify the listener which first triggered this method
        if (response != null && listener != null) {
            // Notify the listener of the original request that triggered this
            // function
            listener.onResult(result);
        }
    }

    /**
     * Loads information to be transmitted to the server to fulfill configuration registration
     * schema requirement.
     *
     * @param context
     *          Context handle.
     */
    private static byte[] getMyXmlRequestData(Context context) {
        // Besides building the request body, this sets mConfigReqMissingInformation, which
        // parseResult reads later for the same request.
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        String fingerPrint = Build.FINGERPRINT;
        String androidVersion = Build.VERSION.RELEASE;
        Integer sdkVersion = Build.VERSION.SDK_INT;

        String appName = context.getPackageName();
        PackageInfo pkgInfo = null;
        String appVersion = "";

        // If the package lookup fails, appVersion stays empty and the request is still sent.
        try {
            pkgInfo = context.getPackageManager().getPackageInfo(appName, 0);
            appVersion = pkgInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            OLog.e(TAG, e.getMessage());
        }

        String carrierName = TelephonyUtils.getNetworkOperatorName(context);
        int activeNetworkType = TelephonyUtils.getNetworkType(context);

        // Never assigned afterwards, so the Vocoder element always goes out empty.
        String vocoderCapability = "";
        String simMccMnc = "";
        String networkMccMnc = "";
        // The MCC/MNC values are read only when the SIM is ready; otherwise both elements go out
        // empty.
        if (TelephonyUtils.getSimState(context)
                == TelephonyManager.SIM_STATE_READY) {
            simMccMnc = TelephonyUtils.getSimOperator(context);
            networkMccMnc = TelephonyUtils.getNetworkOperator(context);
            OLog.v(TAG, "sim_mccmnc: " + simMccMnc + " network_mccmnc: "
                    + networkMccMnc);
        }
        String simSubInfoList = "";
        // Read only on API 22 and later, matching the version check that adds the SIMMccMncList
        // element further down.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
            simSubInfoList = MainApp.getInstance().ipDispatch.getSIMSubscriptionInfo();
            OLog.v(TAG, "SimS: " + simSubInfoList );
        }

        String csImei = MainApp.getInstance().ipDispatch.getDispatchId();
        String xmppJid = "";

        // With no XMPP account the JID stays empty, which marks the request as missing
        // information.
        if (AccountHelper.getXmppAccount(context) != null) {
            xmppJid = XmppAccount.getUsername();
        }

        String digServerAddress = "";
        // With no current NDM account the address stays empty, which also marks the request as
        // missing information.
        if (NdmAccount.getCurrentNdmAccount() != null) {
            digServerAddress = NdmAccount.getCurrentNdmAccount().getServer();
        }

        // For example, an empty JID with a valid dispatch id and address sets this to true, so
        // parseResult neither writes the complete flag nor attaches.
        mConfigReqMissingInformation = "".equals(xmppJid) || "".equals(csImei) || "".equals(digServerAddress);

        StringBuilder builder = new StringBuilder();

        // Header
        builder.append("<?xml version=\"1.0\"?>");
        // Manufacturer, model, fingerprint and carrier name go inside CDATA sections, where
        // characters such as < and & are read as text; every other value is appended directly.
        builder.append("<omega xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:noNamespaceSchemaLocation=\"omega_api.xsd\">");
        builder.append("<omicron-configuration-update>");
        builder.append("<request>");

        // XMPP jid
        builder.append("<JID>");
        builder.append(xmppJid);
        builder.append("</JID>");

        // Client Info
        builder.append("<Manufacturer><![CDATA[");
        builder.append(manufacturer);
        builder.append("]]>");
        builder.append("</Manufacturer>");
        builder.append("<Model><![CDATA[");
        builder.append(model);
        builder.append("]]>");
        builder.append("</Model>");
        builder.append("<FingerPrint><![CDATA[");
        builder.append(fingerPrint);
        builder.append("]]>");
        builder.append("</FingerPrint>");
        builder.append("<AppVersion>");
        builder.append(appVersion);
        builder.append("</AppVersion>");
        builder.append("<AppPackage>");
        builder.append(appName);
        builder.append("</AppPackage>");
        // OSType, DeviceType and CurrentMetricsReportLevel are fixed strings, not read from the
        // device.
        builder.append("<OSType>");
        builder.append("android");
        builder.append("</OSType>");
        builder.append("<OSVersion>");
        builder.append(androidVersion);
        builder.append("</OSVersion>");
        builder.append("<OSSDKVersion>");
        builder.append(sdkVersion);
        builder.append("</OSSDKVersion>");
        builder.append("<SimMccMnc>");
        builder.append(simMccMnc);
        builder.append("</SimMccMnc>");
        builder.append("<NetworkMccMnc>");
        builder.append(networkMccMnc);
        builder.append("</NetworkMccMnc>");
        builder.append("<NetworkCarrierName><![CDATA[");
        builder.append(carrierName);
        builder.append("]]>");
        builder.append("</NetworkCarrierName>");
        builder.append("<ActiveNetworkType>");
        builder.append(activeNetworkType);
        builder.append("</ActiveNetworkType>");
        builder.append("<DeviceType>");
        builder.append("Mobile");
        builder.append("</DeviceType>");
        builder.append("<Vocoder>");
        builder.append(vocoderCapability);
        builder.append("</Vocoder>");
        builder.append("<CurrentMetricsReportLevel>");
        builder.append("DISABLED");
        builder.append("</CurrentMetricsReportLevel>");

        // Dispatch id
        builder.append("<UFMI>");
        // The dispatch id from ipDispatch is sent as the UFMI element.
        builder.append(csImei);
        builder.append("</UFMI>");

        builder.append("<DigServerAddress>");
        builder.append(digServerAddress);
        builder.append("</DigServerAddress>");

        // Same API 22 check as above, so the element is sent only when simSubInfoList was actually
        // read.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
            builder.append("<SIMMccMncList>");
            builder.append(simSubInfoList);
            builder.append("</SIMMccMncList>");
        }

        // Footer
        builder.append("</request>");
        builder.append("</omicron-configuration-update>");
        builder.append("</omega>");

        // getBytes with no argument uses the platform default charset, which on Android is UTF-8.
        return builder.toString().getBytes();
    }

    /**
     * Parses Config Registration result.
     *
     * @param data
     *            The server response.
     */
    private static OmicronConfigRegistrationResult parseResult(byte[] data) {
        // Returned unchanged if parsing fails; it gets a retry interval and campaign message, and
        // preferences are written, only on success.
        OmicronConfigRegistrationResult result = new OmicronConfigRegistrationResult();

        // The tag handler collects every value while the SAX parser walks the reply; the rest of
        // this method reads its fields and getters.
        OmicronConfigRegistrationTagHandler tagHandler = new OmicronConfigRegistrationTagHandler(mContext);
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // the handler reads local names, which a parser fills only with namespaces on
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            xr.setContentHandler(tagHandler);

            InputSource is = new InputSource();

            ByteArrayInputStream inStream = new ByteArrayInputStream(data);
            is.setByteStream(inStream);
            // parse runs synchronously, so tagHandler is fully populated when it returns.
            xr.parse(is);
            inStream.close();
        } catch (Throwable e) {
            OLog.e(TAG, "parseResult, unable to parse", e);
            // Catching Throwable turns any parser error, including one thrown inside the tag
            // handler, into a failed parse instead of letting it propagate.
            tagHandler.mSuccess = false;
        }

        // On failure nothing is stored, and the default result goes back to startConfigRequest.
        if (tagHandler.mSuccess == false) {
            OLog.e(TAG, "Parse failed  ");
        } else {
            // Every parsed value is logged at verbose level before any of it is stored.
            OLog.v(TAG, "messageId:" + tagHandler.mMessageId);
            OLog.v(TAG, "action:" + tagHandler.mAction);
            OLog.v(TAG, "instructionMsg:" + tagHandler.mInstructionMsg);
            OLog.v(TAG, "retryInterval:" + tagHandler.mRetryInterval);
            OLog.v(TAG, "upgradeLink:" + tagHandler.mUpgradeLink);
            OLog.v(TAG, "title:" + tagHandler.mTitle);
            OLog.v(TAG, "type:" + tagHandler.mType);
            OLog.v(TAG,
                    "primaryOmicronRelayServerAddress:" + tagHandler.mPrimaryOmicronRelayServerAddress);
            OLog.v(TAG,
                    "secondaryOmicronRelayServerAddress:" + tagHandler.mSecondaryOmicronRelayServerAddress);
            OLog.v(TAG, "stunServerAddress:" + tagHandler.mStunServerAddress);
            OLog.v(TAG, "earlyWakeupServerAddress:" + tagHandler.mEarlyWakeupServerAddress);
            OLog.v(TAG, "networkIdleTimer:" + tagHandler.mNetworkIdleTimer);
            OLog.v(TAG, "networkIdleTimer:" + tagHandler.mNetworkIdleTimer);
            OLog.v(TAG, "metricsServerAddress:"
                            + tagHandler.mMetricsServerAddress);
            OLog.v(TAG, "setMetricsReportLevel:"
                            + tagHandler.mSetMetricsReportLevel);
            OLog.v(TAG, "logFileServerAddress:"
                            + tagHandler.mLogFileServerAddress);
            OLog.v(TAG, "logFileUploadEnabled:"
                            + tagHandler.mLogFileUploadEnabled);
            OLog.v(TAG, "omicronServerAllowed:" + tagHandler.mOmicronServerAllowed);
            OLog.v(TAG, "maxCrowdCallSize:" + tagHandler.mMaxCrowdCallSize);
            OLog.v(TAG, "Capabilities:" + tagHandler.mCapabilities);
            OLog.v(TAG, "ContentServerAddress:" + tagHandler.mContentServerAddress);
            OLog.v(TAG, "HelpAddress: " + tagHandler.mHelpAddress);
            OLog.v(TAG, "ContactDiscoveryServerAddress: " + tagHandler.mContactDiscoveryServerAddress);
            OLog.v(TAG, "ContactDiscoveryEmailEnabled: " + tagHandler.isContactDiscoveryEmailEnabled());
            OLog.v(TAG, "ContactDiscoveryGetFromSimEnabled: " + tagHandler.mContactDiscoveryAllowDiscoverFromSim);
            OLog.v(TAG, "ContactDiscoveryInterval: " + tagHandler.getContactDiscoveryInterval());
            OLog.v(TAG, "ContactDiscoveryMinInterval: " + tagHandler.getContactDiscoveryBurstInterval());
            OLog.v(TAG, "ContactDiscoveryBurstLimit: " + tagHandler.getContactDiscoveryBurstLimit());
            OLog.v(TAG, "ContactDiscoveryMaxRequestSize: " + tagHandler.getContactDiscoveryMaxRequestSize());
            OLog.v(TAG, "ContactDiscoveryAsyncMode is " + (tagHandler.useContactDiscoveryAsyncMode() ? "on" : "off"));
            OLog.v(TAG, "VnCapableCacheTimer:" + tagHandler.getFeatureCapabilityIsCapableTimer());
            OLog.v(TAG, "NotVnCapableCacheTimer:" + tagHandler.getFeatureCapabilityNotCapableTimer());
            OLog.v(TAG, "NonOmegaCapableCacheTimer:" + tagHandler.getFeatureCapabilityNotOmegaCapableTimer());
            OLog.v(TAG, "OmicronCapableCacheTimer:" + tagHandler.getFeatureOmicronCallCapableTimer());
            OLog.v(TAG, "NotOmicronCacheTimer:" + tagHandler.getFeatureOmicronCallNotCapableTimer());
            OLog.v(TAG, "OmicronCallFailures:" + tagHandler.getFeatureOmicronCallFailures());
            OLog.v(TAG, "OmicronResourcesBlockedDuration:" + tagHandler.getFeatureOmicronResourcesBlockedDuration());
            OLog.v(TAG, "OmicronBloatSize:" + tagHandler.getOmicronBloatSize());
            OLog.v(TAG, "mCrowdCallCapableCacheTimer:" + tagHandler.getCrowdCallCapableCacheTimer());
            OLog.v(TAG, "mCrowdCallNotCapableCacheTimer:" + tagHandler.getCrowdCallNotCapableCacheTimer());
            OLog.v(TAG, "mQueryAllCrowdsTimeThreshold:" + tagHandler.getQueryAllCrowdsTimeThreshold());
            OLog.v(TAG, "mFullDuplexCallCapableCacheTimer:" + tagHandler.getFullDuplexCallCapableCacheTimer());
            OLog.v(TAG, "mFullDuplexCallNotCapableCacheTimer:" + tagHandler.getFullDuplexCallNotCapableCacheTimer());
            OLog.v(TAG, "mLocationCallCapableCacheTimer:" + tagHandler.getLocationCallCapableCacheTimer());
            OLog.v(TAG, "mLocationCallNotCapableCacheTimer:" + tagHandler.getLocationCallNotCapableCacheTimer());
            OLog.v(TAG, "InCallEwParams:" + InCallEwParamsData.encodeInCallEwParams(tagHandler.mInCallEwParams));
            OLog.v(TAG, "mCrowdManagementServer:" + tagHandler.mCrowdManagementServer);
            OLog.v(TAG, "VnOpusCapableCacheTimer:" + tagHandler.getFeatureVnOpusIsCapableTimer());
            OLog.v(TAG, "NotVnOpusCapableCacheTimer:" + tagHandler.getFeatureVnOpusNotCapableTimer());
            OLog.v(TAG, "PcAudioQualityCapableCacheTimer:" + tagHandler.getPcAudioQualityCapableCacheTimer());
            OLog.v(TAG, "PcAudioQualityNotCapableCacheTimer:" + tagHandler.getPcAudioQualityNotCapableCacheTimer());
            OLog.v(TAG, "FdAudioQualityCapableCacheTimer:" + tagHandler.getFdAudioQualityCapableCacheTimer());
            OLog.v(TAG, "FdAudioQualityNotCapableCacheTimer:" + tagHandler.getFdAudioQualityNotCapableCacheTimer());
            OLog.v(TAG, "CapableCacheTimer:" + tagHandler.getCapableCacheTimer());
            OLog.v(TAG, "NotCapableCacheTimer:" + tagHandler.getNotCapableCacheTimer());
            OLog.v(TAG, "ImageQualityDefinition:" + tagHandler.mImageQuality);
            OLog.v(TAG, "MaxFileSize:" + tagHandler.mMaxFileSize);
            OLog.v(TAG, "MaxFileCount:" + tagHandler.mMaxFileCount);
            OLog.v(TAG, "PresenceStatusTimeout: " + tagHandler.mPresenceTimeout);
            OLog.v(TAG, "PresenceStatusUpdateTimer: " + tagHandler.mPresenceUpdateTimer);
            OLog.v(TAG, "DedicatedPttButton: " + tagHandler.mDedicatedPttButton);
            OLog.v(TAG, "OmegaCdrServerAddress: " + tagHandler.mOmegaCdrServerAddress);
            OLog.v(TAG, "UserProfileServerAddress: " + tagHandler.mProfileServerAddress);
            OLog.v(TAG, "UserProfileExpiredTime: " + tagHandler.mProfileExpiredTime);
            OLog.v(TAG, "PreferenceLiveLocationRequestTimer: " + tagHandler.mPreferenceLiveLocationRequestTimer);
            OLog.v(TAG, "TrackLocationServerAddress: " + tagHandler.mFeaturesServerAddress);
            OLog.v(TAG, "RestartInterval: " + tagHandler.mPreferenceRestartApplicationInterval);
            OLog.v(TAG, "BackupMaxSize: " + tagHandler.mBackupMaxSize);

            // The retry interval is optional; when present, it must be a decimal integer string
            // for Integer.parseInt.
            if (tagHandler.mRetryInterval != null) {
                result.setRetryInterval(Integer
                        .parseInt(tagHandler.mRetryInterval));
            }

            // Built from the tag handler's fields on every successful parse; startConfigRequest
            // reads its action right after this returns.
            CampaignMessage cm = new CampaignMessage();
            cm.setMessageId(tagHandler.mMessageId);
            cm.setAction(tagHandler.mAction);
            cm.setInstructions(tagHandler.mInstructionMsg);
            cm.setUpgradeLink(tagHandler.mUpgradeLink);
            cm.setTitle(tagHandler.mTitle);
            // The type string is mapped through MessageType.getType only when present; otherwise
            // setType is never called.
            if (tagHandler.mType != null) {
                cm.setType(OmicronConfigRegistrationResult.MessageType.getType(tagHandler.mType));
            }

            result.setCampaignMessage(cm);

            SharedPreferences settings = PreferenceManager
                    .getDefaultSharedPreferences(mContext);
            // The complete flag is read before the editor writes a new one, so the attach check at
            // the end compares against the value from before this reply.
            String configRegComplete = settings.getString(
                "preference_config_reg_initial_complete", "");
            settings = PreferenceManager.getDefaultSharedPreferences(mContext);
            SharedPreferences.Editor editor = settings.edit();

            // All writes go through one editor and become visible together when apply is called
            // below.
            editor.putString("preference_primary_relay_server_address", tagHandler.mPrimaryOmicronRelayServerAddress);
            editor.putString("preference_secondary_relay_server_address", tagHandler.mSecondaryOmicronRelayServerAddress);
            editor.putString("preference_stun_server_address", tagHandler.mStunServerAddress);
            editor.putString("preference_early_wakeup_server_address", tagHandler.mEarlyWakeupServerAddress);
            editor.putString("preference_network_idle_timer", tagHandler.mNetworkIdleTimer);
            editor.putString("preference_metrics_server_address", tagHandler.mMetricsServerAddress);
            editor.putString("preference setMetricReportLevel", tagHandler.mSetMetricsReportLevel);
            editor.putString("preference_log_file_server_address", tagHandler.mLogFileServerAddress);
            editor.putString("preference_log_file_upload_enabled", tagHandler.mLogFileUploadEnabled);
            // The stored maximum only grows. With the default 0 stored, a server value of 10 is
            // saved; a later value of 5 is not written, so 10 remains.
            int localMaxCrowdCallSize = settings.getInt("preference_max_crowdcall_size", 0);
            if (tagHandler.mMaxCrowdCallSize > localMaxCrowdCallSize) {
                editor.putInt("preference_max_crowdcall_size", tagHandler.mMaxCrowdCallSize);
            }
            CapabilityManager cm_ =
                    CapabilityManager.getInstance(mContext);
            // The capabilities string is parsed as a decimal BigInteger and applied straight to
            // CapabilityManager, not through the editor, so it takes effect before apply.
            cm_.setSelfCapabilities(new BigInteger(tagHandler.mCapabilities));
            editor.putString("preference_content_server_address", tagHandler.mContentServerAddress);

            // An empty or missing help address keeps the previously saved help URL.
            if (!TextUtils.isEmpty(tagHandler.mHelpAddress)) {
                editor.putString("preference_help_url", tagHandler.mHelpAddress);
            }
            editor.putString("preference_contact_discovery_server_address", tagHandler.mContactDiscoveryServerAddress);
            editor.putBoolean("preference_contact_discovery_email_enabled", tagHandler.isContactDiscoveryEmailEnabled());
            editor.putBoolean("preference_contact_discovery_sim_enabled", tagHandler.mContactDiscoveryAllowDiscoverFromSim);
            // Interval and timer values are multiplied by 1000L before storing, so 30 is saved as
            // 30000; the long literal keeps the product in long arithmetic. The burst limit and
            // max request size below are stored without scaling.
            editor.putLong("preference_contact_discovery_interval", (tagHandler.getContactDiscoveryInterval() * 1000L));
            editor.putLong("preference_contact_discovery_burst_interval", tagHandler.getContactDiscoveryBurstInterval() * 1000L);
            editor.putLong("preference_contact_discovery_burst_limit", tagHandler.getContactDiscoveryBurstLimit());
            editor.putLong("preference_contact_discovery_max_request_size", tagHandler.getContactDiscoveryMaxRequestSize());
            editor.putBoolean("preference_contact_discovery_use_async_mode", tagHandler.useContactDiscoveryAsyncMode());
            editor.putLong("preference_feature_cap_not_omega_capable_timer", tagHandler.getFeatureCapabilityNotOmegaCapableTimer() * 1000L);
            editor.putLong("preference_feature_cap_is_capable_timer", tagHandler.getFeatureCapabilityIsCapableTimer() * 1000L);
            editor.putLong("preference_feature_cap_not_capable_timer", tagHandler.getFeatureCapabilityNotCapableTimer() * 1000L);
            editor.putLong("preference_feature_opus_vn_is_capable_timer", tagHandler.getFeatureVnOpusIsCapableTimer() * 1000L);
            editor.putLong("preference_feature_opus_vn_not_capable_timer", tagHandler.getFeatureVnOpusNotCapableTimer() * 1000L);
            editor.putLong("preference_omicron_call_capable_timer", tagHandler.getFeatureOmicronCallCapableTimer() * 1000L);
            editor.putLong("preference_omicron_call_not_capable_timer", tagHandler.getFeatureOmicronCallNotCapableTimer() * 1000L);
            // The failure count and bloat size are stored as ints, without the 1000 factor.
            editor.putInt("max_number_omicron_call_failures", tagHandler.getFeatureOmicronCallFailures());
            editor.putLong("preference_omicron_resources_blocked_duration", tagHandler.getFeatureOmicronResourcesBlockedDuration() * 1000L);
            editor.putInt("preference_omicron_bloat_size", tagHandler.getOmicronBloatSize());
            editor.putString("preference_in_call_ew_params", InCallEwParamsData.encodeInCallEwParams(tagHandler.mInCallEwParams));
            editor.putLong("preference_crowd_call_capable_timer", tagHandler.getCrowdCallCapableCacheTimer() * 1000L);
            editor.putLong("preference_crowd_call_not_capable_timer", tagHandler.getCrowdCallNotCapableCacheTimer() * 1000L);
            editor.putLong("preference_fullduplex_call_capable_timer", tagHandler.getFullDuplexCallCapableCacheTimer() * 1000L);
            editor.putLong("preference_fullduplex_call_not_capable_timer", tagHandler.getFullDuplexCallNotCapableCacheTimer() * 1000L);
            editor.putLong("preference_location_capable_timer", tagHandler.getLocationCallCapableCacheTimer() * 1000L);
            editor.putLong("preference_location_not_capable_timer", tagHandler.getLocationCallNotCapableCacheTimer() * 1000L);
            editor.putLong("preference_pc_audio_quality_capable_timer", tagHandler.getPcAudioQualityCapableCacheTimer() * 1000L);
            editor.putLong("preference_pc_audio_quality_not_capable_timer", tagHandler.getPcAudioQualityNotCapableCacheTimer() * 1000L);
            editor.putLong("preference_fd_audio_quality_capable_timer", tagHandler.getFdAudioQualityCapableCacheTimer() * 1000L);
            editor.putLong("preference_fd_audio_quality_not_capable_timer", tagHandler.getFdAudioQualityNotCapableCacheTimer() * 1000L);
            editor.putLong("preference_all_crowds_time_threshold", tagHandler.getQueryAllCrowdsTimeThreshold() * 1000L);
            editor.putString("preference_crowd_management_server", tagHandler.mCrowdManagementServer);
            editor.putLong("preference_capable_timer", tagHandler.getCapableCacheTimer() * 1000L);
            editor.putLong("preference_not_capable_timer", tagHandler.getNotCapableCacheTimer() * 1000L);
            editor.putString("preference_image_quality", tagHandler.mImageQuality);
            // File size and count, presence, profile, live location, backup and restart values are
            // stored as parsed, without the 1000 factor.
            editor.putLong("preference_max_file_size", tagHandler.mMaxFileSize);
            editor.putInt("preference_max_file_count", tagHandler.mMaxFileCount);
            editor.putLong("preference_presence_status_timeout", tagHandler.mPresenceTimeout);
            editor.putLong("preference_presence_status_update_time", tagHandler.mPresenceUpdateTimer);
            editor.putBoolean("preference_has_dedicated_ptt_button", tagHandler.mDedicatedPttButton);
            editor.putString("preference_omega_cdr_server_address", tagHandler.mOmegaCdrServerAddress);
            editor.putString("preference_public_profile_server_address", tagHandler.mProfileServerAddress);
            // The same features server address is saved under both the track location key and the
            // workday key.
            editor.putString("preference_track_location_server_address", tagHandler.mFeaturesServerAddress);
            editor.putString("preference_workday_server_address", tagHandler.mFeaturesServerAddress);
            editor.putString("preference_trade_server_address", tagHandler.mTradeServerAddress);
            editor.putLong("preference_backup_max_size", tagHandler.mBackupMaxSize);
            editor.putLong("preference_public_profile_expired_time", tagHandler.mProfileExpiredTime);
            editor.putLong("preference_live_location_request_timer", tagHandler.mPreferenceLiveLocationRequestTimer);
            editor.putLong("preference_restart_interval", tagHandler.mPreferenceRestartApplicationInterval);

            // The flag is set only when the request carried a JID, dispatch id and DIG server
            // address; otherwise it keeps its old value, so an earlier "true" is not cleared.
            if (!mConfigReqMissingInformation) {
                editor.putString("preference_config_reg_initial_complete", "true");
            }

            editor.apply();

            // Attaches only on the change to complete: the flag read earlier was not "true" and
            // this request had full information. Once the flag is "true", later replies do not
            // attach until clearConfigRegistration empties it.
            if (!configRegComplete.equals("true")
                    && !mConfigReqMissingInformation) {
                // Initial configuration was not complete, attach now that it is.
                MainApp.getInstance().ipDispatch.attach(false);
            }
        }

        // Goes back to startConfigRequest, which checks its campaign action and hands it to the
        // listener.
        return result;
    }
}
