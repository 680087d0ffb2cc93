/*
 * Reads equalizer filter coefficients and control settings from XML, picks one source for each
 * vocoder, packs the values into a fixed buffer of shorts and hands them to NdmClient, and later
 * reports the active audio accessory to the same client. loadEQValues drives the work: for each of
 * five vocoder rows it chooses among an SD card file, a downloaded file in app storage or a
 * bundled resource, then parses that source into ten string fields. eqDataStringToShort then
 * converts those strings and clears them before the next row. Parsing also updates shared flags
 * (production release, automatic gain control, per-path validation) that later rows and later
 * files read, so the order of files and rows matters. Bluetooth and volume boost flags come from a
 * test settings file and are exposed through two getters.
 */
package com.motorola.ptt.frameworks.audio;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Xml;
import android.widget.Toast;

import com.motorola.ptt.R;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmClient;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.util.DeviceProfile;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class AudioEqCoeffsData {
    private static final String TAG = "AudioEqCoeffsData";
    /**
     * Exactly this many hex values must be found across the ten coefficient strings;
     * eqDataStringToShort reports success only when it fills all 130 slots, and only then is the
     * buffer sent.
     */
    private static final int EQ_DATA_BUFFER_LENGTH = 130;
    /**
     * Accessory codes passed to NdmClient.setActiveAudioAccessory by updateActiveAudioAccessory;
     * ACCESSORY_MAX is used for any device type the switch does not list.
     */
    private static final int AUD_IPC_INTERNAL_SPEAKER_PHONE = 0;
    private static final int AUD_IPC_HEADSET = 3;
    private static final int AUD_IPC_BT_HEADSET = 4;
    private static final int AUD_IPC_HANDSET = 9;
    private static final int AUD_IPC_ACCESSORY_MAX = 28;
    /**
     * Holds the id attribute of the most recent preloads tag; it selects which field receives the
     * coefs or value attribute.
     */
    private String EQName = null;
    private String name = null;
    /**
     * Raw coefs attribute text, one field per id, held between parsing and eqDataStringToShort.
     * That method joins them in this declaration order (five outbound, then five inbound) and
     * resets all of them to null so one vocoder's values never leak into the next. A field that no
     * parsed tag set is still null and adds a "NULL" token, which is skipped.
     */
    private String EqObSpkrArr;
    private String EqObEpArr;
    private String EqObHeadsetArr;
    private String EqObBtHeadsetArr;
    private String EqObDefaultArr;
    private String EqIbSpkrArr;
    private String EqIbEpArr;
    private String EqIbHeadsetArr;
    private String EqIbBtHeadsetArr;
    private String EqIbDefaultArr;

    /**
     * Parser state shared by both parse methods; each parse overwrites it from the start, so two
     * parses must not run at the same time.
     */
    private int eventType;
    private Context mContext = null;
    /**
     * Reused for every vocoder: each successful conversion overwrites slots 0 to 129 before the
     * buffer is passed to NdmClient.saveAudioEqCoeffs.
     */
    private final short[] shortEqDataBuffer = new short[EQ_DATA_BUFFER_LENGTH];
    /**
     * Starts true and changes only when a parsed file has a preloads entry with id
     * ProductionRelease; while it is true, loadEQValues parses the downloaded file instead of
     * requesting default tuning.
     */
    private boolean isProductionRelease = true;
    /**
     * Set from the AutomaticGainControl entry of a parsed file and pushed to NdmClient after every
     * vocoder row, so the value held at that moment is the one sent.
     */
    private boolean isAutomaticGainControlEnabled = false;
    /**
     * One validation flag per direction and path, set from the test settings map. When a flag is
     * true, parseXmlFromFile takes that path's coefficients from the matching VALIDATE_ entry and
     * ignores the normal entry. The flags persist across rows and change only when the settings
     * map holds their key.
     */
    private boolean isValidateOB_SPKR = false;
    private boolean isValidateOB_EP = false;
    private boolean isValidateOB_HS = false;
    private boolean isValidateOB_BT_HS = false;
    private boolean isValidateIB_SPKR = false;
    private boolean isValidateIB_EP = false;
    private boolean isValidateIB_HS = false;
    private boolean isValidateIB_BT_HS = false;
    /**
     * Both default to false and become true only when the settings file holds Bluetooth_Support or
     * Volume_Boost_Supported with a value other than true (case ignored).
     */
    private boolean mBluetoothDisabled = false;
    private boolean mVolBoostDisabled = false;

    // File names for each vocoder
    // [0]: file received from the server.
    // [1]: file on the SD card, which has the highest priority.
    // [2]: file received from the server that takes precedence over [0].
    private final String[][] file_names_table = {
            { "tuning_eq.xml", "tuning_default_eq.xml", "tuning_eq_1.xml" },
            { "tuning_eq_opus.xml", "tuning_default_eq_opus.xml",
                    "tuning_eq_opus_1.xml" },
            { "tuning_eq_evrc.xml", "tuning_default_eq_evrc.xml",
                    "tuning_eq_evrc_1.xml" },
            { "tuning_eq_fd_vselp.xml", "tuning_default_eq_fd_vselp.xml",
                    "tuning_eq_fd_vselp_1.xml" },
            { "tuning_eq_fd_opus.xml", "tuning_default_eq_fd_opus.xml",
                    "tuning_eq_fd_opus_1.xml" }, };

    /**
     * Leaves mContext null, so loadEQValues and updateActiveAudioAccessory return at once without
     * touching any file.
     */
    public AudioEqCoeffsData() {
    }

    /**
     * Coefficients are parsed and handed to NdmClient during construction, so they are sent as
     * soon as the object exists.
     */
    public AudioEqCoeffsData(Context context) {
        mContext = context;
        loadEQValues();
    }

    /**
     * Returns 0 when audio_control.xml exists in app storage and was handed to the parser, and -1
     * otherwise. A parse error is only logged, so 0 does not mean the file was valid. Parsing it
     * can set isProductionRelease, isAutomaticGainControlEnabled and any coefficient field it
     * names.
     */
    public int loadControlValues() {
        int ret = -1;
        File dir = mContext.getFilesDir();
        File file = new File(dir, "audio_control.xml");

        if (file.exists()) {
            OLog.v(TAG,
                    "Parse Audio Control file from the remote server at "
                            + file.getAbsolutePath() + "/" + file.getName());
            parseXmlFromFile(file);
            ret = 0;
        }

        return ret;
    }

    /**
     * Load EQ values from appropriate location depending on whether to get EQ
     * from network, SD card, or from device. Send to NdmClient.
     */
    public void loadEQValues() {
        // Table for calling saveAudioEqCoeffs
        int table_nb_wb[][] = {
                { 1, 0,
                        R.xml.tuning_default_eq }, // NB
                { 2, 0,
                        R.xml.tuning_default_eq_opus }, // WB
                { 4, 0,
                        R.xml.tuning_default_eq_evrc }, // EVRC
                { 1, 1,
                        R.xml.tuning_default_eq_fd_vselp }, // Full duplex NB
                { 2, 1,
                        R.xml.tuning_default_eq_fd_opus } }; // Full duplex WB

        // Each row of table_nb_wb gives the two values passed as the last arguments of
        // NdmClient.saveAudioEqCoeffs and the bundled resource used as a last resort; row j must
        // line up with row j of file_names_table. Without a context there is no storage to look
        // in, so nothing is loaded or sent.
        if (mContext == null) {
            return;
        }

        File dir = mContext.getFilesDir();
        File server_file;
        // sdcardFile is the storage directory from DeviceProfile, not a file; the column [1] names
        // are looked up inside it.
        File sdcardFile = new File(
                DeviceProfile.getStoragePath());

        // For each vocoder
        for (int j = 0; j < table_nb_wb.length; j++) {
            // Check for three possible files
            File file1 = new File(dir, file_names_table[j][2]);
            File file2;

            // Prefers the _1 variant of the downloaded file; otherwise the plain downloaded name
            // is used even if it does not exist, which the later checks handle.
            if (file1.exists()) { // Check for the file_1.
                server_file = file1;
            } else {
                server_file = new File(dir, file_names_table[j][0]);
            }

            file2 = new File(sdcardFile, file_names_table[j][1]);

            // Priority order is SD card file, then downloaded file (which also needs the control
            // file), then bundled resource. Example for row 1: tuning_default_eq_opus.xml on
            // storage wins; if it is absent, tuning_eq_opus_1.xml or tuning_eq_opus.xml in app
            // storage is used; if neither exists, R.xml.tuning_default_eq_opus is used.
            if (file2.exists()) { // Get from SD card (highest priority)
                OLog.v(TAG, "Parse file in SD card at "
                        + file2.getAbsolutePath());
                // The SD path reads no test settings, so the validation flags keep whatever an
                // earlier row set, or false.
                parseXmlFromFile(file2);
            } else if ((server_file.exists()
                    || new File(dir, file_names_table[0][0]).exists())
                    && loadControlValues() == 0) {
                /*
                 * Flash data and control file are available: read the test
                 * settings, then either parse the server file or, for a
                 * non-production release that does not use the downloaded
                 * file, request the default tuning info.
                 */
                Map<String, String> audioTestSettingsMap = new HashMap<String, String>();
                // This branch is reached when this row's downloaded file or row 0's tuning_eq.xml
                // exists and loadControlValues parsed audio_control.xml. Because &&
                // short-circuits, the control file is parsed only when a downloaded file exists,
                // and that parse runs before the production check below. Settings are applied only
                // when loading returns 0.
                if (ConfigurationUpdateClient.loadSettingsFromFile(
                        "AudioTest_Config.xml",
                        audioTestSettingsMap) == 0) {
                    // Each key changes its flag only when present, and any value other than true
                    // (case ignored) turns the flag off; e.g. "TRUE" sets it and "yes" clears it.
                    String validateEqFlag = audioTestSettingsMap
                            .get("VALIDATE_EQ_OB_SPKR_TAPS");
                    if (validateEqFlag != null) {
                        isValidateOB_SPKR = validateEqFlag
                                .equalsIgnoreCase("true");
                    }
                    validateEqFlag = audioTestSettingsMap
                            .get("VALIDATE_EQ_IB_SPKR_TAPS");
                    if (validateEqFlag != null) {
                        isValidateIB_SPKR = validateEqFlag
                                .equalsIgnoreCase("true");
                    }
                    validateEqFlag = audioTestSettingsMap
                            .get("VALIDATE_EQ_OB_EP_TAPS");
                    if (validateEqFlag != null) {
                        isValidateOB_EP = validateEqFlag
                                .equalsIgnoreCase("true");
                    }
                    validateEqFlag = audioTestSettingsMap
                            .get("VALIDATE_EQ_IB_EP_TAPS");
                    if (validateEqFlag != null) {
                        isValidateIB_EP = validateEqFlag
                                .equalsIgnoreCase("true");
                    }
                    validateEqFlag = audioTestSettingsMap
                            .get("VALIDATE_EQ_OB_HEADSET_TAPS");
                    if (validateEqFlag != null) {
                        isValidateOB_HS = validateEqFlag
                                .equalsIgnoreCase("true");
                    }
                    validateEqFlag = audioTestSettingsMap
                            .get("VALIDATE_EQ_IB_HEADSET_TAPS");
                    if (validateEqFlag != null) {
                        isValidateIB_HS = validateEqFlag
                                .equalsIgnoreCase("true");
                    }
                    validateEqFlag = audioTestSettingsMap
                            .get("VALIDATE_EQ_OB_BT_HEADSET_TAPS");
                    if (validateEqFlag != null) {
                        isValidateOB_BT_HS = validateEqFlag
                                .equalsIgnoreCase("true");
                    }
                    validateEqFlag = audioTestSettingsMap
                            .get("VALIDATE_EQ_IB_BT_HEADSET_TAPS");
                    if (validateEqFlag != null) {
                        isValidateIB_BT_HS = validateEqFlag
                                .equalsIgnoreCase("true");
                    }
                    // These two keys are inverted because the flags mean disabled: a value of
                    // "false" sets the flag to true.
                    String bluetoothFlag = audioTestSettingsMap
                            .get("Bluetooth_Support");
                    if (bluetoothFlag != null) {
                        mBluetoothDisabled = !bluetoothFlag
                                .equalsIgnoreCase("true");
                    }
                    String volBoostFlag = audioTestSettingsMap
                            .get("Volume_Boost_Supported");
                    if (volBoostFlag != null) {
                        mVolBoostDisabled = !volBoostFlag
                                .equalsIgnoreCase("true");
                    }
                }
                // Read whether or not loading succeeded; HashMap.get gives null for a missing key.
                String useDefaultFileFlag = audioTestSettingsMap
                        .get("USE_DOWNLOADED_FILE");
                OLog.v(TAG, "isProductionRelease = " + isProductionRelease
                        + " USE_DOWNLOADED_FILE = " + useDefaultFileFlag);
                // The downloaded file is parsed when this is a production release or
                // USE_DOWNLOADED_FILE is present and not false. For example, isProductionRelease
                // false with the key absent takes the else branch.
                if (isProductionRelease
                        || (useDefaultFileFlag != null && !useDefaultFileFlag
                                .equalsIgnoreCase("false"))) {
                    // The condition above may have held only because row 0's tuning_eq.xml exists,
                    // so that file is the fallback when this row's own file is missing.
                    if (!server_file.exists()) {
                        server_file = new File(dir, file_names_table[0][0]);
                    }
                    OLog.v(TAG,
                            "Parse file from the remote server at "
                                    + server_file.getAbsolutePath());
                    parseXmlFromFile(server_file);
                } else {
                    OLog.v(TAG,
                            "isProductionRelease is false. Send a request for default tuning info");
                    // No coefficient file is parsed for the row in this branch, so the conversion
                    // below sees only values the control file set, if any, and sends nothing
                    // unless those fill all 130 slots. An update is started once for each row that
                    // reaches here.
                    ConfigurationUpdateClient client = ConfigurationUpdateClient
                            .getInstance();
                    client.isUseDefaultFile = true;
                    client.startUpdate();
                }
            } else { // Parse from app if no flash data or control file is
                     // available.
                OLog.v(TAG, "Parse from app. Files does not exist: " + file2
                        + " " + server_file);
                // Bundled resources go through parseXmlFromApp, which reads only coefficient ids,
                // so the production and gain flags keep their earlier values.
                parseXmlFromApp(mContext.getResources().getXml(
                        table_nb_wb[j][2]));
            }

            // A row whose strings do not yield exactly 130 values is skipped without sending, and
            // the fields are cleared either way.
            if (eqDataStringToShort()) {
                NdmClient.saveAudioEqCoeffs(shortEqDataBuffer,
                        EQ_DATA_BUFFER_LENGTH, table_nb_wb[j][0],
                        table_nb_wb[j][1]);
            }

            // Called on every row, including rows that sent no coefficients.
            NdmClient
                    .setAutomaticGainControl(isAutomaticGainControlEnabled);
        }
    }

    /*
     * parsing xml file from App
     */
    private void parseXmlFromApp(XmlResourceParser parser) {
        // Walks all events of a bundled resource and copies the coefs attribute of each preloads
        // tag into the field its id names. Ids are matched case-insensitively, unknown ids are
        // ignored, and a later tag with the same id replaces an earlier one. Validation flags are
        // not consulted here. Any exception ends the walk and is only logged, leaving the fields
        // set so far in place.
        try {
            // Get the first event type
            eventType = parser.getEventType();
            OLog.v(TAG, "eventType is " + eventType);
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    name = parser.getName();
                    if (name != null && name.equals("preloads")) {
                        EQName = parser.getAttributeValue(null, "id");
                        if (EQName.equalsIgnoreCase("EQ_OB_SPKR_TAPS")) {
                            EqObSpkrArr = parser.getAttributeValue(null,
                                    "coefs");
                        } else if (EQName.equalsIgnoreCase("EQ_OB_EP_TAPS")) {
                            EqObEpArr = parser.getAttributeValue(null, "coefs");
                        } else if (EQName
                                .equalsIgnoreCase("EQ_OB_HEADSET_TAPS")) {
                            EqObHeadsetArr = parser.getAttributeValue(null,
                                    "coefs");
                        } else if (EQName
                                .equalsIgnoreCase("EQ_OB_BT_HEADSET_TAPS")) {
                            EqObBtHeadsetArr = parser.getAttributeValue(null,
                                    "coefs");
                        } else if (EQName
                                .equalsIgnoreCase("EQ_OB_DEFAULT_TAPS")) {
                            EqObDefaultArr = parser.getAttributeValue(null,
                                    "coefs");
                        } else if (EQName.equalsIgnoreCase("EQ_IB_SPKR_TAPS")) {
                            EqIbSpkrArr = parser.getAttributeValue(null,
                                    "coefs");
                        } else if (EQName.equalsIgnoreCase("EQ_IB_EP_TAPS")) {
                            EqIbEpArr = parser.getAttributeValue(null, "coefs");
                        } else if (EQName
                                .equalsIgnoreCase("EQ_IB_HEADSET_TAPS")) {
                            EqIbHeadsetArr = parser.getAttributeValue(null,
                                    "coefs");
                        } else if (EQName
                                .equalsIgnoreCase("EQ_IB_BT_HEADSET_TAPS")) {
                            EqIbBtHeadsetArr = parser.getAttributeValue(null,
                                    "coefs");
                        } else if (EQName
                                .equalsIgnoreCase("EQ_IB_DEFAULT_TAPS")) {
                            EqIbDefaultArr = parser.getAttributeValue(null,
                                    "coefs");
                        }
                    }
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            OLog.e(TAG, "Error with exception " + e);
        }
    }

    /**
     * Performs the same walk as parseXmlFromApp over a file, with three additions.
     * ProductionRelease and AutomaticGainControl entries set their flags from the value attribute.
     * A normal tap id is applied only while its validation flag is off, and a VALIDATE_ id only
     * while it is on; default tap ids are never gated. Example: with isValidateOB_SPKR true,
     * EQ_OB_SPKR_TAPS is ignored and VALIDATE_EQ_OB_SPKR_TAPS fills EqObSpkrArr, whichever comes
     * first in the file.
     */
    private void parseXmlFromFile(File serverXmlResFile) {
        FileReader reader = null;
        try {
            /* Get the first event type*/
            reader = new FileReader(serverXmlResFile);
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(reader);
            eventType = parser.getEventType();
            OLog.v(TAG, "eventType is " + eventType);
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    name = parser.getName();

                    if ((name != null) && name.equals("preloads")) {
                        EQName = parser.getAttributeValue(null, "id");

                        // The value is compared with equalsIgnoreCase, so anything but true, such
                        // as false or 1, clears the flag.
                        if (EQName.equalsIgnoreCase("ProductionRelease")) {
                            isProductionRelease = parser.getAttributeValue(
                                    null, "value").equalsIgnoreCase("true");
                        } else if (EQName.equalsIgnoreCase("AutomaticGainControl")) {
                            isAutomaticGainControlEnabled = parser.getAttributeValue(
                                    null, "value").equalsIgnoreCase("true");
                        } else if (EQName.equalsIgnoreCase("EQ_OB_SPKR_TAPS")) {
                            //EQ filter coefs should only be set, if there is no coefs overridden
                            if (!isValidateOB_SPKR) {
                                EqObSpkrArr = parser.getAttributeValue(null, "coefs");
                            }
                        } else if (EQName.equalsIgnoreCase("EQ_OB_EP_TAPS")) {
                            //EQ filter coefs should only be set, if there is no coefs overridden
                            if (!isValidateOB_EP) {
                                EqObEpArr = parser.getAttributeValue(null, "coefs");
                            }
                        } else if (EQName.equalsIgnoreCase("EQ_OB_HEADSET_TAPS")) {
                            //EQ filter coefs should only be set, if there is no coefs overridden
                            if (!isValidateOB_HS) {
                                EqObHeadsetArr = parser.getAttributeValue(null,
                                        "coefs");
                            }
                        } else if (EQName
                                .equalsIgnoreCase("EQ_OB_BT_HEADSET_TAPS")) {
                            //EQ filter coefs should only be set, if there is no coefs overridden
                            if (!isValidateOB_BT_HS)
                            {
                                EqObBtHeadsetArr = parser.getAttributeValue(null,
                                        "coefs");
                            }
                        } else if (EQName
                                .equalsIgnoreCase("EQ_OB_DEFAULT_TAPS")) {
                            EqObDefaultArr = parser.getAttributeValue(null,
                                    "coefs");
                        } else if (EQName.equalsIgnoreCase("EQ_IB_SPKR_TAPS")) {
                            //EQ filter coefs should only be set, if there is no coefs overridden
                            if (!isValidateIB_SPKR) {
                                EqIbSpkrArr = parser.getAttributeValue(null, "coefs");
                            }
                        } else if (EQName.equalsIgnoreCase("EQ_IB_EP_TAPS")) {
                          //EQ filter coefs should only be set, if there is no coefs overridden
                            if (!isValidateIB_EP) {
                                EqIbEpArr = parser.getAttributeValue(null, "coefs");
                            }
                        } else if (EQName
                                .equalsIgnoreCase("EQ_IB_HEADSET_TAPS")) {
                          //EQ filter coefs should only be set, if there is no coefs overridden
                            if (!isValidateIB_HS) {
                                EqIbHeadsetArr = parser.getAttributeValue(null,
                                        "coefs");
                            }
                        } else if (EQName
                                .equalsIgnoreCase("EQ_IB_BT_HEADSET_TAPS")) {
                          //EQ filter coefs should only be set, if there is no coefs overridden
                            if (!isValidateIB_BT_HS) {
                                EqIbBtHeadsetArr = parser.getAttributeValue(null,
                                    "coefs");
                            }
                        } else if (EQName
                                .equalsIgnoreCase("EQ_IB_DEFAULT_TAPS")) {
                            EqIbDefaultArr = parser.getAttributeValue(null,
                                    "coefs");
                        } else if (EQName.equalsIgnoreCase("VALIDATE_EQ_OB_SPKR_TAPS")) {
                            if (isValidateOB_SPKR)
                                EqObSpkrArr = parser.getAttributeValue(null,
                                    "coefs");
                        } else if (EQName.equalsIgnoreCase("VALIDATE_EQ_OB_EP_TAPS")) {
                            if (isValidateOB_EP)
                                EqObEpArr = parser.getAttributeValue(null,
                                    "coefs");
                        } else if (EQName
                                .equalsIgnoreCase("VALIDATE_EQ_OB_HEADSET_TAPS")) {
                            if (isValidateOB_HS)
                            {
                                EqObHeadsetArr = parser.getAttributeValue(null,
                                        "coefs");
                            }
                        } else if (EQName
                                .equalsIgnoreCase("VALIDATE_EQ_OB_BT_HEADSET_TAPS")) {
                            if (isValidateOB_BT_HS)
                            {
                                EqObBtHeadsetArr = parser.getAttributeValue(null,
                                        "coefs");
                            }
                        } else if (EQName.equalsIgnoreCase("VALIDATE_EQ_IB_SPKR_TAPS")) {
                            if (isValidateIB_SPKR)
                                EqIbSpkrArr = parser.getAttributeValue(null,
                                    "coefs");
                        } else if (EQName.equalsIgnoreCase("VALIDATE_EQ_IB_EP_TAPS")) {
                            if (isValidateIB_EP)
                                EqIbEpArr = parser.getAttributeValue(null,
                                    "coefs");
                        } else if (EQName
                                .equalsIgnoreCase("VALIDATE_EQ_IB_HEADSET_TAPS")) {
                            if (isValidateIB_HS)
                            {
                                EqIbHeadsetArr = parser.getAttributeValue(null,
                                        "coefs");
                            }
                        } else if (EQName
                                .equalsIgnoreCase("VALIDATE_EQ_IB_BT_HEADSET_TAPS")) {
                            if (isValidateIB_BT_HS)
                            {
                                EqIbBtHeadsetArr = parser.getAttributeValue(null,
                                        "coefs");
                            }
                        }
                    }
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            OLog.e(TAG, "Error with exception " + e);
        } finally {
            // The reader is closed on every path, including after a parse exception; a failure to
            // close is only logged.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    OLog.e(TAG, e.getMessage());
                }
            }
        }
    }

    /**
     * Joins the ten fields with spaces in fixed order and upper-cases the result, so both 0x and
     * 0X prefixes match. It then clears the fields and reads hex tokens into shortEqDataBuffer
     * until 130 are stored. Returns true only if exactly 130 were stored.
     */
    private boolean eqDataStringToShort() {
        String EqDataStringVar = null;

        OLog.v(TAG, "Converting EQ data from String to Short.");

        EqDataStringVar = EqObSpkrArr + " " +
                EqObEpArr + " " +
                EqObHeadsetArr + " " +
                EqObBtHeadsetArr + " " +
                EqObDefaultArr + " " +
                EqIbSpkrArr + " " +
                EqIbEpArr + " " +
                EqIbHeadsetArr + " " +
                EqIbBtHeadsetArr + " " +
                EqIbDefaultArr;

        EqDataStringVar = EqDataStringVar.toUpperCase();

        // The fields are cleared before converting so the next source starts empty; a later row
        // that parses nothing cannot reuse these values.
        EqIbDefaultArr = null;
        EqIbBtHeadsetArr = null;
        EqIbHeadsetArr = null;
        EqIbEpArr = null;
        EqIbSpkrArr = null;
        EqObDefaultArr = null;
        EqObBtHeadsetArr = null;
        EqObHeadsetArr = null;
        EqObEpArr = null;
        EqObSpkrArr= null;

        // Only single spaces separate tokens. Repeated spaces give empty tokens that the length
        // check drops, while tabs, newlines or commas stay inside a token, which then fails to
        // parse and is not counted.
        String w[] = EqDataStringVar.split(" ");
        int i = 0;

        for (String s : w) {
            if (i < EQ_DATA_BUFFER_LENGTH) {
                // A token needs the 0X prefix and at least four characters after it; e.g. 0x12 is
                // skipped silently and not counted.
                if ((s.length() >= 6) && (s.startsWith("0X"))) {
                    try {
                        // The hex is parsed as an int and narrowed to short, keeping the low 16
                        // bits: 0x7FFF gives 32767, 0xFFFF gives -1, and 0x12345 gives 0x2345 =
                        // 9029. A value beyond the int range or a non-hex character throws; the
                        // token is logged and not counted.
                        shortEqDataBuffer[i] = (short) Integer.parseInt(
                                s.substring(2), 16);
                        i++;
                    } catch (Exception ex) {
                        OLog.e(TAG, "Error with exception " + ex);
                    }
                }
            } else {
                // Tokens past the 130th are ignored, so a longer list still succeeds.
                break;
            }
        }

        if (i == EQ_DATA_BUFFER_LENGTH) {
            return true;
        }

        // On failure the buffer holds a mix of new and earlier values, but it is not sent.
        OLog.e(TAG, "Wrong xml file without enough data: " + i);
        return false;
    }

    /*
     * Set the active audio accessory in the native layer when server tuning
     * data is present, and warn if the SD card tuning file for the active
     * vocoder is missing.
     */
    public void updateActiveAudioAccessory(int deviceType) {
        // Without a context nothing is checked or sent.
        if (mContext == null) {
            return;
        }

        // Only the plain tuning_eq.xml name gates the accessory call below; the _1 variant and
        // other vocoders' files are not checked here.
        File dir = mContext.getFilesDir();
        File server_file = new File(dir, file_names_table[0][0]);
        // This starting value is always replaced, since every switch branch assigns the variable.
        int audioDeviceAccessory = AUD_IPC_BT_HEADSET; /* AUD_IPC_BT_HEADSET; */
        int vocoder_index = 0;

        /* map the device type to the native accessory code */
        switch (deviceType) {
            case MDTAudioSystem.DEVICE_OUT_EARPIECE:
                audioDeviceAccessory = AUD_IPC_HANDSET;
                break;
            case MDTAudioSystem.DEVICE_OUT_SPEAKER:
                audioDeviceAccessory = AUD_IPC_INTERNAL_SPEAKER_PHONE;
                break;
            case MDTAudioSystem.DEVICE_OUT_WIRED_HEADSET:
                audioDeviceAccessory = AUD_IPC_HEADSET;
                break;
            case MDTAudioSystem.DEVICE_OUT_BLUETOOTH_SCO:
            case MDTAudioSystem.DEVICE_OUT_BLUETOOTH_A2DP:
                audioDeviceAccessory = AUD_IPC_BT_HEADSET;
                break;
            default:
                audioDeviceAccessory = AUD_IPC_ACCESSORY_MAX;
                break;
        }

        File sdcardFile = new File(
                DeviceProfile.getStoragePath());
        // Only the first row's SD name decides whether the SD tuning check runs at all.
        File sdcard_file = new File(sdcardFile, file_names_table[0][1]);

        /* Warn when SD card tuning is used but the file for the active vocoder is missing */
        if (sdcard_file.exists()) {
            // Finds the position of the highest set bit of the active vocoder value and uses it as
            // the table row. For example, 1 gives row 0, 2 gives row 1, 4 gives row 2 (4 shifts to
            // 2, then 1, then 0, with two increments), and 16 gives row 4. Zero and one both give
            // row 0. The highest set bit must be at most bit 4 because the table has five rows.
            int vocoder = MDTAudioSystem.getInstance().getActiveVocoder();
            vocoder >>= 1;
            while (vocoder > 0) {
                vocoder_index++;
                vocoder >>= 1;
            }
            OLog.v(TAG, "Active vocoder = "
                    + MDTAudioSystem.getInstance().getActiveVocoder());

            File validFile = new File(sdcardFile,
                    file_names_table[vocoder_index][1]);
            // Only a warning is shown; no file is reloaded here.
            if (!validFile.exists()) {
                Toast.makeText(
                        mContext,
                        file_names_table[vocoder_index][1]
                                + " does not exist in SD card. Using tuning values from server instead.",
                        Toast.LENGTH_LONG).show();
            }
        }

        // The accessory is reported only when the downloaded tuning_eq.xml exists in app storage;
        // e.g. a speaker device sends code 0 and an unlisted device type sends 28.
        if (server_file.exists()) {
            NdmClient.setActiveAudioAccessory(audioDeviceAccessory);
        }
    }

    /**
     * Reflects AudioTest_Config.xml only after loadEQValues has read it on the downloaded-file
     * path; until then it returns false.
     */
    public boolean isBluetoothDisabled() {
        return mBluetoothDisabled;
    }

    /**
     * Follows the same rule as the Bluetooth flag: false until the settings file is read with
     * Volume_Boost_Supported set to something other than true.
     */
    public boolean isVolBoostDisabled() {
        return mVolBoostDisabled;
    }
}
