package com.motorola.ptt.frameworks.dispatch.iden;

import android.text.TextUtils;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppAccount;

import java.util.regex.Pattern;

/**
 * Dispatch numbers (UFMI, "urban*fleet*member") and their XMPP form ("ufmi@domain"). Short forms
 * typed by the user ("member", "fleet*member") are completed with the user's own urban and fleet,
 * parsed once from the own dispatch id until resetParserPrivateIdFlag is called.
 */
public final class DispatchNumberUtils {
    private static final Pattern UFMI = Pattern.compile("^\\d+\\*\\d+\\*\\d+$");
    private static final Pattern FLEET_MEMBER = Pattern.compile("^\\d+\\*\\d+$");
    private static final Pattern MEMBER = Pattern.compile("^\\d+$");

    private static boolean sPrivateIdParsed;
    private static String sOwnUrban;
    private static String sOwnFleet;

    private DispatchNumberUtils() {
    }

    public static boolean isValidUfmi(String ufmi) {
        return ufmi != null && UFMI.matcher(ufmi).matches();
    }

    public static boolean isUrbanPresent(String ufmi) {
        // This is the same test as isValidUfmi: the urban counts as present only in a full
        // three-part number.
        return isValidUfmi(ufmi);
    }

    /** The user's own urban id, or null while the own dispatch id is unknown. */
    public static String getOwnUrbanId() {
        parsePrivateId();
        return sOwnUrban;
    }

    /** "member" and "fleet*member" get the own urban (and fleet); anything else is kept. */
    public static String amendNumberToDispatchNumber(String number) {
        if (number == null) {
            return null;
        }
        String n = number.trim();
        parsePrivateId();
        if (sOwnUrban == null) {
            // Until the own id is known, numbers come back trimmed but not completed.
            return n;
        }
        if (MEMBER.matcher(n).matches()) {
            // For example, with own id "12*345*6", "7" becomes "12*345*7" and "99*7" becomes
            // "12*99*7".
            return sOwnUrban + '*' + sOwnFleet + '*' + n;
        }
        if (FLEET_MEMBER.matcher(n).matches()) {
            return sOwnUrban + '*' + n;
        }
        return n;
    }

    /** Makes the own id be parsed again (e.g. after the account changed). */
    public static synchronized void resetParserPrivateIdFlag() {
        sPrivateIdParsed = false;
        sOwnUrban = null;
        sOwnFleet = null;
    }

    private static synchronized void parsePrivateId() {
        // The flag is set only after a valid own id has been read, so each call tries again until
        // the id is known.
        if (sPrivateIdParsed) {
            return;
        }
        MainApp app = MainApp.getInstance();
        Dispatch dispatch = app != null ? app.getIpDispatch() : null;
        String own = dispatch != null ? dispatch.getDispatchId() : null;
        if (isValidUfmi(own)) {
            String[] parts = own.split("\\*");
            sOwnUrban = parts[0];
            sOwnFleet = parts[1];
            sPrivateIdParsed = true;
        }
    }

    public static String getJidFromUfmi(String ufmi) {
        // Null, empty and any value already containing '@' come back unchanged.
        if (TextUtils.isEmpty(ufmi) || ufmi.indexOf('@') >= 0) {
            return ufmi;
        }
        return ufmi + "@" + XmppAccount.getDomain();
    }

    /** Drops everything from the first '@' ("1*2*3@host/res" gives "1*2*3"). */
    public static String getUfmiFromJid(String jid) {
        if (jid == null) {
            return null;
        }
        int at = jid.indexOf('@');
        return at >= 0 ? jid.substring(0, at) : jid;
    }

    /** Each part as a big-endian 32-bit value: 12 bytes. */
    public static byte[] encodeUfmiId(int urban, int fleet, int member) {
        int[] parts = {urban, fleet, member};
        byte[] out = new byte[12];
        for (int p = 0; p < 3; p++) {
            for (int i = 0; i < 4; i++) {
                // For example, urban 258 gives the bytes 0, 0, 1, 2. Negative values are written
                // as two's complement.
                out[p * 4 + i] = (byte) (parts[p] >>> (24 - i * 8));
            }
        }
        return out;
    }

    /** The "*"-joined parts of big-endian 32-bit values; null when not whole 4-byte parts. */
    public static String decodeUfmiId(byte[] ufmi) {
        // Any multiple of 4 bytes is accepted, so 8 bytes give two parts. A part whose first byte
        // is 0x80 or higher decodes as a negative number.
        if (ufmi == null || ufmi.length == 0 || ufmi.length % 4 != 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int p = 0; p < ufmi.length / 4; p++) {
            int value = 0;
            for (int i = 0; i < 4; i++) {
                value = (value << 8) | (ufmi[p * 4 + i] & 0xFF);
            }
            if (p > 0) {
                sb.append('*');
            }
            sb.append(value);
        }
        return sb.toString();
    }
}
