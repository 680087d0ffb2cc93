/*
 * Wraps a contact-provider result element. The nested Provider reads the element's attributes from
 * an XmlPullParser into fields and turns the semicolon-separated value lists into
 * ContactDiscoveredInfo entries. toXML writes the same fields back as one empty element. The
 * contacts list is filled only on instances built by Provider, and toXML uses the raw list
 * strings, not that list.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import com.motorola.ptt.frameworks.dispatch.internal.contactdiscover.ContactDiscoveredInfo;
import com.motorola.ptt.frameworks.dispatch.internal.contactdiscover.ContactDiscoveryType;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.PacketExtensionProvider;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * Class for contact provider result packets.
 */
public class ContactDiscoveryResultPacketExtension implements PacketExtension {

    public static final String ELEMENT_NAME = "contact-provider";

    private static final String NAMESPACE = "contactprovider";

    private String mOrig;

    private String mContactPTNAsCsv;
    private String mContactUFMIForPtnsAsCsv;
    private String mContactEmailAsCsv;
    private String mContactUFMIForEmailsAsCsv;
    private int mPage;
    /**
     * mPage and mCount are copied as given from the page and count attributes, and nothing here
     * checks them against the number of parsed contacts.
     */
    private int mCount;

    /* Contacts */
    private List<ContactDiscoveredInfo> mContacts;

    public String getOrig() {
        return mOrig;
    }

    public int getCount() {
        return mCount;
    }

    public int getPage() {
        return mPage;
    }

    public List<ContactDiscoveredInfo> getContacts() {
        return mContacts;
    }

    /**
     * @see PacketExtension#toXML()
     */
    public String toXML() {
        // The list strings are written as stored, under the same attribute names that Provider
        // reads.
        String xml =
                "<" + ELEMENT_NAME + " xmlns='" + NAMESPACE +
                        "' orig='" + mOrig +
                        "' ufmisForPtns='" + mContactUFMIForPtnsAsCsv +
                        "' ptns='" + mContactPTNAsCsv +
                        "' ufmisForEmails='" + mContactUFMIForEmailsAsCsv +
                        "' emails='" + mContactEmailAsCsv +
                        "' page='" + mPage +
                        "' count='" + mCount + "'/>";

        return xml;
    }

    /**
     * @see PacketExtension#getElementName()
     */
    public String getElementName() {
        return ELEMENT_NAME;
    }

    /**
     * @see PacketExtension#getNamespace()
     */
    public String getNamespace() {
        return "omic1";
    }

    public static class Provider implements PacketExtensionProvider {

        public Provider() {
        }

        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            // Only an element in the contactprovider namespace is accepted, and any other
            // namespace throws before any attribute is read.
            if (!parser.getNamespace().equals(NAMESPACE)) {
                throw new IllegalArgumentException("Not a Contact Provider packet");
            }

            ContactDiscoveryResultPacketExtension pe = new ContactDiscoveryResultPacketExtension();

            pe.mOrig = parser.getAttributeValue("", "orig");
            pe.mContactUFMIForPtnsAsCsv = parser.getAttributeValue("", "ufmisForPtns");
            pe.mContactPTNAsCsv = parser.getAttributeValue("", "ptns");
            pe.mContactUFMIForEmailsAsCsv = parser.getAttributeValue("", "ufmisForEmails");
            pe.mContactEmailAsCsv = parser.getAttributeValue("", "emails");
            // parseInt fails on a missing or non-numeric page or count attribute, so both must be
            // present.
            pe.mPage = Integer.parseInt(parser.getAttributeValue("", "page"));
            pe.mCount = Integer.parseInt(parser.getAttributeValue("", "count"));

            // Values pair by index: ptns "a;b" with ufmisForPtns "x;y" yields PTN contacts (x, a)
            // and (y, b), so the ufmi list needs at least as many entries as the ptn list.
            String[] ufmis = pe.mContactUFMIForPtnsAsCsv.split(";");
            String[] ptns = pe.mContactPTNAsCsv.split(";");
            pe.mContacts = new ArrayList<ContactDiscoveredInfo>();
            // Splitting an empty string still gives one empty element, so this check keeps an
            // empty ptns attribute from adding a blank contact.
            if (pe.mContactPTNAsCsv.length() > 0) {
                for (int i = 0; i < ptns.length; i++) {
                    ContactDiscoveredInfo info =
                            new ContactDiscoveredInfo(ContactDiscoveryType.PTN, ufmis[i],
                                    ptns[i]);
                    pe.mContacts.add(info);
                }
            }

            ufmis = pe.mContactUFMIForEmailsAsCsv.split(";");
            String[] emails = pe.mContactEmailAsCsv.split(";");
            // Same empty-list guard and index pairing as the PTN loop, paired against the email
            // ufmi list.
            if (pe.mContactEmailAsCsv.length() > 0) {
                for (int i = 0; i < emails.length; i++) {
                    ContactDiscoveredInfo info =
                            new ContactDiscoveredInfo(ContactDiscoveryType.EMAIL, ufmis[i],
                                    emails[i]);
                    pe.mContacts.add(info);
                }
            }

            return pe;
        }
    }

}
