package com.motorola.ptt.contentdata;

/**
 * Outgoing text message (an Omicron message IQ, not an upload): the event's remote id, the text,
 * the sender and the target or crowd.
 */
public final class OmicronMessageRequestData extends AbstractContentRequestData {

    /**
     * Fixed at construction. The text, unlike the id, may be set or replaced afterwards.
     */
    private final String mId;
    private String mMessage;

    public OmicronMessageRequestData(String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    /**
     * Always text/plain, whatever the message holds, even when it is still null.
     */
    @Override
    public String getMimeType() {
        return "text/plain";
    }

    @Override
    public ContentTypes getType() {
        return ContentTypes.MESSAGE;
    }
}
