/*
 * Downloads a zip of audio tuning configuration files from a server and installs them into the
 * app's files directory, through one shared client instance. Call setContext and setServerUrl
 * before startUpdate. startUpdate re-arms a daily alarm, whose broadcast calls startUpdate again,
 * then starts a background thread that makes another pass for as long as a retry flag stays set.
 * Each pass builds a query from device details, connects, and branches on the reply: save the zip,
 * record that nothing changed, follow a redirect, or fall back to a default-device request after a
 * 404. Outcomes reach registered listeners as the integer codes below, and the request time and
 * file version persist in shared preferences.
 */
package com.motorola.ptt.frameworks.audio;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Xml;

import androidx.core.content.ContextCompat;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.util.DeviceProfile;
import com.motorola.ptt.util.TelephonyUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.xmlpull.v1.XmlPullParser;

public class ConfigurationUpdateClient {

    /**
     * Result codes passed to ResultListener.onResult; NETWORK_ERROR and NETWORK_TIMEOUT come from
     * connection outcomes, NO_UPDATE from a 304 reply, and the rest from saving the zip.
     */
    public static final int NETWORK_ERROR = 1;
    public static final int NETWORK_TIMEOUT = 2;
    public static final int DATA_CORRUPTED = 3;
    public static final int DATA_SAVED = 4;
    public static final int LOCAL_STORAGE_FAILED = 5;
    public static final int NO_UPDATE = 6;

    public static final String PREFERENCE_NAME = "_configration_update_preferences";
    /**
     * Used when no request_interval_days preference is stored; checkUpdateInterval turns days into
     * milliseconds, so 30 means 2,592,000,000 ms between normal downloads.
     */
    public static final int DEFAULT_REQUEST_INTERVAL = 30; // days
    /**
     * Applied only as the connect timeout of each HttpURLConnection.
     */
    public static final int DEFAULT_TIMEOUT = 60000; // milliseconds

    /**
     * Set by handle404Update so the next pass asks for the generic "Default" or "Default64"
     * package instead of this device's model. While set, startUpdate skips its running and
     * interval checks and no version parameter is sent. It is cleared by a 200 reply before
     * handleUpdate runs, or once the 404 limit is reached.
     */
    public boolean isUseDefaultFile = false;

    private static final String TAG = "ConfigurationUpdateClient";
    private static final boolean LOCAL_DEBUG = false;
    private static final String REQUEST_INTERVAL_DAYS = "request_interval_days";
    private static final String LAST_REQUEST_TIME = "last_request_time";
    private static final String LAST_CONFIG_FILE_VERSION = "last_config_file_version";
    /**
     * The sixth consecutive Location hop in one chain is reported as NETWORK_ERROR instead of
     * being followed.
     */
    private static final int MAX_REDIRECT_COUNT = 5;
    /**
     * Shared limit for markRetry (network failures) and handle404Update (consecutive 404 replies).
     */
    private static final int MAX_RETRY_COUNT = 10;
    /**
     * handleUpdate parses this header's value as "name_version.zip" to get the stored version.
     */
    private static final String HEADER_DOWNLOAD_FILE_NAME = "Content-Disposition";
    private static final String KEY_PHONE_MANUFACTURE = "pma";
    private static final String KEY_PHONE_MODEL = "pmo";
    private static final String KEY_PHONE_CARRIER = "pca";
    private static final String KEY_PHONE_SERIAL = "pse";
    private static final String KEY_CLIENT_CVERSION = "ccv";
    private static final String KEY_AUDIO_TUNING_DEV = "atd";
    /**
     * Zero means success for the save helpers and "no 404 seen yet" for m404RetryCounter.
     */
    private static final int TEMP_NO_ERROR = 0;


    /**
     * Static and set from DEVELOPMENT_TUNING_SITE in setContext. When true, every request
     * downloads, sends atd=1 and clears the stored version.
     */
    public static boolean TUNING_CONFIG_DEV_MODE = false;

    /**
     * Assigned as a side effect of loadSettingsFromFile and read by CheckSettingsFile, so
     * setContext must run before any zip is saved.
     */
    private static String storagePath;
    private Context mContext = null;
    /**
     * HashSet ignores a listener added twice; nothing here removes listeners.
     */
    private final Set<ResultListener> mResultListeners = new HashSet<ResultListener>();

    private int mTimeOut = DEFAULT_TIMEOUT;
    /**
     * Counts hops in the current redirect chain; every final outcome resets it to 0 so the next
     * pass starts a fresh chain.
     */
    private int mRedirectCounter = 0;
    /**
     * Network-failure retries for one worker thread; reset when that thread ends.
     */
    private int mRetryCounter = 0;
    /**
     * Loop flag for the worker thread, cleared at the start of each pass and set again by
     * markRetry or handle404Update.
     */
    private boolean mTryAgain = false;
    /**
     * Consecutive 404 replies; any other reply resets it.
     */
    private int m404RetryCounter = 0;
    /**
     * Stops a second worker thread from starting in normal mode while one is still looping.
     */
    private boolean mRunning = false;
    private String mServerUrl;
    /**
     * Holds the attributes of the preloads elements read from AudioTest_Config.xml.
     */
    private Map<String, String> mSettingsMap = new HashMap<String, String>();

    /**
     * Use this Intent Action to trigger us to check the config file.
     */
    private static final String INTENT_START_UPDATE_TRIGGER = "com.motorola.ptt.framework."
            + "audio.INTENT_START_UPDATE_TRIGGER";

    /**
     * Single shared instance, created by getInstance on first use.
     */
    private static ConfigurationUpdateClient mClient = null;

    public static ConfigurationUpdateClient getInstance() {
        if (mClient == null) {
            mClient = new ConfigurationUpdateClient();
        }

        return mClient;
    }

    private ConfigurationUpdateClient() {
    }

    /**
     * Any DEVELOPMENT_TUNING_SITE value other than "false" turns dev mode on. A missing or
     * unreadable file turns it off, and a file without that attribute leaves the previous value.
     * Each call registers one more receiver with the given context.
     */
    public void setContext(Context context) {
        mSettingsMap.clear();
        int rc = loadSettingsFromFile("AudioTest_Config.xml", mSettingsMap);
        if (rc == 0) {
            String tmp = mSettingsMap.get("DEVELOPMENT_TUNING_SITE");
            if (tmp != null) {
                TUNING_CONFIG_DEV_MODE = tmp.equals("false") ? false : true;
            }
        } else {
            TUNING_CONFIG_DEV_MODE = false;
        }

        mContext = context;

        // Listen for the update trigger
        IntentFilter filter = new IntentFilter();
        AudioTriggerReceiver mReceiver = new AudioTriggerReceiver();
        filter.addAction(INTENT_START_UPDATE_TRIGGER);

        mContext.registerReceiver(mReceiver, filter);
    }

    public void setServerUrl(String serverUrl) {
        mServerUrl = serverUrl;
    }

    public int getRequestInterval() {
        // Stored as a long and cut down to int here.
        return (int)getLongPreference(REQUEST_INTERVAL_DAYS, DEFAULT_REQUEST_INTERVAL);
    }

    public boolean getDevTuningMode() {
        return TUNING_CONFIG_DEV_MODE;
    }

    public void addResultListener(ResultListener listener) {
        mResultListeners.add(listener);
    }

    /**
     * Takes effect on the next connection the worker opens.
     */
    public void setTimeout(int timeout) {
        mTimeOut = timeout;
    }

    public int getTimeout() {
        return mTimeOut;
    }

    /**
     * Throws IllegalStateException when setContext or setServerUrl has not been called. The alarm
     * is re-armed before any early return, so the daily trigger keeps firing even when an update
     * is skipped.
     */
    public synchronized void startUpdate() {
        if (mContext == null || mServerUrl == null) {
            OLog.e(TAG, "Failed to find context or config url.");
            throw new IllegalStateException(
                    "Failed to find context or config url.");
        }

        // Repeat Update
        setUpdateTrigger(System.currentTimeMillis(), 60 * 60 * 24);

        // In default-file mode the 404 fallback goes ahead at once. Otherwise a call made while a
        // thread is active, or before the interval has passed, only re-arms the alarm.
        if (!isUseDefaultFile) {
            if (mRunning) {
                return;
            }

            if (!checkUpdateInterval()) {
                return;
            }
        }

        // Setting the flag first makes the loop below run at least one pass.
        mRunning = true;
        mTryAgain = true;
        new Thread() {

            @Override
            public void run() {
                try {
                    // A pass that asks for another one waits 30 s before it starts; when markRetry
                    // stops setting the flag, or a reply needs no retry, the loop ends.
                    while (mTryAgain) {
                        mTryAgain = false;

                        updateWithBaseUrl(mServerUrl);

                        if (mTryAgain) {
                            // 30s delay before retry
                            try {
                                Thread.sleep(30 * 1000);
                            } catch (InterruptedException e) {
                                OLog.e(TAG, e.getMessage());
                            }
                        }
                    }
                } finally {
                    // Cleared in finally so later startUpdate calls can start a new thread even if
                    // a pass threw.
                    mRetryCounter = 0;
                    mRunning = false;
                }
            }
        }.start();
    }

    /**
     * interval is in seconds; startUpdate passes 86,400, so the alarm fires 24 hours after
     * triggerAtTime. Request code 0 with FLAG_UPDATE_CURRENT makes each call replace the same
     * pending broadcast instead of adding another, and RTC_WAKEUP wakes the device.
     */
    private void setUpdateTrigger(long triggerAtTime, int interval) {
        OLog.v(TAG, "setUpdateTrigger called for an interval of " + interval);
        Intent intent = new Intent(INTENT_START_UPDATE_TRIGGER);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager m = (AlarmManager)mContext.
                getSystemService(Context.ALARM_SERVICE);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(triggerAtTime);
        calendar.add(Calendar.SECOND, interval); // Update after the interval
        if (m != null) {
            m.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                    pendingIntent);
        }
    }

    /**
     * A stored time of 0, which is also the value when nothing is stored, always passes. With a
     * 30-day interval, a request 29 days ago returns false and one 30 days ago returns true.
     */
    private boolean checkUpdateInterval() {
        if (TUNING_CONFIG_DEV_MODE) {
            // Always download config file in this case.
            OLog.e(TAG, "ATTENTION: You are going to download the DEVELOPMENT " +
                    "audio tuning config data.");
            OLog.e(TAG, "ATTENTION: If you are not working on audio tuning " +
                    "task, you need to turn off TUNING_CONFIG_DEV_MODE.");
            return true;
        }

        long lastRequestTime = getLongPreference(LAST_REQUEST_TIME, 0);
        long current = System.currentTimeMillis();
        long interval = getRequestInterval();
        // interval is a long, so the product is computed in long arithmetic and does not overflow
        // int.
        return (current - lastRequestTime) >= (interval * 24 * 60 * 60 * 1000);
    }

    //
    // Update
    //

    private void updateWithBaseUrl(String url) {
        // Client parameters into url
        url = getUrlWithParameters(url);

        // Parameters are added only here; redirect targets go straight to updateWithFullUrl and
        // are used as the server sends them.
        updateWithFullUrl(url);
    }

    /**
     * A malformed address reports NETWORK_ERROR without asking for a retry, since every retry
     * would build the same address.
     */
    private void updateWithFullUrl(String url) {
        URL connectUrl = null;
        try {
            connectUrl = new URL(url);
        } catch (MalformedURLException e) {
            OLog.e(TAG, "Wrong URL: Quit Config Update.", e);
            notifyListeners(NETWORK_ERROR);
            return;
        }

        OLog.d("AudioTuning", "updateWithFullUrl: " + url);
        update(connectUrl);
    }

    /**
     * True when the device supports any 64-bit ABI, which selects the "Default64" package.
     */
    private boolean is64bit() {
        if (Build.SUPPORTED_64_BIT_ABIS.length > 0) {
            return true;
        }
        return false;
    }

    /**
     * A timeout reports NETWORK_TIMEOUT and other I/O failures report NETWORK_ERROR; both ask for
     * a retry. This also covers an IOException from getInputStream inside handleUpdate. The
     * connection is always disconnected, including after nested redirect calls return.
     */
    private void update(URL url) {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection)url.openConnection();
            con.setConnectTimeout(mTimeOut);

            handleConnectionResult(con);
        } catch (SocketTimeoutException e) {
            OLog.e(TAG, "SocketTimeoutException", e);
            // Resets the chain so a retry does not inherit redirect hops from the failed attempt.
            mRedirectCounter = 0;
            notifyListeners(NETWORK_TIMEOUT);
            markRetry();
        } catch (IOException e) {
            OLog.e(TAG, "Got IOException during communication with server.", e);
            mRedirectCounter = 0;
            notifyListeners(NETWORK_ERROR);
            markRetry();
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    /**
     * The counter is checked before it is increased, so counts 0 through 10 each allow one more
     * pass: up to 11 retries per thread.
     */
    private void markRetry() {
        if (mRetryCounter > MAX_RETRY_COUNT) {
            return;
        }

        mTryAgain = true;
        mRetryCounter++;
    }

    /**
     * getResponseCode sends the request. Order matters: 200 and 304 come first, then any reply
     * carrying a Location header is treated as a redirect whatever its code, so only a 404 without
     * Location reaches handle404Update.
     */
    private void handleConnectionResult(HttpURLConnection con)
            throws IOException {
        int responseCode = con.getResponseCode();

        if (responseCode == HttpURLConnection.HTTP_OK) {
            isUseDefaultFile = false;
            m404RetryCounter = TEMP_NO_ERROR;
            handleUpdate(con);
        } else if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
            m404RetryCounter = TEMP_NO_ERROR;
            handleNoUpdate();
        } else if (con.getHeaderField("Location") != null) {
            m404RetryCounter = TEMP_NO_ERROR;
            handleRedirect(con.getHeaderField("Location"));
        } else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
            handle404Update();
        } else {
            m404RetryCounter = TEMP_NO_ERROR;
            mRedirectCounter = 0;
            notifyListeners(ConfigurationUpdateClient.NETWORK_ERROR);
        }
    }

    /**
     * The first 404 is handled at once. Later ones sleep 30 s here on top of the loop's 30 s,
     * giving 60 s between attempts. Counts 0 to 9 each switch to default-file mode and ask for
     * another pass, so at most 11 requests are made. At a count of 10 the mode is cleared and the
     * loop ends.
     */
    private void handle404Update() {
        // Wait before retrying
        if (m404RetryCounter > TEMP_NO_ERROR) {
            try {
                Thread.sleep(30 * 1000);
            } catch (InterruptedException e) {
                OLog.e(TAG, e.getMessage());
            }
        }
        mRedirectCounter = 0;
        notifyListeners(ConfigurationUpdateClient.NETWORK_ERROR);
        if (m404RetryCounter < MAX_RETRY_COUNT) {
            m404RetryCounter++;
            isUseDefaultFile = true;
            mTryAgain = true;
        } else {
            OLog.v(TAG, "handle404Update past the max. re-attempt " + "MAX_RETRY_COUNT" +
                    MAX_RETRY_COUNT);
            isUseDefaultFile = false;
        }
    }

    /**
     * Any code other than DATA_SAVED reaches the listeners without touching preferences, so the
     * next scheduled run tries again.
     */
    private void handleUpdate(HttpURLConnection con) throws IOException {
        mRedirectCounter = 0;
        InputStream input = null;

        try {
            input = con.getInputStream();
            int resultCode = saveConfigurationFilesFromZip(input);

            if (resultCode == DATA_SAVED) {
                // Save client version and reset request time
                if (TUNING_CONFIG_DEV_MODE) {
                    // Removing the version and storing 0 as the request time means that, once dev
                    // mode is turned off, the next normal run downloads at once with no ccv
                    // parameter.
                    saveStringPreference(LAST_CONFIG_FILE_VERSION, null);
                    // Need to update file everytime, so set this to 0 so always update.
                    saveLongPreference(LAST_REQUEST_TIME, 0);
                } else {
                    if (!isUseDefaultFile) {
                        // A null header leaves the stored version unchanged while the request time
                        // is still updated.
                        String fileName = con.getHeaderField(HEADER_DOWNLOAD_FILE_NAME);
                        updateConfigurationFileVersion(fileName);
                        saveLongPreference(LAST_REQUEST_TIME, System.currentTimeMillis());
                    }
                }
            }

            notifyListeners(resultCode);
        } finally {
            releaseClosable(input);
        }
    }

    /**
     * A 304 counts as a completed request, so the interval restarts from now.
     */
    private void handleNoUpdate() {
        mRedirectCounter = 0;
        saveLongPreference(LAST_REQUEST_TIME, System.currentTimeMillis());
        notifyListeners(ConfigurationUpdateClient.NO_UPDATE);
    }

    /**
     * Pre-increment: hops 1 to 5 are followed recursively through updateWithFullUrl, update and
     * handleConnectionResult, and the sixth fails. Each nested connection opens before the outer
     * one is disconnected.
     */
    private void handleRedirect(String newLocation) {
        if (++mRedirectCounter > MAX_REDIRECT_COUNT) {
            mRedirectCounter = 0;
            notifyListeners(NETWORK_ERROR);
        } else {
            updateWithFullUrl(newLocation);
        }
    }

    /**
     * Iterates over a snapshot array, so a listener added during a callback does not break the
     * loop. A throwing listener is logged and the rest are still called. Callbacks run on the
     * worker thread.
     */
    private void notifyListeners(int result) {
        for (ResultListener listener : mResultListeners.toArray(
                new ResultListener[0])) {
            try {
                listener.onResult(this, result);
            } catch (Throwable e) {
                OLog.e(TAG, "Error in calling ResultListener.onResult().", e);
            }
        }
    }

    /**
     * On API 26 to 28 the serial is read only with READ_PHONE_STATE granted and is null otherwise;
     * other versions read Build.SERIAL. A null serial becomes an empty pse value through
     * urlencode.
     */
    private String getBuildSerial() {
        String serialNumber = null;
        // Check for versions >= Oreo and <= Pie
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            if (ContextCompat.checkSelfPermission(MainApp.getInstance(),
                    Manifest.permission.READ_PHONE_STATE) ==
                    PackageManager.PERMISSION_GRANTED) {
                serialNumber = Build.getSerial();
            }
        } else {
            serialNumber = Build.SERIAL;
        }

        return serialNumber;
    }

    /**
     * Appends pma, pmo, pca and pse, then optionally ccv or atd, each value through urlencode. The
     * separator is '&' when the base already has '?'. For example, a base without '?' becomes
     * base?pma=...&pmo=...&pca=...&pse=....
     */
    private String getUrlWithParameters(String url) {
        String phoneManufacturer = Build.MANUFACTURER;
        String phoneModel = Build.MODEL;
        String phoneSerial = getBuildSerial();
        String phoneCarrier = TelephonyUtils.getNetworkOperatorName(mContext);

        // Manufacturer and model both become the default package name, which urlencode lowercases,
        // e.g. "default64".
        if (isUseDefaultFile) {
            if (is64bit()) {
                phoneManufacturer = "Default64";
            } else {
                phoneManufacturer = "Default";
            }
            phoneModel = phoneManufacturer;
        }

        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(url);

        if (url.indexOf('?') >= 0) {
            urlBuilder.append('&');
        } else {
            urlBuilder.append('?');
        }

        // Manufacturer
        urlBuilder.append(KEY_PHONE_MANUFACTURE).append('=')
                .append(urlencode(phoneManufacturer));
        urlBuilder.append('&');

        // Model
        urlBuilder.append(KEY_PHONE_MODEL).append('=')
                .append(urlencode(phoneModel));
        urlBuilder.append('&');

        // Carrier
        if (phoneCarrier.isEmpty()) {
            phoneCarrier = "unknown";
        }
        urlBuilder.append(KEY_PHONE_CARRIER).append('=')
                .append(urlencode(phoneCarrier));
        urlBuilder.append('&');

        // Serial
        urlBuilder.append(KEY_PHONE_SERIAL).append('=')
                .append(urlencode(phoneSerial));
        // Configuration file version
        appendConfigFileVersionToUrl(urlBuilder);

        return urlBuilder.toString();
    }

    /**
     * Adds nothing in default-file mode, so the generic package is never requested with a version.
     */
    private void appendConfigFileVersionToUrl(StringBuilder urlBuilder) {
        if (isUseDefaultFile) {
            return;
        }

        //
        // Configuration File Version
        //
        if (TUNING_CONFIG_DEV_MODE) {
            urlBuilder.append("&").append(KEY_AUDIO_TUNING_DEV).append("=1");
        } else {
            // ccv is sent only after a 200 reply has recorded a version.
            String ccv = getStringPreference(LAST_CONFIG_FILE_VERSION, null);
            if (ccv != null) {
                urlBuilder.append("&").append(KEY_CLIENT_CVERSION).append("=")
                        .append(urlencode(ccv));
            }
        }
    }

    /**
     * For "tuning_12.zip", the last '.' is at index 9 and the last '_' before it is at index 6, so
     * "12" is stored. Names without a '.', or without a '_' before it, leave the stored version
     * unchanged.
     */
    private void updateConfigurationFileVersion(final String fileName) {
        if (fileName == null) {
            return;
        }

        int endOfFileName = fileName.lastIndexOf('.');
        if (endOfFileName < 0) {
            // Not a valid file name
            return;
        }

        int versionIndex = fileName.lastIndexOf('_', endOfFileName);
        if (versionIndex < 0) {
            // Not format of "fileName_version.zip"
            return;
        }

        String version = fileName.substring(versionIndex + 1, endOfFileName);
        saveStringPreference(LAST_CONFIG_FILE_VERSION, version);
    }

    /**
     * Gathers the attributes of every preloads start tag into settingsMap, with later values
     * replacing earlier ones of the same name. Returns -1 when the file is missing or parsing
     * fails, in which case the map may hold partial entries, and 0 otherwise.
     */
    public static int loadSettingsFromFile(String fileName,
            Map<String, String> settingsMap) {

        storagePath = DeviceProfile.getStoragePath();
        final File newFile = new File(storagePath + "/" + fileName);

        if (!newFile.exists()) {
            return -1;
        }

        try {
            FileReader reader = new FileReader(newFile);
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(reader);

            for (int eventType = parser.getEventType();
                    eventType != XmlPullParser.END_DOCUMENT;
                    eventType = parser.next()) {

                if (eventType == XmlPullParser.START_TAG) {
                    String name = parser.getName();

                    OLog.v(TAG, "name is " + name);

                    if (name == null) {
                        continue;
                    }
                    if (!name.equals("preloads")) {
                        continue;
                    }

                    int attributeCounts = parser.getAttributeCount();
                    // Counts down, so attributes are read from last to first.
                    while (attributeCounts > 0) {
                        attributeCounts--;
                        OLog.v(TAG,
                                parser.getAttributeName(attributeCounts) +
                                " = " +
                                parser.getAttributeValue(attributeCounts));

                        settingsMap.put(
                                parser.getAttributeName(attributeCounts),
                                parser.getAttributeValue(attributeCounts));
                    }
                }
            }
        } catch (Exception e) {
            OLog.w(TAG, "Fail to load tone tuning data", e);
            return -1;
        }

        return 0;
    }

    /**
     * Writes every entry into a staging directory in the cache dir, then moves each staged file
     * into the files dir, replacing any file with the same name. Nothing moves until all entries
     * are written. A zip with no entries moves nothing and still returns DATA_SAVED. Synchronized
     * on the instance.
     */
    private synchronized int saveConfigurationFilesFromZip(InputStream input) {
        ZipInputStream zis = null;
        try {
            zis = new ZipInputStream(input);

            String root = mContext.getFilesDir().getAbsolutePath();
            File staging = new File(mContext.getCacheDir(), "config_update");
            // deleteRecursive empties the directory but keeps it, which is why it is only created
            // when absent; leftovers from an earlier aborted run are removed so only this zip's
            // files get moved.
            deleteRecursive(staging);
            if (!staging.isDirectory() && !staging.mkdirs()) {
                return LOCAL_STORAGE_FAILED;
            }
            String stagingRoot = staging.getAbsolutePath();

            ZipEntry zipEntry;
            while ((zipEntry = zis.getNextEntry()) != null) {

                String entryName = zipEntry.getName();
                // Directory entries and any name containing "../" are skipped.
                if (zipEntry.isDirectory() || entryName.contains("../")) {
                    continue;
                }

                // Keeps only the last path part, e.g. "a/b/tuning_eq.xml" becomes "tuning_eq.xml";
                // two entries with the same base name leave the later one's content.
                entryName = new File(entryName).getName();
                final String fileName = stagingRoot + "/" + entryName;
                final File newFile = new File(fileName);
                // Entries whose absolute path does not start with the staging root are skipped
                // without an error.
                String destPath = newFile.getAbsolutePath();

                /**
                 * Guard against Zip Path Traversal Vulnerability:
                 */
                // Retrieve the absolute path from the name to guard against any relative path patterns
                if (destPath.startsWith(stagingRoot)) {
                    int saveEntryRC = saveZipEntry(fileName, zis);

                    // The first failing entry stops the run; files already staged stay in staging
                    // until the next run clears it.
                    if (saveEntryRC != TEMP_NO_ERROR) {
                        return saveEntryRC;
                    }
                }
            }
            // Only after every entry is saved does each staged file replace its namesake; other
            // files in the files dir are kept.
            File[] stagedFiles = staging.listFiles();
            // A null listing is treated as nothing to move.
            if (stagedFiles != null) {
                for (File staged : stagedFiles) {
                    // Moves happen one at a time, so files moved before a failed rename stay in
                    // the files dir.
                    if (!staged.renameTo(new File(root, staged.getName()))) {
                        return LOCAL_STORAGE_FAILED;
                    }
                }
            }
        } catch (IOException e) {
            // A read failure while walking the zip reports DATA_CORRUPTED.
            OLog.e(TAG, "Failed to get entry from zip.", e);
            return DATA_CORRUPTED;
        } finally {
            releaseClosable(zis);
        }

        return DATA_SAVED;
    }

    /**
     * Only files are deleted; directories at every level are kept. A missing path is not a
     * directory, and its delete simply returns false.
     */
    private void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child);
            }
        } else {
            fileOrDirectory.delete();
        }
    }

    /**
     * saveSucc becomes true only for a zero result, so an error code or an exception deletes the
     * partly written staged file and it is never moved. FileNotFoundException maps to
     * LOCAL_STORAGE_FAILED and other I/O errors to DATA_CORRUPTED.
     */
    private int saveZipEntry(String fileName, ZipInputStream zis) {
        boolean saveSucc = false;
        try {
            int res = copyZipStreamToLocalFile(zis, fileName);
            saveSucc = (res == TEMP_NO_ERROR);
            return res;
        } catch (FileNotFoundException e) {
            OLog.e(TAG, "Failed to open file for writing.", e);
            return LOCAL_STORAGE_FAILED;
        } catch (IOException e) {
            OLog.e(TAG, "Failed to read data from zip.", e);
            return DATA_CORRUPTED;
        } finally {
            if (!saveSucc) {
                new File(fileName).delete(); // File removal
            }
        }
    }

    /**
     * For entries named tuning_tone.xml or tuning_eq.xml, and only when ValidateToneFile or
     * ValidateEqFile in mSettingsMap is exactly "true", opens a second copy in storagePath. It
     * returns null otherwise, or when opening fails, so the main write carries on alone.
     */
    private FileOutputStream CheckSettingsFile(String fileName) {
        FileOutputStream settingOutput = null;
        String validFlag = "";
        String val = "";

        int idx = fileName.lastIndexOf("/");

        final String nameInfile = "tuning_tone.xml";
        final String nameInEqFile = "tuning_eq.xml";

        if (fileName.substring(idx + 1).equals(nameInfile)) {
            validFlag = "ValidateToneFile";
        } else if ((fileName.substring(idx + 1)).equals(nameInEqFile)) {
            validFlag = "ValidateEqFile";
        }

        if ((!validFlag.equals(""))) {
            val = mSettingsMap.get(validFlag);
            // Staged paths are built as stagingRoot + "/" + name, so idx is never -1 for them.
            if ((val != null) && (val.equals("true")) && (idx != -1)) {
                final String settingsFile = storagePath + "/" +
                        fileName.substring(idx + 1);
                try {
                    settingOutput = new FileOutputStream(settingsFile);
                } catch (IOException e) {
                    OLog.e(TAG,
                           "Failed to create a new FileOutputStream.", e);
                }
            }
        }

        return settingOutput;
    }
    /**
     * Reads the current entry in 1 KB chunks until read returns -1 at the entry's end, writing
     * each chunk to the staged file and to the optional settings copy. A write failure stops with
     * LOCAL_STORAGE_FAILED; read failures propagate to saveZipEntry.
     */
    private int copyZipStreamToLocalFile(ZipInputStream zis, String fileName)
            throws FileNotFoundException, IOException {

        FileOutputStream output = null;
        FileOutputStream settingsOutput = null;
        int errorCode = TEMP_NO_ERROR;

        try {
            int len = 0;
            byte[] buffer = new byte[1024];

            output = new FileOutputStream(fileName);
            settingsOutput = CheckSettingsFile(fileName);

            while ((len = zis.read(buffer)) != -1) {
                try {
                    output.write(buffer, 0, len);
                    if (settingsOutput != null) {
                        settingsOutput.write(buffer, 0, len);
                    }
                } catch (IOException e){
                    OLog.e(TAG, "Failed to save config file to local storage.",
                           e);
                    errorCode = LOCAL_STORAGE_FAILED;
                    break;
                }
            }
        } finally {
            releaseClosable(output);
            releaseClosable(settingsOutput);
        }

        return errorCode;
    }

    /**
     * apply commits in the background, so the value is visible in memory at once.
     */
    private void saveLongPreference(String key, long value) {
        SharedPreferences.Editor editor = mContext.getSharedPreferences(PREFERENCE_NAME,
                Context.MODE_PRIVATE).edit();
        editor.putLong(key, value);
        editor.apply();
    }

    private long getLongPreference(String key, long defaultVal) {
        SharedPreferences preferences = mContext.getSharedPreferences(PREFERENCE_NAME,
                Context.MODE_PRIVATE);
        return preferences.getLong(key, defaultVal);
    }

    /**
     * A null value removes the key, which is how dev mode clears the stored version.
     */
    private void saveStringPreference(String key, String value) {
        SharedPreferences.Editor editor = mContext.getSharedPreferences(PREFERENCE_NAME,
                Context.MODE_PRIVATE).edit();
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
        editor.apply();
    }

    private String getStringPreference(String key, String defaultVal) {
        SharedPreferences preferences = mContext.getSharedPreferences(PREFERENCE_NAME,
                Context.MODE_PRIVATE);
        return preferences.getString(key, defaultVal);
    }

    /**
     * After UTF-8 encoding the whole result is lowercased, then characters URLEncoder leaves bare
     * are escaped and '+' becomes "%20". Example: "Ab-C 1" encodes to "Ab-C+1", lowercases to
     * "ab-c+1" and ends as "ab%2dc%201". A literal '+' in the input is already "%2b" and is not
     * touched. Null gives "".
     */
    private static String urlencode(String str) {
        if (str != null) {
            try {
                str = URLEncoder.encode(str, "UTF-8").toLowerCase(Locale.ENGLISH);
            } catch (UnsupportedEncodingException e) {
                OLog.e(TAG, "Error in url encoding string.", e);
            }

            return str.replace("-", "%2d").replace("_", "%5f").replace(".", "%2e")
                    .replace("*", "%2a").replace("+", "%20");
        } else {
            return "";
        }
    }

    /**
     * Skips null; failures during close are logged and not thrown.
     */
    private static void releaseClosable(Closeable closable) {
        if (closable != null) {
            try {
                closable.close();
            } catch (Exception e) {
                OLog.e(TAG, "Got exception during close something.", e);
            }
        }
    }

    /**
     * Called on the worker thread, possibly several times in one run, e.g. NETWORK_ERROR for each
     * failed attempt followed by DATA_SAVED.
     */
    public static interface ResultListener {
        public void onResult(ConfigurationUpdateClient client, int result);
    }

    // Receiver for the config update alarm
    class AudioTriggerReceiver extends BroadcastReceiver {
        /**
         * Runs on the thread the receiver is registered for and returns quickly, since startUpdate
         * only schedules the alarm and starts a thread. Each firing re-arms the alarm for 24 hours
         * later.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            OLog.v(TAG, "In on recieve, action = " + action);

            // The filter already limits delivery to this action; the check also guards against a
            // null action.
            if (action != null && action.equals(INTENT_START_UPDATE_TRIGGER)) {
                startUpdate();
            }
        }

    }
}
