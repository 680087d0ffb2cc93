/*
 * Builds and parses a compact binary contact card for the user's own profile. An instance gets its
 * data either from the local database profile (no-argument constructor) or by parsing card bytes,
 * and in both cases ends up as a name plus three ordered lists of PTT, phone and email items.
 * toIcard turns those lists back into bytes: a two-byte header, a length-prefixed UTF-16 name, an
 * entry count, then for each entry a type byte, a plus flag, a length byte and the data. The
 * parsing constructor reads the same layout, and toProfile maps the lists onto the Profile model.
 * The inner item classes share a base whose writeToIcard emits one entry, with each subclass
 * supplying its wire type and bytes.
 */
package com.motorola.ptt.frameworks.audio;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.database.AppDatabase;
import com.motorola.ptt.frameworks.dispatch.iden.DispatchNumberUtils;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.util.Base64;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.model.profile.Email;
import com.motorola.ptt.model.profile.Phone;
import com.motorola.ptt.model.profile.Profile;
import com.motorola.ptt.model.profile.ProfileView;
import com.motorola.ptt.model.profile.Ufmi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

/**
 * iCARD structure definition. The vCard name is stored as Unicode, two octets
 * representing one character, with a maximum of 20 characters.
 */
public class VMyInfo {

    public static final String TAG = VMyInfo.class.getSimpleName();

    /**
     * Local PTT types as PttItem defines them; PttItem.getIcardType maps 1, 2 and 3 to
     * ICARD_PRIVATE, ICARD_PRIVATE2 and ICARD_PRIVATE_WIFI on the wire.
     */
    public static final int TYPE_PTT1 = PttItem.PTT1;
    public static final int TYPE_PTT2 = PttItem.PTT2;
    public static final int TYPE_WIFI = PttItem.PTT_WIFI;

    public static final int PTT_NUMBER_COLUMN = 1;
    public static final int CONTACT_NAME_COLUMN = 1;
    public static final int PTT_IS_SUPER_PRIMARY_COLUMN = 2;

    /**
     * ICARD_INVALID marks an item with no wire type, and toIcard leaves such items out.
     * ICARD_VCARD is the first byte toIcard writes; the parsing constructor skips it together with
     * the size byte that follows.
     */
    public static final int ICARD_INVALID = -1;
    public static final int ICARD_NULL = 0xFF;
    public static final int ICARD_VCARD = 0xFE;

    /**
     * Wire codes for the type byte of each card entry. The parser keeps 1, 14 and 24 as PTT items,
     * 10 and 15 as emails, and 0, 2 to 6 and 9 as phones; entries of any other type are read and
     * dropped.
     */
    public static final int ICARD_MAIN = 0;
    public static final int ICARD_PRIVATE = 1;
    public static final int ICARD_HOME = 2;
    public static final int ICARD_WORK = 3;
    public static final int ICARD_MOBILE = 4;
    public static final int ICARD_FAX = 5;
    public static final int ICARD_PAGER = 6;
    public static final int ICARD_TALKGROUP = 7;
    public static final int ICARD_CHAT = 8;
    public static final int ICARD_OTHER = 9;
    public static final int ICARD_EMAIL = 10;
    public static final int ICARD_HUB = 11;
    public static final int ICARD_SDG = 12;
    public static final int ICARD_SCR_PRIVATE = 13;
    public static final int ICARD_PRIVATE2 = 14;
    public static final int ICARD_EMAIL2 = 15;
    public static final int ICARD_MSG_GROUP = 16;
    public static final int ICARD_UNKNOWN = 25;
    public static final int ICARD_PRIVATE_WIFI = 24;

    /**
     * Limit in characters, not bytes: writeVCardName writes at most 20 characters, which is 40
     * bytes. ICARD_PB_TYPE_MAX_NUM appears in this class only as a key that toIcard pre-fills.
     */
    public static final int VCARD_NAME_MAX_LENGTH = 20;
    public final static int ICARD_PB_TYPE_MAX_NUM = 26;

    /**
     * Both constructors set this, and getName and toIcard rely on it being present.
     */
    PersonInfo mPerson;
    /**
     * Order in these lists matters: toProfile reads only indices 0 and 1, and toIcard keeps the
     * first item of each wire type unless a later primary item replaces it.
     */
    final ArrayList<PhoneItem> mPhoneEntries = new ArrayList<PhoneItem>();
    final ArrayList<ContactMethodItem> mContactMethodsEntries =
            new ArrayList<ContactMethodItem>();
    final ArrayList<PttItem> mPttEntries = new ArrayList<PttItem>();

    /**
     * Needs the MainApp instance and its dispatch id, because loadMyProfile reads the profile for
     * that id from the database.
     */
    public VMyInfo() {
        loadMyProfile();
    }

    public VMyInfo(byte[] vcard) {
        ByteArrayInputStream bis = new ByteArrayInputStream(vcard);
        // Skips the two header bytes toIcard writes, the ICARD_VCARD marker and the size byte, so
        // the stream starts at the name length.
        bis.skip(2);
        mPerson = new PersonInfo(bis);

        // ByteArrayInputStream.read returns -1 once the bytes run out, so a card that ends right
        // after the name gives a negative count and the loop does not run.
        int phoneNums = bis.read();
        for (int i = 0; i < phoneNums; i++) {
            int type = bis.read();
            int plus = bis.read();
            // A negative length means the stream ended mid-entry; the loop stops and keeps the
            // entries already read.
            int len = bis.read();
            if (len < 0) {
                break;
            }
            byte[] buff = new byte[len];
            // If fewer than len bytes remain, the rest of buff stays zero.
            bis.read(buff, 0, len);
            // PTT entries are kept only when their decoded UFMI is valid, while emails and phones
            // are kept as read. Other types fall through and are dropped, with their bytes already
            // consumed.
            switch (type) {
            case ICARD_PRIVATE:
            case ICARD_PRIVATE2:
            case ICARD_PRIVATE_WIFI:
                PttItem ptt = new PttItem(type, plus, buff);
                if (ptt.isValidEntry()) {
                    mPttEntries.add(ptt);
                }
                break;
            case ICARD_EMAIL:
            case ICARD_EMAIL2:
                ContactMethodItem cm = new ContactMethodItem(type,plus,buff);
                mContactMethodsEntries.add(cm);
                break;
            case ICARD_MAIN:
            case ICARD_HOME:
            case ICARD_WORK:
            case ICARD_MOBILE:
            case ICARD_FAX:
            case ICARD_PAGER:
            case ICARD_OTHER:
                PhoneItem pi = new PhoneItem(type, plus, buff);
                mPhoneEntries.add(pi);
                break;
            }
        }
    }

    /**
     * The name is always filled, but the other fields are filled only when at least one PTT entry
     * exists; without one the profile holds just the name. The first PTT number becomes the
     * profile's UFMI and is passed alongside every phone, email and extra UFMI created here. Only
     * the first two phones and the first two emails are copied, and the UFMI list receives only
     * the second PTT entry, so with three PTT entries the third is ignored.
     */
    public Profile toProfile() {
        Profile profile = new Profile();
        profile.setName(getName());
        if (mPttEntries.size() > 0) {
            profile.setUfmi(mPttEntries.get(0).getData());

            List<Ufmi> ufmis = new ArrayList<Ufmi>();
            if (mPttEntries.size() > 1) {
                PttItem ptt = mPttEntries.get(1);
                ufmis.add(new Ufmi(null, profile.getUfmi(), ptt.getData()));
            }

            List<Phone> phones = new ArrayList<Phone>();
            if (mPhoneEntries.size() > 0) {
                PhoneItem mob = mPhoneEntries.get(0);
                phones.add(new Phone(null, profile.getUfmi(), mob.getData(),
                        mob.getType()));
            }
            if (mPhoneEntries.size() > 1) {
                PhoneItem work = mPhoneEntries.get(1);
                phones.add(new Phone(null, profile.getUfmi(), work.getData(),
                        work.getType()));
            }

            List<Email> emails = new ArrayList<Email>();

            if (mContactMethodsEntries.size() > 0) {
                ContactMethodItem privateEmail = mContactMethodsEntries
                        .get(0);
                emails.add(new Email(null, profile.getUfmi(), privateEmail
                        .getData(), privateEmail.getType()));
            }

            if (mContactMethodsEntries.size() > 1) {
                ContactMethodItem hubEmail = mContactMethodsEntries
                        .get(1);
                emails.add(new Email(null, profile.getUfmi(), hubEmail
                        .getData(), hubEmail.getType()));
            }
            profile.setUfmis(ufmis);
            profile.setPhones(phones);
            profile.setEmails(emails);
        }
        return profile;
    }

    /**
     * Base64 text of the same bytes toIcard returns.
     */
    public String toIcardStr() {
        return Base64.encodeBytes(toIcard());
    }

    /**
     * Items go into ptxArray in the order phones, PTT, emails. The first item of each wire type
     * takes a slot, and a later phone or PTT item of the same type that is marked primary takes
     * over that slot. For example, two HOME phones where the second is primary leave only the
     * second. Emails never replace an earlier email.
     */
    public byte[] toIcard() {
        HashMap<Integer, Boolean> icard_type = new HashMap<Integer, Boolean>();
        ArrayList<PtxInfoGetterBase> ptxArray = new ArrayList<PtxInfoGetterBase>();

        // Every wire type an item can report, apart from ICARD_INVALID, is put in the map first,
        // so the lookups below always find a Boolean.
        icard_type.put(ICARD_MAIN, false);
        icard_type.put(ICARD_PRIVATE, false);
        icard_type.put(ICARD_HOME, false);
        icard_type.put(ICARD_WORK, false);
        icard_type.put(ICARD_MOBILE, false);
        icard_type.put(ICARD_FAX, false);
        icard_type.put(ICARD_PAGER, false);
        icard_type.put(ICARD_TALKGROUP, false);
        icard_type.put(ICARD_CHAT, false);
        icard_type.put(ICARD_OTHER, false);
        icard_type.put(ICARD_EMAIL, false);
        icard_type.put(ICARD_HUB, false);
        icard_type.put(ICARD_SDG, false);
        icard_type.put(ICARD_SCR_PRIVATE, false);
        icard_type.put(ICARD_PRIVATE2, false);
        icard_type.put(ICARD_EMAIL2, false);
        icard_type.put(ICARD_MSG_GROUP, false);
        icard_type.put(ICARD_UNKNOWN, false);
        icard_type.put(ICARD_PRIVATE_WIFI, false);
        icard_type.put(ICARD_PB_TYPE_MAX_NUM, false);
        icard_type.put(ICARD_VCARD, false);
        icard_type.put(ICARD_NULL, false);
        
        for (int i = 0; i < mPhoneEntries.size(); i++) {
            PhoneItem phone = mPhoneEntries.get(i);

            if (null != phone) {
                int type = phone.getIcardType();
                if (ICARD_INVALID != type) {
                    // booleanValue needs a non-null entry, which the pre-filled map provides for
                    // every type a PhoneItem reports.
                    boolean found = icard_type.get(type).booleanValue();
                    if (!found) {
                        ptxArray.add(phone);
                        icard_type.put(type, true);
                    } else if (found && phone.isPrimary) {
                        for (int j = 0; j < ptxArray.size(); j++) {
                            if (ptxArray.get(j).getIcardType() == type) {
                                ptxArray.set(j, phone);
                                break;
                            }
                        }
                    }
                }
            }
        }

        for (int i = 0; i < mPttEntries.size(); i++) {
            PttItem ptt = mPttEntries.get(i);

            if (null != ptt) {
                int type = ptt.getIcardType();
                if (ICARD_INVALID != type) {
                    boolean found = icard_type.get(type).booleanValue();
                    if (!found) {
                        ptxArray.add(ptt);
                        icard_type.put(type, true);
                    } else if (found && ptt.isPrimary) {
                        for (int j = 0; j < ptxArray.size(); j++) {
                            if (ptxArray.get(j).getIcardType() == type) {
                                ptxArray.set(j, ptt);
                                break;
                            }
                        }
                    }
                }
            }
        }

        // Emails follow a first-wins rule with no primary override; a second home email is left
        // out.
        for (int i = 0; i < mContactMethodsEntries.size(); i++) {
            ContactMethodItem cm = mContactMethodsEntries.get(i);
            int type = cm.getIcardType();

            if (ICARD_INVALID != type) {
                boolean found = icard_type.get(type).booleanValue();
                if (!found) {
                    ptxArray.add(cm);
                    icard_type.put(type, true);
                }
            }
        }
        
        // Header: ICARD_VCARD, then a size byte left at 0, which the parser skips unread.
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        os.write(ICARD_VCARD);
        // Info size
        os.write(0);
        // Person Info
        writeVCardName(os, mPerson.getData());
        // Ptt Info
        os.write(ptxArray.size());
        // The count byte just written holds ptxArray.size(), and ByteArrayOutputStream.write(int)
        // keeps only its low 8 bits. Each entry then writes itself through writeToIcard.
        for (int j = 0; j < ptxArray.size(); j++) {
            ptxArray.get(j).writeToIcard(os);
        }
        return os.toByteArray();
    }

    /**
     * Reads the profile stored for the current dispatch id. With no row, the name is empty and all
     * lists stay empty. Only the primary UFMI, the UFMI at index 1, the first two phones and the
     * first two emails are taken. Each is taken only if its text is non-empty, and phones and
     * emails also need a non-null type.
     */
    protected void loadMyProfile() {
        OLog.w(TAG, "Load myinfo");
        final MainApp context = MainApp.getInstance();
        AppDatabase appDatabase = AppDatabase.getInstance(context);
        String dispatchId = context.getIpDispatch().getDispatchId();
        ProfileView profileView = appDatabase.profileDao().selectProfile(dispatchId);
        // The ternary keeps mPerson non-null even when no profile row exists.
        mPerson = new PersonInfo(profileView != null ? profileView.getProfile().getName() : "");
        if (profileView != null) {
            String ptt1 = profileView.getProfile().getUfmi();
            if (!TextUtils.isEmpty(ptt1)) {
                PttItem pt = new PttItem(TYPE_PTT1, ptt1);
                mPttEntries.add(pt);
            }

            // Index 0 of the UFMI list is not read here. The primary UFMI comes from the profile
            // itself, and the entry at index 1 becomes PTT2.
            if (profileView.getUfmis().size() > 1) {
                Ufmi ufmi = profileView.getUfmis().get(1);
                if (!TextUtils.isEmpty(ufmi.getUfmi())) {
                    PttItem pt = new PttItem(TYPE_PTT2, ufmi.getUfmi());
                    mPttEntries.add(pt);
                }
            }

            if (profileView.getPhones().size() > 0) {
                Phone mainPhone = profileView.getPhones().get(0);
                // The type is checked for null before it goes to an int parameter, where unboxing
                // a null would throw.
                if (!TextUtils.isEmpty(mainPhone.getNumber()) && mainPhone.getType() != null) {
                    PhoneItem pi = new PhoneItem(mainPhone.getNumber(), mainPhone.getType());
                    mPhoneEntries.add(pi);
                }
            }

            if (profileView.getPhones().size() > 1) {
                Phone privatePhone = profileView.getPhones().get(1);
                if (!TextUtils.isEmpty(privatePhone.getNumber()) && privatePhone.getType() != null) {
                    PhoneItem pi = new PhoneItem(privatePhone.getNumber(), privatePhone.getType());
                    mPhoneEntries.add(pi);
                }
            }

            if (profileView.getEmails().size() > 0) {
                Email email = profileView.getEmails().get(0);
                if (!TextUtils.isEmpty(email.getEmail()) && email.getType() != null) {
                    // The stored email type is passed through as the ContactMethodItem type. Only
                    // TYPE_HOME_EMAIL (1) and TYPE_WORK_EMAIL (2) later map to wire types, and
                    // toIcard drops any other value.
                    ContactMethodItem email_private = new ContactMethodItem(ContactMethodItem.KIND_EMAIL, email.getType(), email.getEmail());
                    mContactMethodsEntries.add(email_private);
                }
            }

            if (profileView.getEmails().size() > 1) {
                Email email = profileView.getEmails().get(1);
                if (!TextUtils.isEmpty(email.getEmail()) && email.getType() != null) {
                    ContactMethodItem email_private = new ContactMethodItem(ContactMethodItem.KIND_EMAIL, email.getType(), email.getEmail());
                    mContactMethodsEntries.add(email_private);
                }
            }
        }
    }

    public String getName() {
        return mPerson.getData();
    }

    /**
     * True when every PTT entry passes isValidEntry, including when there are none; phones and
     * emails are not checked. Parsed PTT entries were already filtered, so this mainly tests the
     * ones loaded from the profile.
     */
    public boolean isValid() {
        boolean rst = false;
        for (int i = 0; i < mPttEntries.size(); i++) {
            if (!mPttEntries.get(i).isValidEntry()) {
                return rst;
            }
        }
        rst = true;
        return rst;
    }

    /*
     * Each UFMI part is stored as a big-endian 32-bit value; missing leading
     * parts are filled with "0*".
     */
    private String decodeUfmiId(byte[] iCardPhone) {
        // Bytes past a multiple of four are ignored. nextValue is not reset for each group, but
        // four 8-bit shifts push the previous 32 bits out of the int entirely. Each group is read
        // as a signed int, so a group with its top bit set prints as a negative number. Example:
        // 00 00 00 2A 00 00 00 07 gives "42*7", which the padding below turns into "0*42*7".
        int numOfInt32 = iCardPhone.length / 4;
        StringBuilder rawNum = new StringBuilder();
        int nextValue = 0;
        for (int i = 0; i < numOfInt32; i++) {
            byte[] tmp = new byte[4];
            System.arraycopy(iCardPhone, i * 4, tmp, 0, 4);
            for (int j = 0; j < 4; ++j) {
                int c = tmp[j] & 0xFF;
                nextValue = (nextValue << 8) | c;
            }

            if (i > 0) {
                rawNum.append("*");
            }
            rawNum.append(nextValue);
        }

        // Pads the result to three parts: one group gives "0*0*N", and an empty array gives
        // "0*0*0*".
        if (numOfInt32 < 3) {
            for (int j = 0; j < (3 - numOfInt32); j++) {
                rawNum.insert(0, "0*");
            }
        }

        return rawNum.toString();
    }

    /*
     * Encodes each "*"-separated UFMI part as a big-endian 32-bit value.
     */
    private byte[] encodeUfmiId(String ufmi) {
        // StringTokenizer skips empty parts, so "1**2" encodes the same as "1*2". Each part must
        // parse as an int. A non-numeric or out-of-range part, or any other exception, makes the
        // result null instead of a partial array. Example: "1*23*456" gives 12 bytes, 00 00 00 01
        // 00 00 00 17 00 00 01 C8.
        try {
            StringTokenizer tokenizer = new StringTokenizer(ufmi, "*", false);
            // init the bytecodes array which will store the UFMI
            byte[] iCardId = new byte[tokenizer.countTokens() * 4];
            int indexInArrays = 0;
            while (tokenizer.hasMoreTokens()) {
                int bytes = Integer.parseInt(tokenizer.nextToken());
                // Shift has lower precedence than subtraction, so the shift amounts are 24, 16, 8
                // and 0, most significant byte first.
                for (int i = 0; i < 4; ++i) {
                    // pickup 8bits from MSB to LSB , stored in
                    // the iCardId array
                    iCardId[indexInArrays] = (byte) (bytes >>> 24 - i * 8);
                    ++indexInArrays;
                }
            }

            return iCardId;
        } catch (Exception e) {
            // if there is any error (invalid format the returned Code will be
            // null)
            return null;
        }
    }

    /**
     * Only support BMP characters
     * @param str
     * @return the byte code
     */
    private byte[] getUnicodeArray(String str) {
        // The encoder's first two bytes are its byte order mark and are dropped, and each
        // following pair is swapped. A big-endian encoding such as FE FF 00 41 for "A" becomes 41
        // 00, which is the order getStringFromUnicode reads back. Any exception is logged and
        // leaves the empty array as the result.
        byte[] tmp = new byte[0];
        try {
            byte[] tmp1 = str.getBytes("unicode");
            tmp = new byte[tmp1.length - 2];
            for (int i = 2; i < tmp1.length; i += 2) {
                tmp[i - 2] = tmp1[i + 1];
                tmp[i - 1] = tmp1[i];
            }
        } catch (Exception e) {
            OLog.e(TAG,e.getMessage());
        }
        return tmp;
    }



    /**
     * A trailing odd byte is dropped. A little-endian byte order mark FF FE is prefixed and the
     * pairs are copied in their stored order. Carriage returns are removed from the result. The result is null
     * only if the charset is unsupported.
     */
    private String getStringFromUnicode(byte[] str) {
        String ret = null;
        // Clearing the low bit rounds down, for example from 5 to 4, so the copy loop never reads
        // past the array.
        int evenLength = str.length & ~1;
        // two extra bytes for the byte order mark
        byte[] unicodeBytes = new byte[evenLength + 2];

        // add byte order mark
        unicodeBytes[0] = (byte) 0xFF;
        unicodeBytes[1] = (byte) 0xFE;
        for (int i = 0; i < evenLength; i += 2) {
            unicodeBytes[i + 2] = str[i];
            unicodeBytes[i + 3] = str[i + 1];
        }

        try {
            // The prefixed FF FE mark makes the UTF-16 decoder read each pair low byte first, so
            // 41 00 decodes to "A".
            ret = new String(unicodeBytes, "unicode");
            ret = ret.replaceAll("\\r", "");
        } catch (UnsupportedEncodingException e) {
            OLog.e(TAG,e.getMessage());
        }
        return ret;
    }

    /**
     * 
     * @param os
     * @param name
     * @return true if success, otherwise false
     */
    private boolean writeVCardName(ByteArrayOutputStream os, String name) {
        // A null or empty name is written as a single zero length byte. Otherwise the length byte
        // counts characters after truncation to 20, followed by two bytes per character; for
        // example, "Bob" gives 03 followed by six bytes. The result is false only for a null
        // stream, and toIcard ignores it.
        if (os == null)
            return false;

        if ((null == name) || ("".equals(name))) {
            os.write(0);
        } else {
            if (VCARD_NAME_MAX_LENGTH < name.length()) {
                name = name.substring(0, VCARD_NAME_MAX_LENGTH);
            }

            os.write(name.length());

            byte[] buffer = getUnicodeArray(name);
            // ByteArrayOutputStream.write(byte[]) is inherited from OutputStream, which declares
            // IOException, hence the catch.
            try {
                os.write(buffer);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * PTT number item. type holds the local PTT1, PTT2 or PTT_WIFI value, not the wire code.
     */
    class PttItem extends PtxInfoGetterBase {
        public static final int PTT1 = 1;
        public static final int PTT2 = 2;
        public static final int PTT_WIFI = 3;

        private final int type;
        private String number;
        public boolean isPrimary = false;

        /**
         * Items built from the profile are marked primary, so in toIcard they replace an earlier
         * PTT item of the same wire type. A null number becomes "".
         */
        public PttItem(int type, String number) {
            this.type = type;
            this.number = number;
            if (number == null) {
                this.number = "";
            }
            isPrimary = true;
        }

        /**
         * Parsed items keep isPrimary false. The bytes are decoded by decodeUfmiId. With plus ==
         * 1, the first character of the decoded text is removed, and the result then goes through
         * DispatchNumberUtils.amendNumberToDispatchNumber.
         */
        public PttItem(int icardType, int plus, byte[] ufmiData) {
            this.type = getTypeFromIcard(icardType);
            String number = decodeUfmiId(ufmiData);
            if (plus == 1) {
                number = number.substring(1);
            }
            this.number = DispatchNumberUtils.amendNumberToDispatchNumber(number);
        }

        /**
         * Maps the local type to its wire code. An unknown type yields ICARD_INVALID, and toIcard
         * skips the item.
         */
        @Override
        public int getIcardType() {
            switch (this.type) {
            case PTT1:
                return ICARD_PRIVATE;
            case PTT2:
                return ICARD_PRIVATE2;
            case PTT_WIFI:
                return ICARD_PRIVATE_WIFI;
            default:
                return ICARD_INVALID;
            }
        }

        @Override
        public boolean isValidEntry() {
            return DispatchNumberUtils.isValidUfmi(number);
        }

        @Override
        public String getData() {
            return number;
        }

        /**
         * Null when encodeUfmiId cannot parse the number; writeToIcard then writes only the type
         * and plus bytes, with no length or data.
         */
        @Override
        public byte[] getIcardData() {
            return encodeUfmiId(number);
        }

        @Override
        public int getType() {
            return type;
        }

        /**
         * Reverse of getIcardType. The parse constructor calls it only with the three PTT wire
         * types, and anything else gives ICARD_INVALID.
         */
        public int getTypeFromIcard(int icardType) {
            switch (icardType) {
            case ICARD_PRIVATE:
                return TYPE_PTT1;
            case ICARD_PRIVATE2:
                return TYPE_PTT2;
            case ICARD_PRIVATE_WIFI:
                return TYPE_WIFI;
            }
            return ICARD_INVALID;
        }
    }

    /**
     * Phone number item. type holds one of the local constants HOME through OTHER, translated to
     * and from wire codes by getIcardType and getTypeFromIcard. HOME_FAX pairs with ICARD_MAIN and
     * WORK_FAX with ICARD_FAX, and both pairings survive a write followed by a read.
     */
    class PhoneItem extends PtxInfoGetterBase {
        public static final int HOME = 1;
        public static final int MOBILE = 2;
        public static final int WORK = 3;
        public static final int WORK_FAX = 4;
        public static final int HOME_FAX = 5;
        public static final int PAPER = 6;
        public static final int OTHER = 7;

        /**
         * Cap in characters on the number written to the card, applied after any leading "+" is
         * removed.
         */
        public static final int PHONE_NUMBER_MAX_LENGTH = 64;

        private final int type;
        private String number;
        /**
         * Cache of the wire type, filled on the first successful getIcardType call.
         */
        private int icardType = ICARD_INVALID;
        private String mPrefix = null;

        public boolean isPrimary;

        public PhoneItem(String number, int type) {
            // PhoneNumberUtils.stripSeparators removes separator characters such as spaces and
            // dashes, and null becomes "", so number is never null.
            this.number = PhoneNumberUtils.stripSeparators(number == null ? ""
                    : number);
            this.type = type;
        }

        /**
         * The bytes are decoded with the platform default charset. With plus == 1 the leading
         * "+" is restored.
         */
        public PhoneItem(int icardType, int plus, byte[] phoneData) {
            // Wire codes outside the phone set give OTHER. Example: data "15551234" with plus 1
            // gives "+15551234".
            this.type = getTypeFromIcard(icardType);
            this.number = new String(phoneData);
            if (plus == 1 && number.length() > 0) {
                this.number = "+" + number;
            }
        }

        @Override
        public boolean isValidEntry() {
            // writeToIcard writes nothing for an item with an empty number.
            return number != null && number.length() > 0;
        }

        public String getPhonePrefix() {
            return mPrefix;
        }

        @Override
        public int getIcardType() {
            // Once a known type is mapped, the code is stored in icardType and later calls return
            // it directly. An unknown type leaves ICARD_INVALID and is mapped again on each call.
            if (this.icardType == ICARD_INVALID) {
                switch (this.type) {
                case MOBILE:
                    icardType = ICARD_MOBILE;
                    return icardType;
                case HOME:
                    icardType = ICARD_HOME;
                    return icardType;
                case WORK:
                    icardType = ICARD_WORK;
                    return icardType;
                case HOME_FAX:
                    icardType = ICARD_MAIN;
                    return icardType;
                case WORK_FAX:
                    icardType = ICARD_FAX;
                    return icardType;
                case PAPER:
                    icardType = ICARD_PAGER;
                    return icardType;
                case OTHER:
                    icardType = ICARD_OTHER;
                    return icardType;
                default:
                    icardType = ICARD_INVALID;
                    break;
                }
            }
            return icardType;
        }

        @Override
        public String getData() {
            return number;
        }

        @Override
        public byte[] getIcardData() {
            // The leading "+" is dropped here because writeToIcard records it in the plus flag,
            // and the parse constructor puts it back. Example: "+15551234" writes flag 1 and the 8
            // bytes of "15551234". The bytes use the platform default charset.
            String strippedNumber = this.number;
            if (strippedNumber.startsWith("+")) {
                strippedNumber = number.substring(1);
            }

            if (PHONE_NUMBER_MAX_LENGTH < strippedNumber.length()) {
                strippedNumber = strippedNumber.substring(0,
                        PHONE_NUMBER_MAX_LENGTH);
            }
            return strippedNumber.getBytes();
        }

        @Override
        public int getType() {
            return type;
        }
        
        /**
         * The prefix is prepended only when one is set; with mPrefix null, this returns just
         * getData().
         */
        public String getPhoneNumber (){
            return (getPhonePrefix()!=null) ? (getPhonePrefix()+getData()) : getData();
        }

        /**
         * Unknown wire codes fall back to OTHER rather than to an invalid type, so every parsed
         * phone still has a wire type when written again.
         */
        public int getTypeFromIcard(int icardType) {
            switch (icardType) {
            case ICARD_FAX:
                return WORK_FAX;
            case ICARD_MOBILE:
                return MOBILE;
            case ICARD_PAGER:
                return PAPER;
            case ICARD_OTHER:
                return OTHER;
            case ICARD_HOME:
                return HOME;
            case ICARD_MAIN:
                return HOME_FAX;
            case ICARD_WORK:
                return WORK;
            }
            return OTHER;
        }

    }

    /**
     * Email item. kind and type together choose the wire code: only KIND_EMAIL combined with
     * TYPE_HOME_EMAIL or TYPE_WORK_EMAIL maps to ICARD_EMAIL or ICARD_EMAIL2. Anything else is
     * ICARD_INVALID, and toIcard leaves it out.
     */
    class ContactMethodItem extends PtxInfoGetterBase {
        public static final int KIND_EMAIL = 1;
        Uri uri;
        long id;
        boolean isPrimary;
        String label;
        int kind;
        int type;
        String data;
        String auxData;
        public static final int TYPE_HOME_EMAIL = 1;
        public static final int TYPE_WORK_EMAIL = 2;

        @Override
        public int getIcardType() {
            if (kind == KIND_EMAIL) {
                if (TYPE_HOME_EMAIL == this.type) {
                    return ICARD_EMAIL;
                } else if (TYPE_WORK_EMAIL == this.type) {
                    return ICARD_EMAIL2;
                }
            }
            return ICARD_INVALID;
        }
        
        /**
         * Any other wire code leaves kind and type at 0, which getIcardType reports as
         * ICARD_INVALID.
         */
        private void setTypeFromIcard(int icardType) {
            switch (icardType) {
            case ICARD_EMAIL:
                kind  = KIND_EMAIL;
                type = TYPE_HOME_EMAIL;
                break;
            case ICARD_EMAIL2:
                kind = KIND_EMAIL;
                type = TYPE_WORK_EMAIL;
                break;
            default:
                break;
            }
        }

        public ContactMethodItem(int kind, int type, String address) {
            this.kind = kind;
            this.type = type;
            this.data = address;
        }

        /**
         * The data runs up to the first zero byte or the end of the array, decoded with the
         * platform default charset. With bit == 1 the first character is removed, so "+a@b" with
         * flag 1 becomes "a@b". Unlike PhoneItem, getIcardData keeps a leading "+", so
         * writeToIcard sets the flag while the text still carries the "+".
         */
        public ContactMethodItem(int icardType, int bit, byte[] emailData) {
            setTypeFromIcard(icardType);
            int k; 
            for(k = 0; k < emailData.length && emailData[k]!= 0; ++k)
            ;             
             this.data  = new String(emailData, 0, k);
             if (bit == 1 && this.data.length() > 0){
                 this.data = this.data.substring(1);
             }
        }

        @Override
        public String getData() {
            return data;
        }

        @Override
        public byte[] getIcardData() {
            // Bytes in the platform default charset, returned as a new array.
            byte[] buff = this.data.getBytes();
            int length = buff.length;
            byte[] ret = new byte[length];
            System.arraycopy(buff, 0, ret, 0, length);
            return ret;
        }

        @Override
        public int getType() {
            return this.type;
        }
    }

    /**
     * Name holder. The stream constructor reads the layout writeVCardName writes: a length byte
     * counting characters, followed by two bytes per character.
     */
    class PersonInfo extends PtxInfoGetterBase {
        String name;

        public PersonInfo(ByteArrayInputStream is) {
            // Math.max turns the -1 returned at end of stream into 0, giving an empty buffer.
            // Example: a length byte of 3 reads 6 bytes.
            int nameLength = Math.max(is.read(), 0);
            byte[] buff = new byte[2 * nameLength];
            try {
                // read(byte[]) is declared on InputStream with IOException. If fewer bytes remain,
                // the rest of buff stays zero.
                is.read(buff);
            } catch (IOException e) {
                OLog.e(TAG,e.getMessage());
            }
            name = getStringFromUnicode(buff);
        }

        public PersonInfo(String name) {
            this.name = name;
            if (name == null) {
                this.name = "";
            }
        }

        @Override
        public String getData() {
            return name;
        }

        /**
         * Same two-bytes-per-character layout as writeVCardName, but without the length byte or
         * the 20-character cap.
         */
        @Override
        public byte[] getIcardData() {
            return getUnicodeArray(name);
        }

        @Override
        public int getType() {
            return 0;
        }
    }

    /**
     * Defaults for items: valid, wire type 0 and no data. Subclasses override the parts they use,
     * and writeToIcard is shared by all of them.
     */
    class PtxInfoGetterBase {
        public boolean isValidEntry() {
            return true;
        }

        public int getIcardType() {
            return 0;
        }

        public int getType() {
            return 0;
        }

        public String getData() {
            return null;
        }

        public byte[] getIcardData() {
            return null;
        }

        /**
         * Writes one entry as a type byte, a plus flag (1 when getData starts with "+", else 0), a
         * length byte and the data; this is the layout the parsing constructor reads. Invalid
         * items write nothing. With null card data, only the first two bytes are written. The
         * length goes through write(int), so only its low 8 bits are stored.
         */
        public void writeToIcard(ByteArrayOutputStream os) {
            if (isValidEntry()) {
                int type = getIcardType();
                byte[] icardData = getIcardData();
                os.write(type);
                String dataStr = getData();
                if (dataStr != null && dataStr.startsWith("+")) {
                    os.write(1);
                } else {
                    os.write(0);
                }
                if (icardData != null) {
                    try {
                        os.write(icardData.length);
                        os.write(icardData);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

}
