/*
 * Sends a contact-discovery request to an HTTPS server and passes the contacts it finds to
 * registered listeners. requestContacts builds the request, generateRequestData turns it into
 * JSON, compressRequestData gzips it when it can, and post sends it with up to three attempts;
 * handleResponse parses a reply that holds contacts. Responses that the dispatch commands
 * interface delivers arrive as messages on the singleton's own handler thread and reach the same
 * listeners. getInstance sets up the singleton, its thread and that registration together, once.
 */
package com.motorola.ptt.frameworks.dispatch.internal.iden;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.R;
import com.motorola.ptt.accounts.AccountOverrides;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.contactdiscover.ContactDiscoveredInfo;
import com.motorola.ptt.frameworks.dispatch.internal.contactdiscover.ContactDiscoveryException;
import com.motorola.ptt.frameworks.dispatch.internal.contactdiscover.ContactDiscoveryInfo;
import com.motorola.ptt.frameworks.dispatch.internal.contactdiscover.ContactDiscoveryListener;
import com.motorola.ptt.frameworks.dispatch.internal.contactdiscover.ContactDiscoveryRequestData;
import com.motorola.ptt.frameworks.dispatch.internal.contactdiscover.ContactDiscoveryResponseData;
import com.motorola.ptt.frameworks.dispatch.internal.contactdiscover.ContactDiscoveryType;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.frameworks.os.AsyncResult;
import com.motorola.ptt.util.HttpsUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ContactDiscoveryRequestManager extends Handler {

    private static final String TAG = ContactDiscoveryRequestManager.class.getSimpleName();

    private static final String JSON_TAG_FROM = "from";
    private static final String JSON_TAG_SIM_COUNTRY_ISO_CODE = "simCountryIsoCode";
    private static final String JSON_TAG_DATA = "data";
    private static final String JSON_TAG_UFMIS = "ufmis";
    private static final String JSON_TAG_RESPONSE_MODE = "responseMode";
    private static final String JSON_TAG_CONTACT_TYPE = "contactType";
    private static final String JSON_TAG_CONTACT_INFO = "contactInfo";
    private static final String MSG_DESCRIPTION_TAG = "msg";
    private static final String JSON_TAG_CONTACTS = "contacts";
    private static final String JSON_TAG_UFMI = "UFMI";
    private static final String JSON_TAG_KEY = "KEY";
    private static final String JSON_TAG_TYPE = "TYPE";
    /**
     * With MAX_TRIES at 3, a request that always fails sleeps three times, about 9 seconds, before
     * post throws.
     */
    private static final int INTERVAL_RETRY = 3000;
    private static final int MAX_TRIES = 3;

    /**
     * The registration in getInstance and the switch in handleMessage both use this value.
     */
    private static final int CONTACT_DISCOVERY_RESPONSE = 0;

    /**
     * 980 * 1024 = 1,003,520 bytes; a stored preference overrides it, and it is compared with the
     * gzip size whenever compression succeeded.
     */
    public static final int DEFAULT_MAX_PAYLOAD_SIZE = 980 * 1024;

    /**
     * Appended to the slash-terminated server address to form the request URL.
     */
    private static final String CMD_CONTACT_REQUEST = "contact/load";

    private static ContactDiscoveryRequestManager sInstance;

    private final String mDefaultContactDiscoveryServerAddress;

    /**
     * Backed by a WeakHashMap, so a listener that nothing else references can vanish without being
     * removed; callers must keep their own reference. Adding a listener twice keeps one entry.
     */
    private final Set<ContactDiscoveryListener> mContactDiscoveryListeners = Collections
            .newSetFromMap(new WeakHashMap<ContactDiscoveryListener, Boolean>());

    private ContactDiscoveryRequestManager(Looper looper) {
        super(looper);
        // getContactDiscoveryServerAddress falls back to this when no preference is stored in the
        // default environment.
        mDefaultContactDiscoveryServerAddress = MainApp.getInstance().getString(
                R.string.contact_discovery_server);

    }

    /**
     * Returns null without creating anything when the dispatch phone is unavailable, so a later
     * call tries again and callers must check for null.
     */
    public static ContactDiscoveryRequestManager getInstance() {
        if (sInstance == null) {
            IdenDispatchPhone dispatchPhone = (IdenDispatchPhone) MainApp.getInstance()
                    .getIpDispatch();
            if(dispatchPhone == null) {
                OLog.w(TAG,"DispatchPhone returned null");
                return null;
            }

            // The thread must be started before getLooper, which gives null for a thread that
            // never started.
            HandlerThread handlerThread = new HandlerThread("ContactDiscoveryThread");
            handlerThread.start();
            sInstance = new ContactDiscoveryRequestManager(handlerThread.getLooper());

            // From here on, commands-interface responses reach handleMessage on the new thread.
            dispatchPhone.getDispatchCommandsInterface(Dispatch.Technology.OMICRON)
                    .registerForContactDiscoveryResponse(sInstance, CONTACT_DISCOVERY_RESPONSE,
                            null);
        }

        return sInstance;
    }

    @Override
    public void handleMessage(Message msg) {

        switch (msg.what) {
            case CONTACT_DISCOVERY_RESPONSE: {
                OLog.v(TAG,"CONTACT_DISCOVERY_RESPONSE");
                // The AsyncResult carries the response data and any exception, passed on as they
                // are.
                AsyncResult arl = (AsyncResult) msg.obj;
                handleContactDeliveryResponse((ContactDiscoveryResponseData) arl.result,
                        arl.exception);
                break;
            }
        }
    }

    /**
     * Wraps any throwable in a ContactDiscoveryException so listeners see only that type.
     */
    private void handleContactDeliveryResponse(final ContactDiscoveryResponseData contactDiscoveryResponseData, Throwable t) {

        if (t == null) {
            notifyContactDiscoveryResponse(contactDiscoveryResponseData, null);
        } else {
            notifyContactDiscoveryResponse(contactDiscoveryResponseData,
                    new ContactDiscoveryException(t));
        }
    }

    public void addContactDiscoveryListener(ContactDiscoveryListener contactDiscoveryListener) {
        mContactDiscoveryListeners.add(contactDiscoveryListener);
    }

    public void removeContactDiscoveryListener(ContactDiscoveryListener contactDiscoveryListener) {
        mContactDiscoveryListeners.remove(contactDiscoveryListener);
    }

    public void notifyContactDiscoveryResponse(
            ContactDiscoveryResponseData contactDiscoveryResponseData,
            ContactDiscoveryException contactDiscoveryException) {

        // Listeners run on the calling thread. A null response object gives listeners null
        // contacts.
        for (ContactDiscoveryListener contactDiscoveryListener : mContactDiscoveryListeners) {
            contactDiscoveryListener.onContactDiscoveryResponse(
                    contactDiscoveryResponseData != null ? contactDiscoveryResponseData.getContacts() : null,
                    contactDiscoveryException);
        }
    }

    /**
     * Sends synchronously on the calling thread, blocking through every retry. Post failures are
     * caught in sendContactsRequest, so they come back as false rather than as an exception.
     */
    public boolean requestContacts(String deviceCountryIso,
                                List<ContactDiscoveryInfo> contactDiscoveryInfos, List<String> ufmis, boolean isAsyncresponse)
            throws ContactDiscoveryException {

        OLog.v(TAG,"Requesting UFMIs");

        String stringResponseMode = isAsyncresponse ? "ASYNC" : "SYNC";

        final IdenDispatchPhone dispatchPhone = (IdenDispatchPhone) MainApp.getInstance()
                .getIpDispatch();
        ContactDiscoveryRequestData contactDiscoveryRequestData = new ContactDiscoveryRequestData();
        contactDiscoveryRequestData.setFrom(dispatchPhone.getDispatchId());
        contactDiscoveryRequestData.setContacts(contactDiscoveryInfos);
        contactDiscoveryRequestData.setUfmis(ufmis);
        contactDiscoveryRequestData.setSimCountryIsoCode(deviceCountryIso);

        return sendContactsRequest(contactDiscoveryRequestData, stringResponseMode);
    }

    private boolean sendContactsRequest(
            ContactDiscoveryRequestData contactDiscoveryRequestData, String responseMode) {

        // Contacts travel under the data key here, but generateRequestData writes them to the JSON
        // as contacts.
        HashMap<String, Object> data = new HashMap<>();
        data.put(JSON_TAG_FROM, contactDiscoveryRequestData.getFrom());
        data.put(JSON_TAG_SIM_COUNTRY_ISO_CODE, contactDiscoveryRequestData.getSimCountryIsoCode());
        data.put(JSON_TAG_DATA, contactDiscoveryRequestData.getContacts());
        data.put(JSON_TAG_UFMIS, contactDiscoveryRequestData.getUfmis());
        data.put(JSON_TAG_RESPONSE_MODE, responseMode);

        byte[] req = generateRequestData(contactDiscoveryRequestData.getFrom(), CMD_CONTACT_REQUEST, data);
        String response = null;
        boolean handled = false;

        if (req == null) {
            OLog.e(TAG,"Can not create json request");
        } else {
            // Falls back to the raw bytes when gzip fails; the compressed flag tells post which it
            // is sending.
            byte[] compressedReq = compressRequestData(req);
            boolean compressed = (compressedReq != null);
            if (compressed) {
                req = compressedReq;
            }
            try {
                // post returns null only when the payload is over the size limit, and that counts
                // as handled; otherwise the result is whether the reply parsed.
                response = post(CMD_CONTACT_REQUEST, req, compressed);
                handled = (response == null) || handleResponse(response);
            } catch (ContactDiscoveryException e) {
                OLog.e(TAG,"Fail to post request.", e);
            }
        }

        // False when the JSON could not be built, when every attempt failed, or when the reply did
        // not parse.
        return handled;
    }

    /**
     * Listeners are notified only for a reply with a contacts array; otherwise only msg is read,
     * and a reply with neither key returns false.
     */
    private boolean handleResponse(String response) {

        boolean handled = false;
        try {
            JSONObject responseJSONObject = new JSONObject(response);

            ContactDiscoveryResponseData contactDiscoveryResponseData = new ContactDiscoveryResponseData();
            if (!responseJSONObject.has(JSON_TAG_CONTACTS)) {
                String responseDescription = responseJSONObject
                        .getString(MSG_DESCRIPTION_TAG);
                contactDiscoveryResponseData.setResponseDescription(responseDescription);

            } else {
                JSONArray responseJSONArray = responseJSONObject.getJSONArray(JSON_TAG_CONTACTS);

                List<ContactDiscoveredInfo> contactDiscoveredInfos = new ArrayList<>();
                for (int i = 0; i < responseJSONArray.length(); i++) {
                    JSONObject contact = responseJSONArray.getJSONObject(i);
                    // Each entry needs an int TYPE and string UFMI and KEY; one bad entry makes
                    // the whole reply unhandled, and no listener is called.
                    contactDiscoveredInfos.add(new ContactDiscoveredInfo(ContactDiscoveryType
                            .getByCode(contact.getInt(JSON_TAG_TYPE)), contact
                            .getString(JSON_TAG_UFMI), contact.getString(JSON_TAG_KEY)));
                }

                contactDiscoveryResponseData.setContacts(contactDiscoveredInfos);

                // Listeners run on a fresh thread, so this method returns without waiting for
                // them.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        handleContactDeliveryResponse(contactDiscoveryResponseData, null);
                    }
                }).start();
            }

            handled = true;
        } catch (JSONException e) {
            OLog.e(TAG,"Unable to parse json response", e);
        }

        return handled;
    }

    /**
     * The default environment uses the stored preference or the resource value; others use their
     * configured server. A missing slash is added, so srv becomes srv/ and post requests
     * srv/contact/load.
     */
    private String getContactDiscoveryServerAddress(){
        String url;
        if (AccountOverrides.environment == AccountOverrides.Env.DEFAULT) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance());
            url = prefs.getString("preference_contact_discovery_server_address",
                mDefaultContactDiscoveryServerAddress);
        } else {
            url = AccountOverrides.environment.contactDiscoveryServer;
        }

        if (!url.endsWith("/")) {
            url += "/";
        }

        return url;
    }

    /**
     * Returns null without sending when the body is over the limit. Throws IO_EXCEPTION when every
     * attempt fails or a reply has no body; the body is decoded with the platform default charset.
     */
    private String post(String cmd, byte[] req, boolean isCompressed)
            throws ContactDiscoveryException {

        String httpsServer = getContactDiscoveryServerAddress() + cmd;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance());
        // Example: a 1,200,000-byte body against the default 1,003,520 is never sent.
        long maxRequestPayload = prefs.getLong("preference_contact_discovery_max_request_size",
                DEFAULT_MAX_PAYLOAD_SIZE);

        byte[] body = null;
        if (req.length <= maxRequestPayload) {
            int errors = 0;
            // Each IOException costs one error and a 3-second sleep; the first success breaks out,
            // so at most three requests are made.
            while (errors < MAX_TRIES) {
                try {
                    HttpsUtils.HttpResponse response = HttpsUtils.sendPayloadWithAuthorization(new URL(httpsServer),
                            req, "application/json", isCompressed);
                    body = response.getBody();
                } catch (IOException ioException) {
                    OLog.e(TAG,ioException.getMessage(), ioException);

                    try {
                        // An interrupt cuts the wait short and is only logged; the retry still
                        // goes ahead.
                        Thread.sleep(INTERVAL_RETRY);
                    } catch (InterruptedException e) {
                        OLog.w(TAG, e.getMessage());
                    }
                    errors++;
                    continue;
                }
                break;
            }

            // errors reaches MAX_TRIES only when every attempt threw.
            if (errors == MAX_TRIES || (body == null)) {
                throw new ContactDiscoveryException(ContactDiscoveryException.IO_EXCEPTION);
            }
        } else {
            OLog.e(TAG,"Contact discovery payload exceed maximum size. No contact discovery will be done.");
        }

        return (body != null) ? new String(body) : null;
    }

    /**
     * Each contact becomes an object with contactType set to its type code and contactInfo set to
     * its key; null lists become empty arrays. A JSON error returns null, which the caller reports
     * as a failed request.
     */
    private byte[] generateRequestData(String from, String cmd, Map<String, Object> data) {
        try {
            JSONObject json = new JSONObject();
            List<ContactDiscoveryInfo> contacts = (List<ContactDiscoveryInfo>) data.get(JSON_TAG_DATA);
            JSONArray contactsJSONArray = new JSONArray();
            if (contacts != null) {
                for (ContactDiscoveryInfo contactDiscoveryInfo : contacts) {
                    contactsJSONArray.put(new JSONObject().put(JSON_TAG_CONTACT_TYPE, contactDiscoveryInfo.getType()
                            .getCode()).put(JSON_TAG_CONTACT_INFO, contactDiscoveryInfo.getKey()));
                }
            }

            List<String> ufmis = (List<String>) data.get(JSON_TAG_UFMIS);
            JSONArray ufmisJSONArray = new JSONArray();
            if (ufmis != null) {

                for (String ufmi : ufmis) {
                    ufmisJSONArray.put(ufmi);

                }
            }

            json.put(JSON_TAG_FROM, from).put(JSON_TAG_SIM_COUNTRY_ISO_CODE,
                    data.get(JSON_TAG_SIM_COUNTRY_ISO_CODE)).put(JSON_TAG_CONTACTS,
                    contactsJSONArray).put(JSON_TAG_UFMIS, ufmisJSONArray);

            json.put(JSON_TAG_RESPONSE_MODE, data.get(JSON_TAG_RESPONSE_MODE));

            OLog.v(TAG,"Request (" + cmd + ")");

            return json.toString().getBytes();
        } catch (JSONException e) {
            OLog.e(TAG, "Cannot create JSON String", e);
            return null;
        }
    }

    /**
     * Returns the gzip bytes, or null on any IOException so the caller sends raw bytes.
     */
    private byte[] compressRequestData(byte[] reqData) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        GZIPOutputStream compressor = null;
        byte[] rawRequest = null;
        try {
            compressor = new GZIPOutputStream(baos);
            compressor.write(reqData);
            // finish writes the gzip trailer, which must be in place before baos is read.
            compressor.finish();
            rawRequest = baos.toByteArray();
        } catch (IOException e) {
            OLog.e(TAG,"Failed to compress request data, using raw data instead");
        } finally {
            // Closing the gzip stream also closes baos, so only one of the two is closed.
            try {
                if (compressor != null) {
                    compressor.close();
                } else {
                    baos.close();
                }
            } catch (IOException e) {
                // Ignore error.
            }
        }

        return rawRequest;
    }
}
