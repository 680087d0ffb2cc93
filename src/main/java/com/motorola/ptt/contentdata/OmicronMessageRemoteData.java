package com.motorola.ptt.contentdata;

/**
 * Incoming text message, read from an Omicron message IQ: the message text besides the remote
 * content fields.
 */
public final class OmicronMessageRemoteData extends AbstractContentRemoteData {

    /**
     * Null until setMessage is called. Nothing here checks, trims or limits the text.
     */
    private String mMessage;

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    /**
     * Always MESSAGE, whatever the text holds, so callers can switch on the type alone.
     */
    @Override
    public ContentTypes getType() {
        return ContentTypes.MESSAGE;
    }

    /**
     * Prints the originator and id only, not the text.
     */
    @Override
    public String toString() {
        return "OmicronMessageRemoteData[mOriginatorJid=" + getOriginatorJid() + ", mId=" + getId() + "]";
    }
}
