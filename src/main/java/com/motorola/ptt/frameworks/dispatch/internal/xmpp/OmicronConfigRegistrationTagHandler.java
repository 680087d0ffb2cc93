/*
 * Parses a registration configuration XML reply as a SAX handler and keeps each recognized setting
 * in a field that callers read once parsing ends. The constructor fills defaults, many of them
 * taken from CapabilityManager and divided by 1000. startElement records the element name and
 * builds the InCallEw parameter map from attributes, characters buffers text, and endElement hands
 * the buffered text to handleText, which matches the closing element's name and overwrites the
 * matching field. A failure element clears mSuccess. Nothing resets the fields between documents,
 * since startDocument is empty, so reusing an instance carries earlier values forward.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.R;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.contacts.discovery.ContactDiscoveryManager;
import com.motorola.ptt.contentdata.ContentManager;
import com.motorola.ptt.frameworks.dispatch.internal.iden.ContactDiscoveryRequestManager;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CrowdManager;
import com.motorola.ptt.frameworks.dispatch.internal.iden.InCallEwParamsData;
import com.motorola.ptt.frameworks.logger.OLog;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class OmicronConfigRegistrationTagHandler extends DefaultHandler
{
    /**
     * The plain String settings from here down stay null until their element appears with
     * non-empty text, and they hold the raw text with no parsing or validation.
     */
    String mMessageId;
    String mAction;
    String mInstructionMsg;
    String mRetryInterval;
    String mUpgradeLink;
    String mTitle;
    String mType;
    String mPrimaryOmicronRelayServerAddress;
    String mSecondaryOmicronRelayServerAddress;
    String mStunServerAddress;
    String mEarlyWakeupServerAddress;
    String mNetworkIdleTimer;
    String mMetricsServerAddress;
    String mSetMetricsReportLevel;
    String mLogFileServerAddress;
    String mLogFileUploadEnabled;
    String mOmicronServerAllowed;
    /**
     * Filled by either Capabilities or Capabilities64; handleText lets Capabilities64 win whatever
     * the order in which the two arrive.
     */
    String mCapabilities;
    String mContentServerAddress;
    String mContactDiscoveryServerAddress;
    /**
     * The contact discovery limits below are written only through setters that reject out-of-range
     * values, so a bad server value leaves the constructor default in place.
     */
    private long mContactDiscoveryBurstInterval;
    private long mContactDiscoveryBurstLimit;
    private long mContactDiscoveryInterval;
    private long mContactDiscoveryMaxRequestSize;
    String mHelpAddress;
    /**
     * Field initializers run before the constructor body, so MainApp.getInstance() must already be
     * available when this handler is built; a CrowdManagementServer element later replaces this
     * resource default.
     */
    String mCrowdManagementServer = MainApp.getInstance().getResources()
            .getString(R.string.default_crowd_management_server);
    private long mFeatureCapabilityIsCapableTimer;
    private long mFeatureCapabilityNotCapableTimer;
    private long mFeatureOmicronCallCapableTimer;
    private long mFeatureCapabilityNotOmegaCapableTimer;
    private long mFeatureOmicronCallNotCapableTimer;
    private long mFeatureOmicronResourcesBlockedDuration;
    private boolean mUseContactDiscoveryResponseAsyncMode;
    private long mFullDuplexCallCapableCacheTimer;
    private long mFullDuplexCallNotCapableCacheTimer;
    private long mLocationCallCapableCacheTimer;
    private long mLocationCallNotCapableCacheTimer;
    private long mPcAudioQualityCapableCacheTimer;
    private long mPcAudioQualityNotCapableCacheTimer;
    private long mFdAudioQualityCapableCacheTimer;
    private long mFdAudioQualityNotCapableCacheTimer;
    private long mCrowdCallCapableCacheTimer;
    private long mCrowdCallNotCapableCacheTimer;
    private long mQueryAllCrowdsTimeThreshold;
    private long mNotCapableCacheTimer;
    private long mCapableCacheTimer;
    private boolean mContactDiscoveryEmailEnabled;
    private long mFeatureVnOpusIsCapableTimer;
    private long mFeatureVnOpusNotCapableTimer;

    /**
     * Holds the name of the element whose text is being collected; it is null between elements,
     * and handleText then ignores the text.
     */
    String mCurrentElement;
    /**
     * Reused for every element: startElement and endElement empty it, and characters appends to
     * it, because a SAX parser may deliver one element's text in several chunks.
     */
    private final StringBuilder mText = new StringBuilder();
    String mImageQuality;
    long mMaxFileSize;
    int mMaxFileCount;
    long mPresenceTimeout;
    long mPresenceUpdateTimer;
    boolean mContactDiscoveryAllowDiscoverFromSim;
    boolean mDedicatedPttButton;

    /**
     * Also set to the same constant in the constructor, so the initializer and the constructor
     * agree.
     */
    private int mFeatureOmicronCallFailures = CapabilityManager.DEFAULT_MAX_NUMBER_OMICRON_CALL_FAILURES;
    private int mOmicronBloatSize = 0;

    String mOmegaCdrServerAddress;

    String mProfileServerAddress;
    long mProfileExpiredTime;

    long mPreferenceLiveLocationRequestTimer;
    String mFeaturesServerAddress;
    /**
     * Stays -1 when the reply has no RestartInterval element, which lets a reader tell "not sent"
     * apart from a real value.
     */
    long mPreferenceRestartApplicationInterval = -1;

    String mTradeServerAddress;

    long mBackupMaxSize;

    // build default inCallEw parameters map
    Map<String, InCallEwParamsData> mInCallEwParams = InCallEwParamsData.createDefaultMap();
    /**
     * Replaced by MaxCrowdCallSize text when that text parses as an int; no range check is
     * applied.
     */
    int mMaxCrowdCallSize = CrowdManager.DEFAULT_MAX_CROWD_SIZE;

    /**
     * All defaults are set here before parsing, so any setting the server omits keeps them.
     * CapabilityManager values are divided by 1000 with integer division, for example 90000
     * becomes 90 and 999 becomes 0, whereas server-supplied timers in handleText are stored as
     * parsed, with no scaling.
     */
    public OmicronConfigRegistrationTagHandler(Context ctx) {
        CapabilityManager capabilityManager = CapabilityManager.getInstance(ctx);

        setFeatureCapabilityIsCapableTimer(capabilityManager.getVNCapableTimer() / 1000);
        setFeatureCapabilityNotCapableTimer(capabilityManager.getVNNotCapableTimer() / 1000);
        setFeatureVnOpusIsCapableTimer(capabilityManager.getVnOpusCapableTimer() / 1000);
        setFeatureVnOpusNotCapableTimer(capabilityManager.getVnOpusNotCapableTimer() / 1000);
        setFeatureCapabilityNotOmegaCapableTimer(capabilityManager.getOmegaNotCapableTimer() / 1000);
        setFeatureOmicronCallCapableTimer(capabilityManager.getOmicronCapableTimer() / 1000);
        setFeatureOmicronCallNotCapableTimer(capabilityManager.getOmicronNotCapableTimer() / 1000);
        setFeatureOmicronResourcesBlockedDuration(capabilityManager
                .getOmicronResourcesBlockedDuration() / 1000);
        setFeatureOmicronCallFailures(CapabilityManager.DEFAULT_MAX_NUMBER_OMICRON_CALL_FAILURES);
        setOmicronBloatSize(0);
        setFullDuplexCallCapableCacheTimer(capabilityManager.getFullDuplexCallCapableTimer()
                / 1000);
        setFullDuplexCallNotCapableCacheTimer(capabilityManager.getFullDuplexCallNotCapableTimer()
                / 1000);
        setLocationCallCapableCacheTimer(capabilityManager
                .getLocationCapableTimer() / 1000);
        setLocationCallNotCapableCacheTimer(capabilityManager
                .getLocationNotCapableTimer() / 1000);
        setCrowdCallCapableCacheTimer(capabilityManager
                .getCrowdCallCapableTimer() / 1000);
        setCrowdCallNotCapableCacheTimer(capabilityManager
                .getCrowdCallNotCapableTimer() / 1000);
        setQueryAllCrowdsTimeThreshold(capabilityManager
                .getQueryAllCrowdsTimeThreshold() / 1000);
        setPcAudioQualityCapableCacheTimer(capabilityManager
                .getPcAudioQualityCapableCacheTimer() / 1000);
        setPcAudioQualityNotCapableCacheTimer(capabilityManager
                .getPcAudioQualityNotCapableCacheTimer() / 1000);
        setFdAudioQualityCapableCacheTimer(capabilityManager
                .getFdAudioQualityCapableCacheTimer() / 1000);
        setFdAudioQualityNotCapableCacheTimer(capabilityManager
                .getFdAudioQualityNotCapableCacheTimer() / 1000);
        // TimeUnit gives 7 days as 604800 seconds; a ContactProviderRequestInterval of zero or
        // less is ignored by the setter, so this value then remains.
        setContactDiscoveryInterval(TimeUnit.DAYS.toSeconds(7));
        mUseContactDiscoveryResponseAsyncMode = true; // asynchronous response by default
        setContactDiscoveryBurstLimit(ContactDiscoveryManager.DEFAULT_CONTACT_DISCOVERY_BURST_LIMIT);
        setContactDiscoveryMaxRequestSize(ContactDiscoveryRequestManager.DEFAULT_MAX_PAYLOAD_SIZE);
        // Twelve hours gives 43200 seconds.
        setContactDiscoveryBurstInterval(TimeUnit.HOURS.toSeconds(12));
        setCapableCacheTimer(capabilityManager.getCapableCacheTimer() / 1000);
        setNotCapableCacheTimer(capabilityManager.getNotCapableCacheTimer() / 1000);
        // The same width x height @ rate form that handleText later requires before it accepts a
        // replacement.
        mImageQuality = "1920x1080@60";
        mMaxFileSize = ContentManager.DEFAULT_MAX_FILE_SIZE;
        mMaxFileCount = ContentManager.DEFAULT_MAX_FILE_COUNT;
        // Kept in milliseconds, 30000, matching handleText, which multiplies server seconds by
        // 1000 for this field and the next.
        mPresenceTimeout = 30 * 1000;
        // 5 * 60 * 1000 = 300000 milliseconds.
        mPresenceUpdateTimer = 5 * 60 * 1000;
        mContactDiscoveryAllowDiscoverFromSim = true;
        mDedicatedPttButton = false;
        // 100 * 1024 * 1024 = 104857600 bytes; a BackupMaxSize element replaces it unscaled.
        mBackupMaxSize = 100 * 1024 * 1024;
    }

    public void startDocument() throws SAXException {
    }

    /**
     * True only between an InCallEw start tag and an end tag named exactly InCallEw, so Map
     * elements count only while this flag is set.
     */
    boolean mInsideInCallEwElement = false;
    /**
     * Starts true and can only be cleared, by a failure element; nothing sets it back.
     */
    boolean mSuccess = true;
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {
        // The element name is cleared when the element closes, and its text is collected anew.
        mCurrentElement = localName;
        mText.setLength(0);
        // This name check is case-sensitive, unlike the InCallEw and Map checks that follow.
        if (localName.equals("failure")) {
            mSuccess = false;
        } else if(mCurrentElement.equalsIgnoreCase("InCallEw")) {
            mInsideInCallEwElement = true;
            int paramsSize = 0;
            // Defaults used when an attribute is absent: size 0, freq 2500 milliseconds, allStates
            // false, fdSize 512.
            long paramsFreqMs = 2500;
            boolean paramsAllStates = false;
            int paramsFdSize = 512;
            String size = attributes.getValue("", "size");
            if(size != null) {
                paramsSize = Integer.parseInt(size);
            }
            String freq = attributes.getValue("", "freq");
            if(freq != null) {
                paramsFreqMs = Long.parseLong(freq);
            }
            String allStates = attributes.getValue("", "allStates");
            if (allStates != null) {
                // Boolean.parseBoolean yields true only for "true" in any letter case, so any
                // other text gives false.
                paramsAllStates = Boolean.parseBoolean(allStates);
            }
            String fdSize = attributes.getValue("", "fdSize");
            if (fdSize != null) {
                paramsFdSize = Integer.parseInt(fdSize);
            }
            // Discards the default map from createDefaultMap, so once InCallEw appears only "0"
            // and the per-Map entries remain; a second InCallEw element would discard the first
            // one's entries as well.
            mInCallEwParams = new HashMap<String, InCallEwParamsData>();
            // Key "0" holds the general parameters from the InCallEw element's own attributes; Map
            // children add entries keyed by their mccmnc text.
            mInCallEwParams.put("0",
                    new InCallEwParamsData(paramsFreqMs, paramsSize, paramsAllStates, paramsFdSize));
        } else if(mCurrentElement.equalsIgnoreCase("Map") && mInsideInCallEwElement) {
            int paramsSize = 0;
            long paramsFreqMs = 2500;
            boolean paramsAllStates = false;
            int paramsFdSize = 512;
            String mccmnc = attributes.getValue("", "mccmnc");
            // A Map without an mccmnc attribute adds nothing; a repeated mccmnc replaces the
            // earlier entry for that key.
            if(mccmnc != null) {
                String size = attributes.getValue("", "size");
                if(size != null) {
                    paramsSize = Integer.parseInt(size);
                }
                String freq = attributes.getValue("", "freq");
                if(freq != null) {
                    paramsFreqMs = Long.parseLong(freq);
                }
                String allStates = attributes.getValue("", "allStates");
                if (allStates != null) {
                    paramsAllStates = Boolean.parseBoolean(allStates);
                }
                String fdSize = attributes.getValue("", "fdSize");
                if (fdSize != null) {
                    paramsFdSize = Integer.parseInt(fdSize);
                }
                mInCallEwParams.put(mccmnc,
                        new InCallEwParamsData(paramsFreqMs, paramsSize, paramsAllStates, paramsFdSize));
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String name) {
        // The flag is cleared before the text is handled, and the order does not matter for
        // InCallEw because handleText has no branch for that name.
        if(localName.equals("InCallEw")) {
            mInsideInCallEwElement = false;
        }
        // The text goes through as is, without trimming, so an element whose content is only
        // whitespace still reaches handleText; a numeric branch then fails to parse it.
        if (mText.length() > 0) {
            handleText(mText.toString());
        }
        // Clearing the name here means a parent element's own closing text is never routed. For
        // example, in <A><Id>x</Id></A>, closing Id routes "x", and when A closes the name is
        // already null.
        mCurrentElement = null;
        mText.setLength(0);
    }
    @Override
    public void characters(char[] ch, int start, int length) {
        mText.append(ch, start, length);
    }

    /**
     * Uses the buffered text of the element being closed. Branches that wrap parsing in try keep
     * the earlier value on NumberFormatException, some of them logging a warning and some
     * silently; the setters used by some branches add their own range checks.
     */
    private void handleText(String value) {
        // Text is routed by the name of the element that is closing. Names not listed here
        // are ignored.
        if (!TextUtils.isEmpty(mCurrentElement)) {
            if (mCurrentElement.equalsIgnoreCase("Id")) {
                mMessageId = value;
            } else if (mCurrentElement.equalsIgnoreCase("Action")) {
                mAction = value;
            } else if (mCurrentElement.equalsIgnoreCase("InstructionMsg")) {
                // Android Base64.decode throws IllegalArgumentException on malformed input, and
                // nothing here catches it; the decoded bytes become a String in the platform
                // default charset. The same applies to UpgradeLink and Title.
                mInstructionMsg = new String(Base64.decode(value, Base64.DEFAULT));
            } else if (mCurrentElement.equalsIgnoreCase("RetryInterval")) {
                mRetryInterval = value;
            } else if (mCurrentElement.equalsIgnoreCase("UpgradeLink")) {
                mUpgradeLink = new String(Base64.decode(value, Base64.DEFAULT));
            } else if (mCurrentElement.equalsIgnoreCase("Title")) {
                mTitle = new String(Base64.decode(value, Base64.DEFAULT));
            } else if (mCurrentElement.equalsIgnoreCase("Type")) {
                mType = value;
            } else if (mCurrentElement.equalsIgnoreCase("PrimaryOmicronRelayServerAddress")) {
                mPrimaryOmicronRelayServerAddress = value;
            } else if (mCurrentElement.equalsIgnoreCase("SecondaryOmicronRelayServerAddress")) {
                mSecondaryOmicronRelayServerAddress = value;
            } else if (mCurrentElement.equalsIgnoreCase("StunServerAddress")) {
                mStunServerAddress = value;
            } else if (mCurrentElement.equalsIgnoreCase("EarlyWakeupServerAddress")) {
                mEarlyWakeupServerAddress = value;
            } else if (mCurrentElement.equalsIgnoreCase("NetworkIdleTimer")) {
                mNetworkIdleTimer = value;
            } else if (mCurrentElement.equalsIgnoreCase("MetricsServerAddress")) {
                mMetricsServerAddress = value;
            } else if (mCurrentElement.equalsIgnoreCase("SetMetricsReportLevel")) {
                mSetMetricsReportLevel = value;
            } else if (mCurrentElement.equalsIgnoreCase("LogFileServerAddress")) {
                mLogFileServerAddress = value;
            } else if (mCurrentElement.equalsIgnoreCase("LogFileUploadEnabled")) {
                mLogFileUploadEnabled = value;
            } else if (mCurrentElement.equalsIgnoreCase("OmicronServerAllowed")) {
                mOmicronServerAllowed = value;
            } else if (mCurrentElement.equalsIgnoreCase("Capabilities")) {
                // Taken only while no value is stored yet, so a Capabilities64 value that came
                // first is not replaced, and a later Capabilities64 replaces this one.
                if (mCapabilities == null) {
                    mCapabilities = value;
                }
            } else if (mCurrentElement.equalsIgnoreCase("Capabilities64")) {
                mCapabilities = value;
            } else if (mCurrentElement.equalsIgnoreCase("ContentServer")) {
                mContentServerAddress = value;
            } else if (mCurrentElement.equalsIgnoreCase("HelpAddress")) {
                mHelpAddress = value;
            } else if (mCurrentElement.equalsIgnoreCase("ContactProviderServerAddress")) {
                mContactDiscoveryServerAddress = value;
            } else if (mCurrentElement.equalsIgnoreCase("ContactProviderEmailEnabled")) {
                // Only "true" in any letter case enables the setting; any other text stores false.
                setContactDiscoveryEmailEnabled(value.equalsIgnoreCase("true"));
            } else if (mCurrentElement.equalsIgnoreCase("ContactProviderAllowDiscoverFromSIM")) {
                mContactDiscoveryAllowDiscoverFromSim = value.equalsIgnoreCase("true");
            } else if (mCurrentElement.equalsIgnoreCase("ContactProviderRequestInterval")) {
                try {
                    // The setter ignores zero and negative values, so "0" is parsed but leaves
                    // 604800 in place, and the log message then reports that retained value.
                    setContactDiscoveryInterval(Long.parseLong(value));
                }
                catch (NumberFormatException nfe) {
                    OLog.w("ConfigRegistration", "Invalid value " + value
                            + " for ContactDiscoveryInterval; defaulting to "
                            + mContactDiscoveryInterval);
                }
            } else if (mCurrentElement.equalsIgnoreCase("ContactProviderRequestMinInterval")) {
                try {
                    // Zero is accepted here because this setter rejects only negative values.
                    setContactDiscoveryBurstInterval(Long.parseLong(value));
                }
                catch (NumberFormatException nfe) {
                    OLog.w("ConfigRegistration", "Invalid value " + value
                            + " for Contact Discovery minimun interval");
                }
            } else if (mCurrentElement.equalsIgnoreCase("ContactProviderBurstLimit")) {
                try {
                    setContactDiscoveryBurstLimit(Long.parseLong(value));
                }
                catch (NumberFormatException nfe) {
                    OLog.w("ConfigRegistration", "Invalid value " + value
                            + " for Contact Discovery burst limit");
                }
            } else if (mCurrentElement.equalsIgnoreCase("ContactProviderMaxRequestSize")) {
                try {
                    setContactDiscoveryMaxRequestSize(Long.parseLong(value));
                }
                catch (NumberFormatException nfe) {
                    OLog.w("ConfigRegistration", "Invalid value " + value
                            + " for ContactProviderMaxRequestSize; defaulting to "
                            + mContactDiscoveryMaxRequestSize);
                }
            } else if (mCurrentElement.equalsIgnoreCase("ContactProviderResponseMode")) {
                // Only "sync", in any letter case, switches to synchronous mode; no other value
                // turns asynchronous mode back on.
                if (value.equalsIgnoreCase("sync")) {
                    mUseContactDiscoveryResponseAsyncMode = false;
                }
            } else if (mCurrentElement.equalsIgnoreCase("MaxCrowdCallSize")) {
                try {
                    mMaxCrowdCallSize = Integer.parseInt(value);
                }
                catch (NumberFormatException nfe) {
                    OLog.w("ConfigRegistration", "Invalid value " + value
                            + " for MaxCrowdCallSize; defaulting to "
                            + mMaxCrowdCallSize);
                }
            } else if (mCurrentElement.equalsIgnoreCase("ContentCapableCacheTimer")) {
                try {
                    // Element names map to setters as written here: ContentCapableCacheTimer sets
                    // the feature capable timer, OmegaCapableCacheTimer sets the feature
                    // not-capable timer, and NonOmegaCapableCacheTimer sets the not-Omega timer.
                    setFeatureCapabilityIsCapableTimer(Long.parseLong(value));
                }
                catch (NumberFormatException nfe) {}
            } else if (mCurrentElement.equalsIgnoreCase("OmegaCapableCacheTimer")) {
                try {
                    setFeatureCapabilityNotCapableTimer(Long.parseLong(value));
                }
                catch (NumberFormatException nfe) {}
            } else if (mCurrentElement.equalsIgnoreCase("NonOmegaCapableCacheTimer")) {
                try {
                    setFeatureCapabilityNotOmegaCapableTimer(Long.parseLong(value));
                }
                catch (NumberFormatException nfe) {}
            } else if (mCurrentElement.equalsIgnoreCase("OmicronCallCapableCacheTimer")) {
                try {
                    setFeatureOmicronCallCapableTimer(Long.parseLong(value));
                } catch (NumberFormatException nfe) {
                }
            } else if (mCurrentElement.equalsIgnoreCase("OmicronCallNonCapableCacheTimer")) {
                try {
                    setFeatureOmicronCallNotCapableTimer(Long.parseLong(value));
                } catch (NumberFormatException nfe) {
                }
            } else if (mCurrentElement.equalsIgnoreCase("MaxNumberOmicronCallFailures")) {
                try {
                    // A non-numeric value silently leaves DEFAULT_MAX_NUMBER_OMICRON_CALL_FAILURES
                    // in place.
                    setFeatureOmicronCallFailures(Integer.parseInt(value));
                } catch (NumberFormatException nfe) {
                }
            } else if (mCurrentElement.equalsIgnoreCase("OmicronServerResourcesBlockedDuration")) {
                try {
                    setFeatureOmicronResourcesBlockedDuration(Long.parseLong(value));
                } catch (NumberFormatException nfe) {
                }
            } else if (mCurrentElement.equalsIgnoreCase("OmicronBloatSize")) {
                try {
                    int bloatSize = Integer.parseInt(value);
                    // Accepts 0 through 5000 inclusive; a value outside that range, such as 6000,
                    // is dropped without logging, while non-numeric text is logged.
                    if (bloatSize >= 0 && bloatSize <= 5000) {
                        setOmicronBloatSize(bloatSize);
                    }
                } catch (NumberFormatException nfe) {
                    OLog.w("ConfigRegistration", "Invalid value " + value
                            + " for mOmicronBloatSize; defaulting to " + getOmicronBloatSize());
                }
            } else if (mCurrentElement.equalsIgnoreCase("FullDuplexCallCapableCacheTimer")) {
                try {
                    setFullDuplexCallCapableCacheTimer(Long.parseLong(value));
                } catch (NumberFormatException nfe) {
                }
            } else if (mCurrentElement.equalsIgnoreCase("FullDuplexCallNonCapableCacheTimer")) {
                try {
                    setFullDuplexCallNotCapableCacheTimer(Long.parseLong(value));
                } catch (NumberFormatException nfe) {
                }
            } else if (mCurrentElement.equalsIgnoreCase("LocationCallCapableCacheTimer")) {
                try {
                    setLocationCallCapableCacheTimer(Long.parseLong(value));
                } catch (NumberFormatException nfe) {
                }
            } else if (mCurrentElement.equalsIgnoreCase("LocationCallNonCapableCacheTimer")) {
                try {
                    setLocationCallNotCapableCacheTimer(Long.parseLong(value));
                } catch (NumberFormatException nfe) {
                }
            } else if (mCurrentElement.equalsIgnoreCase("CrowdCallCapableCacheTimer")) {
                try {
                    setCrowdCallCapableCacheTimer(Long.parseLong(value));
                } catch (NumberFormatException nfe) {
                }
            } else if (mCurrentElement.equalsIgnoreCase("CrowdCallNonCapableCacheTimer")) {
                try {
                    setCrowdCallNotCapableCacheTimer(Long.parseLong(value));
                } catch (NumberFormatException nfe) {
                }
            } else if (mCurrentElement.equalsIgnoreCase("OpusVNCapableCacheTimer")) {
                try {
                    setFeatureVnOpusIsCapableTimer(Long.parseLong(value));
                } catch (NumberFormatException nfe) {
                }
            } else if (mCurrentElement.equalsIgnoreCase("OpusVNNonCapableCacheTimer")) {
                try {
                    setFeatureVnOpusNotCapableTimer(Long.parseLong(value));
                } catch (NumberFormatException nfe) {
                }
            } else if (mCurrentElement.equalsIgnoreCase("PcAudioQualityCapableCacheTimer")) {
                try {
                    // Assigns the field directly instead of calling its setter; the effect is the
                    // same, since the setter only assigns.
                    mPcAudioQualityCapableCacheTimer = Long.parseLong(value);
                } catch (NumberFormatException nfe) {
                }
            } else if (mCurrentElement.equalsIgnoreCase("PcAudioQualityNonCapableCacheTimer")) {
                try {
                    mPcAudioQualityNotCapableCacheTimer = Long.parseLong(value);
                } catch (NumberFormatException nfe) {
                }
            } else if (mCurrentElement.equalsIgnoreCase("FdAudioQualityCapableCacheTimer")) {
                try {
                    mFdAudioQualityCapableCacheTimer = Long.parseLong(value);
                } catch (NumberFormatException nfe) {
                }
            } else if (mCurrentElement.equalsIgnoreCase("FdAudioQualityNonCapableCacheTimer")) {
                try {
                    mFdAudioQualityNotCapableCacheTimer = Long.parseLong(value);
                } catch (NumberFormatException nfe) {
                }
            } else if (mCurrentElement.equalsIgnoreCase("QueryAllCrowdsTimeThreshold")) {
                try {
                    setQueryAllCrowdsTimeThreshold(Long.parseLong(value));
                } catch (NumberFormatException nfe) {
                }
            } else if (mCurrentElement.equalsIgnoreCase("CrowdManagementServer")) {
                mCrowdManagementServer = value;
            } else if (mCurrentElement.equalsIgnoreCase("CapableCacheTimer")) {
                try {
                    setCapableCacheTimer(Long.parseLong(value));
                }
                catch (NumberFormatException nfe) {}
            } else if (mCurrentElement.equalsIgnoreCase("NonCapableCacheTimer")) {
                try {
                    setNotCapableCacheTimer(Long.parseLong(value));
                }
                catch (NumberFormatException nfe) {}
            } else if (mCurrentElement.equalsIgnoreCase("ImageQualityDefinition")) {
                // String.matches needs the whole text to match. "1280x720@30" is accepted, while
                // "1280x720" or "1280x720@30fps" keeps the previous value.
                if (value.matches("(\\d+)x(\\d+)@(\\d+)")) {
                    mImageQuality = value;
                }
            } else if (mCurrentElement.equalsIgnoreCase("DocumentMaxSizeMb")) {
                // The value is in megabytes and is stored in bytes, so 5 becomes 5 * 1024 * 1024 =
                // 5242880. This branch has no catch, so a non-numeric value throws out of
                // endElement(). The same holds for the other plain parseLong/parseInt branches
                // below.
                mMaxFileSize = Long.parseLong(value)*1024*1024;
            } else if (mCurrentElement.equalsIgnoreCase("ShareFileLimit")) {
                // Stored as a count with no scaling, unlike DocumentMaxSizeMb above.
                mMaxFileCount = Integer.parseInt(value);
            } else if (mCurrentElement.equalsIgnoreCase("PresenceStatusTimeout")) {
                // The server sends seconds and the field keeps milliseconds, so 45 becomes 45000;
                // PresenceStatusUpdateTimer is converted the same way.
                mPresenceTimeout = Long.parseLong(value)*1000;
            } else if (mCurrentElement.equalsIgnoreCase("PresenceStatusUpdateTimer")) {
                mPresenceUpdateTimer = Long.parseLong(value)*1000;
            } else if (mCurrentElement.equalsIgnoreCase("DedicatedPTTBtn")) {
                mDedicatedPttButton = value.equalsIgnoreCase("true");
            } else if (mCurrentElement.equalsIgnoreCase("OmegaCdrServerAddress")) {
                mOmegaCdrServerAddress = value;
            } else if (mCurrentElement.equalsIgnoreCase("UserProfileServerAddress")) {
                mProfileServerAddress = value;
            } else if (mCurrentElement.equalsIgnoreCase("UserProfileExpiredTime")) {
                // Stored exactly as sent, with no unit conversion; the field stays 0 when the
                // element is absent.
                mProfileExpiredTime = Long.parseLong(value);
            } else if (mCurrentElement.equalsIgnoreCase("LocationRequestInterval")) {
                mPreferenceLiveLocationRequestTimer = Long.parseLong(value);
            } else if (mCurrentElement.equalsIgnoreCase("PortalInfoServerAddress")) {
                mFeaturesServerAddress = value;
            } else if (mCurrentElement.equalsIgnoreCase("RestartInterval")) {
                mPreferenceRestartApplicationInterval = Long.parseLong(value);
            } else if (mCurrentElement.equalsIgnoreCase("TradeServerAddress")) {
                mTradeServerAddress = value;
            } else if (mCurrentElement.equalsIgnoreCase("BackupMaxSize")) {
                // Stored as sent, unlike DocumentMaxSizeMb, which is multiplied from megabytes
                // into bytes.
                mBackupMaxSize = Long.parseLong(value);
            }
        }
    }

    /**
     * The getter and setter pairs below read and write their fields without checks, up to the
     * contact discovery setters, which reject out-of-range values.
     */
    public long getFeatureCapabilityIsCapableTimer() {
        return mFeatureCapabilityIsCapableTimer;
    }
    public void setFeatureCapabilityIsCapableTimer(long featureCapabilityIsCapableTimer) {
        mFeatureCapabilityIsCapableTimer = featureCapabilityIsCapableTimer;
    }
    public long getFeatureCapabilityNotCapableTimer() {
        return mFeatureCapabilityNotCapableTimer;
    }
    public void setFeatureCapabilityNotCapableTimer(long featureCapabilityNotCapableTimer) {
        mFeatureCapabilityNotCapableTimer = featureCapabilityNotCapableTimer;
    }

    public long getFeatureVnOpusIsCapableTimer() {
        return mFeatureVnOpusIsCapableTimer;
    }
    public void setFeatureVnOpusIsCapableTimer(long featureVnOpusIsCapableTimer) {
        mFeatureVnOpusIsCapableTimer = featureVnOpusIsCapableTimer;
    }
    public long getFeatureVnOpusNotCapableTimer() {
        return mFeatureVnOpusNotCapableTimer;
    }
    public void setFeatureVnOpusNotCapableTimer(long featureVnOpusNotCapableTimer) {
        mFeatureVnOpusNotCapableTimer = featureVnOpusNotCapableTimer;
    }

    public long getFeatureCapabilityNotOmegaCapableTimer() {
        return mFeatureCapabilityNotOmegaCapableTimer;
    }
    public void setFeatureCapabilityNotOmegaCapableTimer(long featureCapabilityNotOmegaCapableTimer) {
        mFeatureCapabilityNotOmegaCapableTimer = featureCapabilityNotOmegaCapableTimer;
    }

    public long getFeatureOmicronCallCapableTimer() {
        return mFeatureOmicronCallCapableTimer;
    }
    public void setFeatureOmicronCallCapableTimer(long featureOmicronCallCapableTimer) {
        mFeatureOmicronCallCapableTimer = featureOmicronCallCapableTimer;
    }
    public long getFeatureOmicronCallNotCapableTimer() {
        return mFeatureOmicronCallNotCapableTimer;
    }
    public void setFeatureOmicronCallNotCapableTimer(long featureOmicronCallNotCapableTimer) {
        mFeatureOmicronCallNotCapableTimer = featureOmicronCallNotCapableTimer;
    }
    public long getFeatureOmicronResourcesBlockedDuration() {
        return mFeatureOmicronResourcesBlockedDuration;
    }
    public void setFeatureOmicronResourcesBlockedDuration(
            long featureOmicronResourcesBlockedDuration) {
        mFeatureOmicronResourcesBlockedDuration = featureOmicronResourcesBlockedDuration;
    }
    /**
     * Read after parsing; holds the constant default unless MaxNumberOmicronCallFailures parsed as
     * an int.
     */
    public int getFeatureOmicronCallFailures() {
        return mFeatureOmicronCallFailures;
    }
    public void setFeatureOmicronCallFailures(int featureOmicronCallFailures) {
        this.mFeatureOmicronCallFailures = featureOmicronCallFailures;
    }
    /**
     * Always between 0 and 5000 when set by handleText, though the setter itself accepts any int.
     */
    public int getOmicronBloatSize() {
        return mOmicronBloatSize;
    }
    public void setOmicronBloatSize(int bloatSize) {
        this.mOmicronBloatSize = bloatSize;
    }
    public long getFullDuplexCallCapableCacheTimer() {
        return mFullDuplexCallCapableCacheTimer;
    }
    public void setFullDuplexCallCapableCacheTimer(long cacheTimer) {
        mFullDuplexCallCapableCacheTimer = cacheTimer;
    }
    public long getFullDuplexCallNotCapableCacheTimer() {
        return mFullDuplexCallNotCapableCacheTimer;
    }
    public void setFullDuplexCallNotCapableCacheTimer(long cacheTimer) {
        mFullDuplexCallNotCapableCacheTimer = cacheTimer;
    }
    public long getLocationCallCapableCacheTimer() {
        return mLocationCallCapableCacheTimer;
    }
    public void setLocationCallCapableCacheTimer(long cacheTimer) {
        mLocationCallCapableCacheTimer = cacheTimer;
    }
    public long getLocationCallNotCapableCacheTimer() {
        return mLocationCallNotCapableCacheTimer;
    }
    public void setLocationCallNotCapableCacheTimer(long cacheTimer) {
        mLocationCallNotCapableCacheTimer = cacheTimer;
    }
    public long getPcAudioQualityCapableCacheTimer() {
        return mPcAudioQualityCapableCacheTimer;
    }
    public void setPcAudioQualityCapableCacheTimer(long cacheTimer) {
        mPcAudioQualityCapableCacheTimer = cacheTimer;
    }
    public long getPcAudioQualityNotCapableCacheTimer() {
        return mPcAudioQualityNotCapableCacheTimer;
    }
    public void setPcAudioQualityNotCapableCacheTimer(long cacheTimer) {
        mPcAudioQualityNotCapableCacheTimer = cacheTimer;
    }
    public long getFdAudioQualityCapableCacheTimer() {
        return mFdAudioQualityCapableCacheTimer;
    }
    public void setFdAudioQualityCapableCacheTimer(long cacheTimer) {
        mFdAudioQualityCapableCacheTimer = cacheTimer;
    }
    public long getFdAudioQualityNotCapableCacheTimer() {
        return mFdAudioQualityNotCapableCacheTimer;
    }
    public void setFdAudioQualityNotCapableCacheTimer(long cacheTimer) {
        mFdAudioQualityNotCapableCacheTimer = cacheTimer;
    }

    public long getCrowdCallCapableCacheTimer() {
        return mCrowdCallCapableCacheTimer;
    }
    public void setCrowdCallCapableCacheTimer(long cacheTimer) {
        mCrowdCallCapableCacheTimer = cacheTimer;
    }
    public long getCrowdCallNotCapableCacheTimer() {
        return mCrowdCallNotCapableCacheTimer;
    }
    public void setCrowdCallNotCapableCacheTimer(long cacheTimer) {
        mCrowdCallNotCapableCacheTimer = cacheTimer;
    }
    /**
     * Written by the constructor from CapabilityManager divided by 1000, or by the
     * CapableCacheTimer element as parsed.
     */
    public long getCapableCacheTimer() {
        return mCapableCacheTimer;
    }
    public void setCapableCacheTimer(long contentCapableCacheTimer) {
        mCapableCacheTimer = contentCapableCacheTimer;
    }
    public long getNotCapableCacheTimer() {
        return mNotCapableCacheTimer;
    }
    public void setNotCapableCacheTimer(long contentCapableCacheTimer) {
        mNotCapableCacheTimer = contentCapableCacheTimer;
    }
    public long getQueryAllCrowdsTimeThreshold() {
        return mQueryAllCrowdsTimeThreshold;
    }
    public void setQueryAllCrowdsTimeThreshold(long queryAllCrowdsTimeThreshold) {
        mQueryAllCrowdsTimeThreshold = queryAllCrowdsTimeThreshold;
    }
    public boolean isContactDiscoveryEmailEnabled() {
        return mContactDiscoveryEmailEnabled;
    }
    public void setContactDiscoveryEmailEnabled(boolean contactDiscoveryEmailEnabled) {
        mContactDiscoveryEmailEnabled = contactDiscoveryEmailEnabled;
    }
    /**
     * Negative values are ignored and zero is accepted, so -5 keeps the previous value and 0
     * replaces it; handleText relies on this check instead of validating the value itself.
     */
    public void setContactDiscoveryBurstInterval(long minContactDiscoveryInterval) {
        if (minContactDiscoveryInterval >= 0) {
            mContactDiscoveryBurstInterval = minContactDiscoveryInterval;
        }
    }
    public long getContactDiscoveryBurstInterval() {
        return mContactDiscoveryBurstInterval;
    }
    /**
     * Uses the same rule as the burst interval: negative values are dropped and zero is stored.
     */
    public void setContactDiscoveryBurstLimit(long contactDiscoveryBurstLimit) {
        if (contactDiscoveryBurstLimit >= 0) {
            mContactDiscoveryBurstLimit =  contactDiscoveryBurstLimit;
        }
    }
    public long getContactDiscoveryBurstLimit() {
        return mContactDiscoveryBurstLimit;
    }
    /**
     * Only positive values are stored, so 0 and -1 both keep the current value, which after the
     * constructor is 604800.
     */
    public void setContactDiscoveryInterval(long contactDiscoveryInterval) {
        if (contactDiscoveryInterval > 0) {
            mContactDiscoveryInterval = contactDiscoveryInterval;
        }
    }
    public long getContactDiscoveryInterval() {
        return mContactDiscoveryInterval;
    }
    /**
     * Only positive values are stored; zero and negative values keep the DEFAULT_MAX_PAYLOAD_SIZE
     * set by the constructor.
     */
    public void setContactDiscoveryMaxRequestSize(long contactDiscoveryMaxRequestSize) {
        if (contactDiscoveryMaxRequestSize > 0) {
            mContactDiscoveryMaxRequestSize = contactDiscoveryMaxRequestSize;
        }
    }
    public long getContactDiscoveryMaxRequestSize() {
        return mContactDiscoveryMaxRequestSize;
    }

    /**
     * True unless a ContactProviderResponseMode element with the text "sync" was parsed.
     */
    public boolean useContactDiscoveryAsyncMode() {
        return mUseContactDiscoveryResponseAsyncMode;
  }
}
