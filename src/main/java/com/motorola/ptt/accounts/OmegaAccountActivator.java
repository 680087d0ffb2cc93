/*
 * Activates an account for the Omega dispatch service by sending an XML registration request over
 * HTTPS and storing the XMPP credentials that come back. Public calls only post messages to a
 * private HandlerThread, so activation and cleanup run one at a time, off the caller's thread, in
 * the order they were posted. doActivate builds the request from the current NdmAccount and device
 * data, retries I/O errors with a doubling delay, and hands any response to parseResult.
 * parseResult runs TagHandler over the response and then either saves the account and starts XMPP
 * setup or acts on the server's error code. A weakly held listener hears only about failures.
 */
package com.motorola.ptt.accounts;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.NotificationBoss;
import com.motorola.ptt.R;
import com.motorola.ptt.frameworks.dispatch.iden.DispatchNumberUtils;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.OmicronConfigRegistration;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppAccount;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.util.HttpsUtils;
import com.motorola.ptt.util.TelephonyUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class OmegaAccountActivator {

    private static final String TAG = "OmegaAccountActivator";
    /**
     * Message codes handled by mHandler; MSG_ACTIVATE is also reposted with a delay for retries
     * and removed after a parsed response.
     */
    private static final int MSG_ACTIVATE = 100;
    private static final int MSG_CLEANUP = 101;

    private final Context mContext;
    private final Handler mHandler;
    /**
     * Retries still allowed after an I/O error; activate() resets it to 3.
     */
    private int mRetry = 0;
    /**
     * Delay in milliseconds before the next retry, doubled after each scheduled retry.
     */
    private int mBackoff = 0;
    /**
     * Held weakly so the activator does not keep the listener alive; cleared once an attempt gets
     * past the network call.
     */
    private WeakReference<OmegaAccountActivatorListener> mListener = null;

    public interface OmegaAccountActivatorListener {
        void onActivationFailure(String errorCode);
    }

    public OmegaAccountActivator(Context ctx) {
        mContext = ctx;

        // Every handled message runs on this one looper thread, so doActivate and doCleanup never
        // overlap each other.
        HandlerThread handlerThread = new HandlerThread("Omega Account Manager");
        handlerThread.start();
        Looper looper = handlerThread.getLooper();
        mHandler = new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_CLEANUP:
                        doCleanup();
                        break;
                    case MSG_ACTIVATE:
                        doActivate();
                        break;
                }
            }
        };
    }

    /**
     * Queued behind any activation already posted, so it runs after that attempt finishes.
     */
    public void cleanup() {
        mHandler.sendEmptyMessage(MSG_CLEANUP);
    }

    public void activate() {
        // Calling again while a delayed retry is pending resets the budget, but the retry already
        // queued still runs.
        mRetry = 3;
        mBackoff = 10000; //10sec
        mHandler.sendEmptyMessage(MSG_ACTIVATE);
    }

    public void activate(OmegaAccountActivatorListener listener) {
        // Replaces any earlier listener for this and later failure reports.
        mListener = new WeakReference<>(listener);
        activate();
    }

    private void doCleanup() {
        clearOmega();
        DispatchNumberUtils.resetParserPrivateIdFlag();
        OmicronConfigRegistration.clearConfigRegistration();
    }

    private void clearOmega() {
        // An empty value is what isAccountAvailable reads as no account, so the next activation
        // contacts the server again.
        AccountHelper.setXmppAccount(mContext, "");
        XmppAccount.initialize(mContext);
    }

    private void doActivate() {
        NdmAccount account = NdmAccount.getCurrentNdmAccount();
        OLog.v(TAG, "doActivate, trying activation on the account manager");
        // These early returns schedule no retry; activation waits for the next activate() call.
        if (account == null) {
            OLog.e(TAG, "doActivate, no NDM account to activate");
            return;
        }
        String dispatchid = MainApp.getInstance().ipDispatch.getDispatchId();
        if ((dispatchid == null) || dispatchid.equals("")) {
            OLog.e(TAG, "doActivate, no UFMI available to activate");
            return;
        }
        // With a stored account no request is sent; only the config registration status is
        // rechecked.
        if (isAccountAvailable()) {
            OLog.v(TAG, "doActivate, account is already available");

            if (NotificationBoss.getInstance() != null) {
                NotificationBoss.getInstance().checkConfigRegistrationStatus();
            }

            return;
        }

        byte[] dataSend = getRequestDataByNdmAccount(account);
        String activationUrl;
        // The DEFAULT environment takes the URL from resources; any other environment supplies its
        // own activation server.
        if (AccountOverrides.environment == AccountOverrides.Env.DEFAULT) {
            activationUrl = mContext.getResources().getString(R.string.activation_path);
        } else {
            activationUrl = AccountOverrides.environment.activationServer;
        }
        byte[] resp;
        try {
            resp = HttpsUtils.httpConnection(mContext, activationUrl, dataSend,
                    1, false, null, 0, false);
        } catch (IOException e) {
            // Starting from activate(), failures 1 to 3 reschedule after 10000, 20000 and 40000
            // ms, leaving mBackoff at 80000 and mRetry at 0; a fourth failure gives up. That makes
            // at most four attempts.
            if (mRetry > 0) {
                // Restores the 10-second starting delay if the backoff is still zero.
                if (mBackoff == 0) {
                    mBackoff = 10000; // 10 sec backoff
                }
                mHandler.sendEmptyMessageDelayed(MSG_ACTIVATE, mBackoff);
                mBackoff *= 2;
                mRetry--;
                OLog.w(TAG, "doActivate, Error during Activation, retrying in " + mBackoff + " ms",
                        e);
            } else {
                OLog.e(TAG, "doActivate, Error during Activation, aborting until next "
                        + "data connection");
            }
            // mListener is kept on this path so a later retry can still report failure.
            return;
        }

        // A null response is neither parsed nor retried.
        if (resp != null) {
            parseResult(resp);
            // Drops retries still queued from earlier failures, since the server has answered.
            mHandler.removeMessages(MSG_ACTIVATE);
        }
        mListener = null;
    }

    private boolean isAccountAvailable() {
        return !TextUtils.isEmpty(AccountHelper.getXmppAccount(mContext));
    }

    /**
     * Builds the registration XML from the NDM account, the dispatch id, the stored config version
     * and device and network details, with a SHA-1 digest over the key fields in the header.
     */
    private byte[] getRequestDataByNdmAccount(NdmAccount account) {
        if (account == null) {
            // doActivate has already rejected a null account, so it never reaches this branch.
            return "".getBytes();
        }

        String userName = account.getUser();
        String ufmid = MainApp.getInstance().ipDispatch.getDispatchId();
        String serveraddress = account.getServer();
        String buid = account.getBuid();
        String NDMpassword = account.getPassword();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Uses "1" when no config version has been stored yet.
        String cfgversion = prefs.getString("CfgVersion", "1"); 

        // Order matters: the digest covers these seven values joined in this order, and a null
        // field joins as the text "null".
        String headers = userName + ufmid + serveraddress + buid + NDMpassword + cfgversion
                + "omega";

        String sha1Auth = "";
        try {
            MessageDigest digest1 = MessageDigest.getInstance("SHA-1");
            digest1.update(headers.getBytes());
            // If SHA-1 is unavailable, the exception is logged and the header is sent with an
            // empty digest.
            sha1Auth = Base64.encodeToString(digest1.digest(), 0);
        } catch (Exception e) {
            OLog.e(TAG, e.getMessage());
        }

        String simmccmnc = "";
        String networkmccmnc = "";
        String simmccmnclist = "";
        String ActiveNetworkType = "";
        String OmegaAppVersion = "";
        final String OmegaAppPackage = mContext.getPackageName();

        // Operator codes are read only when the SIM is ready; otherwise their elements go out
        // empty.
        if (TelephonyUtils.getSimState(mContext) == TelephonyManager.SIM_STATE_READY) {
            simmccmnc = TelephonyUtils.getSimOperator(mContext);
            networkmccmnc = TelephonyUtils.getNetworkOperator(mContext);
        }

        // The same API 22 check decides whether the SIMMccMncList element is appended later, so on
        // older devices that element is left out.
        if (Build.VERSION.SDK_INT >= 22) {
            simmccmnclist = MainApp.getInstance().ipDispatch.getSIMSubscriptionInfo();
        }

        ActiveNetworkType = MainApp.getInstance().ipDispatch.getIpDispatchNetworkDescription();

        try {
            OmegaAppVersion = mContext.getPackageManager().getPackageInfo(OmegaAppPackage, 0).
                    versionName;
        } catch (PackageManager.NameNotFoundException e) {
            OLog.e(TAG, e.getMessage());
        }

        StringBuilder builder = new StringBuilder();
        // The user name and password are XML-escaped; the other field values are appended raw.
        builder.append("<?xml version=\"1.0\"?>")
                .append("<omega xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
                        "xsi:noNamespaceSchemaLocation=\"omega_api.xsd\">")
                .append("<registration-msg>")
                .append("<request>")
                .append("<message-header>")
                .append("<version>")
                .append("1.0")
                .append("</version>")
                .append("<sha-1>")
                .append(sha1Auth)
                .append("</sha-1>")
                .append("</message-header>")
                .append("<message-body>")
                .append("<username>")
                .append(TextUtils.htmlEncode(String.valueOf(userName)))
                .append("</username>")
                .append("<ufmid>")
                .append(ufmid)
                .append("</ufmid>")
                .append("<serveraddress>")
                .append(serveraddress)
                .append("</serveraddress>")
                .append("<buid>")
                .append(buid)
                .append("</buid>")
                .append("<ndmpassword>")
                .append(TextUtils.htmlEncode(String.valueOf(NDMpassword)))
                .append("</ndmpassword>")
                .append("<cfgversion>")
                .append(cfgversion)
                .append("</cfgversion>")
                .append("<SimMccMnc>")
                .append(simmccmnc)
                .append("</SimMccMnc>")
                .append("<NetworkMccMnc>")
                .append(networkmccmnc)
                .append("</NetworkMccMnc>")
                .append("<ActiveNetworkType>")
                .append(ActiveNetworkType)
                .append("</ActiveNetworkType>")
                .append("<OmegaAppVersion>")
                .append(OmegaAppVersion)
                .append("</OmegaAppVersion>")
                .append("<OmegaAppPackage>")
                .append(OmegaAppPackage)
                .append("</OmegaAppPackage>");

        if (Build.VERSION.SDK_INT >= 22) {
            builder.append("<SIMMccMncList>")
                    .append(simmccmnclist)
                    .append("</SIMMccMncList>");
        }

        builder.append("</message-body>")
                .append("</request>")
                .append("</registration-msg>")
                .append("</omega>");
        // Encodes with the platform default charset, which is UTF-8 on Android.
        return builder.toString().getBytes();
    }

    /**
     * Parses the server reply and applies it: credentials are stored on success, while on failure
     * the error code drives state changes and the listener is told.
     */
    private void parseResult(byte[] resp) {
        TagHandler result = new TagHandler();
        
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // the handler reads local names, which a parser fills only with namespaces on
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            xr.setContentHandler(result);
            ByteArrayInputStream in1 = new ByteArrayInputStream(resp);
            xr.parse(new InputSource(in1));
            in1.close();
        } catch (Throwable e) {
            OLog.e(TAG, "parseResult, unable to parse", e);
            return;
        }

        if (result.success) {
            // Save the Account in Preferences
            String account = result.jid + ";" + result.xmpppassword + ";"
                    + result.XMPPserveraddress + ";" + result.XMPPserverport;

            // Stored before XmppAccount.initialize, the same order clearOmega uses.
            AccountHelper.setXmppAccount(mContext, account);
            // A response with no NewAccount element is treated as an existing account.
            MainApp.getInstance().onXmppConnect("true".equals(result.newAccount));
            XmppAccount.initialize(mContext);

            // Clears any error recorded by an earlier failed activation.
            MainApp.setOmegaActivationError("");
            if (NotificationBoss.getInstance() != null) {
                NotificationBoss.getInstance().initConfigRegistration(false);
            }

        } else {
            OLog.d(TAG, "registration fail");
            OLog.e(TAG, "errorcode= " + result.errorcode);
            OLog.e(TAG, "errordetail= " + result.errordetail);

            // A failure response with no errorcode element takes the default branch.
            switch (result.errorcode == null ? "" : result.errorcode) {
                // Records the code and cancels config registration. It then disables NDM if the
                // client is not Omicron provisioned, or shows the DIG blocked dialog if it is, and
                // finally removes the account.
                case "OMEGA_DIG_NOT_SUPPORTED":
                    MainApp.setOmegaActivationError(result.errorcode);
                    NotificationBoss.getInstance().cancelConfigRegistration();

                    if (!MainApp.getInstance().isClientOmicronProvisioned()) {
                        NdmAccount.setNdmEnabled(false);
                    } else {
                        MainApp.showDigBlockedDialog();
                    }

                    AccountHelper.removeAccount(mContext);
                    if (MainApp.isMigrationConsidered()) {
                        MainApp.setMigrationStatus(MainApp.SIMP_LOGIN_NEW_APP);
                    }
                    break;

                // Always disables NDM here; the SIM blocked dialog appears only for a provisioned
                // client.
                case "OMEGA_SIM_BLOCKED":
                    MainApp.setOmegaActivationError(result.errorcode);
                    NotificationBoss.getInstance().cancelConfigRegistration();
                    NdmAccount.setNdmEnabled(false);

                    if (MainApp.getInstance().isClientOmicronProvisioned()) {
                        MainApp.showSimBlockedDialog();
                    }
                    break;

                default:
                    // Any other code shows the server's error detail as a long toast.
                    Toast.makeText(mContext, result.errordetail, Toast.LENGTH_LONG).show();
            }

            // Reached for every failure response, so the listener may receive a null error code.
            OmegaAccountActivatorListener listener = mListener !=null ? mListener.get() : null;
            if (listener != null) {
                listener.onActivationFailure(result.errorcode);
            }
        }

    }

    /**
     * SAX content handler that gathers the text of the known response elements by local name;
     * parseResult reads its package-private fields directly once parsing ends.
     */
    public static class TagHandler extends DefaultHandler { 

        /**
         * Starts false, so a response with neither marker element counts as a failure.
         */
        boolean success = false;
        String currentElement;
        String jid;
        String xmpppassword;
        String XMPPserveraddress;
        String XMPPserverport;
        String newAccount;
        String errorcode;
        String errordetail;

        @Override
        public void startDocument() throws SAXException {
        }

        @Override
        public void startElement( String namespaceURI, String localName,
            String qName, Attributes atts) throws SAXException {
            // Only the most recent start tag is kept, and endElement clears it. Text after a
            // closing tag, such as whitespace between elements, is therefore ignored.
            currentElement = localName;

            // An element named "sucess" sets the flag and a "failure" element clears it; if both
            // appear, the later one wins.
            if (localName.equals("sucess")) {
                success = true;
            } else if (currentElement.equals("failure")) {
                success = false;
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            // Skips text that falls outside the element whose start tag came last.
            if (TextUtils.isEmpty(currentElement)) {
                return;
            }

            String str = new String(ch, start, length);

            // A parser may split one element's text across several calls, so each chunk is
            // appended; a repeated element also appends to the earlier text.
            switch (currentElement) {
                case "jid":
                    jid = concat(jid, str);
                    break;
                case "xmpppassword":
                    xmpppassword = concat(xmpppassword, str);
                    break;
                case "XMPPserveraddress":
                    XMPPserveraddress = concat(XMPPserveraddress, str);
                    break;
                case "XMPPserverport":
                    XMPPserverport = concat(XMPPserverport, str);
                    break;
                case "NewAccount":
                    newAccount = concat(newAccount, str);
                    break;
                case "errorcode":
                    errorcode = concat(errorcode, str);
                    break;
                case "errordetail":
                    errordetail = concat(errordetail, str);
                    break;
            }
        }

        @Override
        public void endElement(String namespaceURI, String localName, String qName)
                throws SAXException {
            currentElement = null;
        }

        /**
         * The first chunk replaces null instead of becoming "null" plus the text.
         */
        private static String concat(String prev, String str) {
            return prev == null ? str : prev + str;
        }
    }
}
