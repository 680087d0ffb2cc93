// Part of the signalling-server stand-in (see SignallingServer): a small XML element tree for the
// stanzas the server reads and writes.
package standin.signalling;

import android.util.Xml;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/**
 * An XML element with its attributes, child elements and text.
 */
public final class Stanza {
    public final String name;
    public final Map<String, String> attributes = new LinkedHashMap<String, String>();
    public final List<Stanza> children = new ArrayList<Stanza>();
    public String text;

    public Stanza(String name) {
        this.name = name;
    }

    /** Sets an attribute; a null value leaves it out. "xmlns" sets the namespace. */
    public Stanza set(String attribute, Object value) {
        if (value != null) {
            attributes.put(attribute, String.valueOf(value));
        }
        return this;
    }

    public Stanza add(Stanza child) {
        if (child != null) {
            children.add(child);
        }
        return this;
    }

    public Stanza text(String text) {
        this.text = text;
        return this;
    }

    public String get(String attribute) {
        return attributes.get(attribute);
    }

    public String ns() {
        return attributes.get("xmlns");
    }

    /** The first child element, or null. */
    public Stanza first() {
        return children.isEmpty() ? null : children.get(0);
    }

    /** The first child element with the given name, or null. */
    public Stanza child(String childName) {
        for (Stanza child : children) {
            if (child.name.equals(childName)) {
                return child;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        write(out);
        return out.toString();
    }

    private void write(StringBuilder out) {
        out.append('<').append(name);
        for (Map.Entry<String, String> attribute : attributes.entrySet()) {
            out.append(' ').append(attribute.getKey()).append("='")
                    .append(escape(attribute.getValue())).append('\'');
        }
        if (children.isEmpty() && text == null) {
            out.append("/>");
            return;
        }
        out.append('>');
        if (text != null) {
            out.append(escape(text));
        }
        for (Stanza child : children) {
            child.write(out);
        }
        out.append("</").append(name).append('>');
    }

    static String escape(String value) {
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '\'': out.append("&apos;"); break;
                case '"': out.append("&quot;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    /** Reads one element (with its namespace declarations kept as xmlns attributes). */
    public static Stanza parse(String xml) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(new StringReader(xml));
        parser.nextTag();
        return read(parser, null);
    }

    private static Stanza read(XmlPullParser parser, String parentNs) throws Exception {
        Stanza element = new Stanza(parser.getName());
        String ns = parser.getNamespace();
        if (ns != null && !ns.isEmpty() && !ns.equals(parentNs)) {
            element.set("xmlns", ns);
        }
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            element.set(parser.getAttributeName(i), parser.getAttributeValue(i));
        }
        StringBuilder text = new StringBuilder();
        while (true) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                element.add(read(parser, ns));
            } else if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (event == XmlPullParser.END_TAG || event == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }
        if (text.toString().trim().length() > 0) {
            element.text = text.toString();
        }
        return element;
    }
}
