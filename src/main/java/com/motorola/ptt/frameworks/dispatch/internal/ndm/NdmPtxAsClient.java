/*
 * Downloads the PTT service configuration over HTTPS on a worker thread and reports the outcome to
 * NdmRil by posting one event to its handler. run() reads the account settings and the stored
 * config version, builds a form body, and hands it to NdmClientGetSvcCfg to fetch, parse and
 * store. Transient failures are retried a bounded number of times. Another thread may call
 * ptxCloseConnection() to stop retrying, abort the current request, and choose whether any event
 * is posted.
 */
package com.motorola.ptt.frameworks.dispatch.internal.ndm;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.motorola.ptt.frameworks.logger.OLog;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.Random;

import org.xml.sax.SAXException;

/*package*/ class NdmPtxAsClient implements Runnable {
    private final Context m_Context;
    private final NdmRil m_NdmRil;
    /**
     * Set by each attempt's outcome; only IO and parse failures ask for another attempt.
     */
    private boolean m_ptxRetry;
    /**
     * Status reported by the last attempt that completed; it stays "SRVC_CFG_NONE" if every
     * attempt threw, and that case falls through to the network-error event.
     */
    private String mCfgStatus;
    /**
     * Set from another thread by ptxCloseConnection(); the loop checks it only between attempts.
     */
    private boolean mPtxCancelRetry;
    /**
     * When false, run() finishes without posting any event, on every path.
     */
    private boolean mNotifyRil;
    // Max number of retries
    private static final int MAX_RETRIES = 2;
    /**
     * Client for the attempt in progress, kept so ptxCloseConnection() can abort it.
     */
    private NdmClientGetSvcCfg mNdmCfg;

    private final static String LOG_TAG = "NdmRil-Omega";
    private static final String PROTOCOL_HTTPS = "https://";
    private final boolean mCfgClear;

    private static final Random m_Random = new Random();

    public NdmPtxAsClient(Context context, NdmRil ndmRil, boolean cfgClear) {
        m_Context = context;
        m_NdmRil = ndmRil;
        m_ptxRetry = false;
        mCfgStatus = "SRVC_CFG_NONE";
        mPtxCancelRetry = false;
        mNotifyRil = true;
        mCfgClear = cfgClear;
    }

    public void ptxCloseConnection(boolean notify) {
        OLog.v(LOG_TAG, "ptxCloseConnection, notify=" + notify);
        mPtxCancelRetry = true;
        mNotifyRil = notify;
        // Copied to a local so the null check and the close act on the same client even if run()
        // replaces the field meanwhile.
        NdmClientGetSvcCfg ndmCfg = mNdmCfg;
        if (ndmCfg != null) {
            ndmCfg.closeConnection();
        }
    }

    @Override
    public void run() {
        // Counts attempts made, not retries after the first.
        int numOfRetry = 0;

        NdmSettings settings = NdmSettings.getInstance(m_Context);
        // An account that is not configured skips the download and reports an authentication
        // failure, as the final else shows.
        if (settings.getBoolean(NdmSettings.WIFI_PTT_ACCOUNT_CONFIGURED)) {
            String domain = settings.getString(NdmSettings.WIFI_PTT_SERVER_ADDRESS);

            if (!TextUtils.isEmpty(domain)) {
                SharedPreferences prefs = m_Context.getSharedPreferences(
                        "NDM_CONFIG", Context.MODE_PRIVATE);
                String usrname = settings.getString(NdmSettings.WIFI_PTT_USERID);
                String pwd = settings.getString(NdmSettings.WIFI_PTT_PASSWORD);
                String buid = settings.getString(NdmSettings.WIFI_PTT_BUID);
                // Defaults to "0" when no version has been stored yet.
                String cfgVersion = prefs.getString("CfgVersion", "0");
                // A server address stored without a scheme gets the HTTPS prefix; one that already
                // has it is left as it is.
                if (!domain.startsWith(PROTOCOL_HTTPS)) {
                    StringBuilder sb = new StringBuilder(domain.length() + PROTOCOL_HTTPS.length());
                    sb.append(PROTOCOL_HTTPS).append(domain);
                    domain = sb.toString();
                }

                // With MAX_RETRIES at 2 there are at most two attempts: after the first the count
                // is 1, which is below 2, so a retry runs; after the second it is 2 and the loop
                // stops.
                do {
                    m_ptxRetry = false;
                    try {
                        // The credentials go in the request body, never in the URL.
                        String url = domain + "/cfgsrvc/CfgSrvc";
                        // Each value is URL-encoded so characters such as "&" or "=" in the
                        // password cannot break the form fields.
                        String form = "usrname=" + URLEncoder.encode(usrname, "UTF-8")
                                + "&pwd=" + URLEncoder.encode(pwd, "UTF-8")
                                + "&buid=" + URLEncoder.encode(buid, "UTF-8")
                                + "&cfgver=" + URLEncoder.encode(cfgVersion, "UTF-8");
                        mNdmCfg = new NdmClientGetSvcCfg(url, form, m_Context);
                        mNdmCfg.parse();
                        mNdmCfg.store();
                        mCfgStatus = mNdmCfg.getCfgDwldStatus();
                    } catch (MalformedURLException e) {
                        m_ptxRetry = false;
                        OLog.e(LOG_TAG, "MalformedURLException", e);
                    } catch (IOException e) {
                        m_ptxRetry = true;
                        OLog.e(LOG_TAG, "IOException", e);
                    } catch (SAXException e) {
                        m_ptxRetry = true;
                        OLog.e(LOG_TAG, "SAXException", e);
                    }
                    // Counted whether the attempt succeeded or threw.
                    numOfRetry++;
                } while (m_ptxRetry && !mPtxCancelRetry && numOfRetry < MAX_RETRIES);

                // An empty status goes to the invalid-server event; both unauthenticated and
                // unauthorized map to authentication failure.
                if (mNotifyRil) {
                    if (mCfgStatus.equals("SRVC_CFG_SUCCESS")) {
                        // Successful
                        OLog.d(LOG_TAG, "PTX Download Config Success");
                        m_NdmRil.mHandler.sendMessage(m_NdmRil.mHandler
                                .obtainMessage(NdmRil.EVENT_CFG_DOWNLOADED));
                    } else {
                        // Failed
                        OLog.w(LOG_TAG, "PTX Download Config Failed, error:" + mCfgStatus);
                        if (mCfgStatus.isEmpty()) {
                            m_NdmRil.mHandler.sendMessage(
                                    m_NdmRil.mHandler.obtainMessage(NdmRil.EVENT_CFG_INVALID_SERVER));
                        } else if (mCfgStatus.equals("SRVC_CFG_UNAUTHENTICATED_USER")
                                || mCfgStatus.equals("SRVC_CFG_UNAUTHORIZED_USER")) {
                            m_NdmRil.mHandler.sendMessage(
                                    m_NdmRil.mHandler.obtainMessage(NdmRil.EVENT_CFG_FAILED_AUTHENTICATION));
                        } else if (mCfgStatus.equals("SRVC_CFG_FAILURE_DB_ERROR")) {
                            m_NdmRil.mHandler.sendMessage(
                                    m_NdmRil.mHandler.obtainMessage(NdmRil.EVENT_CFG_FAILED_NETWORK_ERROR));
                        } else if (mCfgStatus.equals("SRVC_CFG_FAILURE")) {
                            m_NdmRil.mHandler.sendMessage(
                                    m_NdmRil.mHandler.obtainMessage(NdmRil.EVENT_CFG_FAILED_AUTHENTICATION));
                        } else {
                            // Any other status, including "SRVC_CFG_NONE" after all attempts
                            // threw, is reported as a network error.
                            m_NdmRil.mHandler.sendMessage(
                                    m_NdmRil.mHandler.obtainMessage(NdmRil.EVENT_CFG_FAILED_NETWORK_ERROR));
                        }
                    }
                }
            } else {
                // A configured account with no server address is treated as a network error.
                OLog.w(LOG_TAG, "PTX Download Config failed, empty domain name");
                if (mNotifyRil) {
                    m_NdmRil.mHandler.sendMessage(
                            m_NdmRil.mHandler.obtainMessage(NdmRil.EVENT_CFG_FAILED_NETWORK_ERROR));
                }
            }
        } else {
            OLog.w(LOG_TAG, "PTX Download Config failed, NDM Account not configured");
            if (mNotifyRil) {
                m_NdmRil.mHandler.sendMessage(
                        m_NdmRil.mHandler.obtainMessage(NdmRil.EVENT_CFG_FAILED_AUTHENTICATION));
            }
        }
    }
}
