/*
 * Describes an incoming voice note. The base class holds the originator, transaction, target and
 * id, while this class adds the content type and duration. When a local file is needed, the path
 * is built from the sender's UFMI, which is taken from the originator JID, with the type deciding
 * the format through VoiceNoteUtils.isOpus.
 */
package com.motorola.ptt.contentdata;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.contentdata.exception.InvalidUserException;
import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.frameworks.dispatch.iden.DispatchNumberUtils;
import com.motorola.ptt.vn.VoiceNoteUtils;

public class VoiceNoteRemoteData extends AbstractFileContentRemoteData {
    private long mDuration;
    /**
     * Set once at construction. It is both the type this object reports and the input isOpus uses
     * when a file path is generated.
     */
    private final ContentTypes mType;

    public VoiceNoteRemoteData(String originatorJid, String remoteTargetId,
            String transactionId, String vnId, ContentTypes type)
                    throws InvalidUserException {
        // The constructor takes remoteTargetId before transactionId, but the super call passes
        // transactionId first, so callers must follow this class's order.
        super(originatorJid, transactionId, remoteTargetId, vnId);
        mType = type;
    }

    protected String generateNewFilePath() {
        return generateVoiceNotePath(getOriginatorJid(), mType);
    }

    private static String generateVoiceNotePath(String originatorJid, ContentTypes type) {
        // The path is always built for the Incoming direction.
        return VoiceNoteUtils.generateFilePath(MainApp.getInstance(),
                DispatchNumberUtils.getUfmiFromJid(originatorJid),
                ConversationEvent.EventDirection.Incoming, VoiceNoteUtils.isOpus(type));
    }

    public long getDuration() {
        return mDuration;
    }

    public void setDuration(long duration) {
        this.mDuration = duration;
    }

    public ContentTypes getType() {
        return mType;
    }

    public String toString() {
        StringBuilder b = new StringBuilder(getClass().getSimpleName());
        b.append("[mOriginatorJid=").append(getOriginatorJid());
        b.append(", mId=").append(getId());
        b.append(", mType=").append(mType);
        b.append("]");

        return b.toString();
    }
}
