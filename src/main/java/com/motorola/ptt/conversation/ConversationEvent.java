/*
 * Holds one conversation event, namely a call, alert, media, control, location or live-location
 * entry. It carries timing, direction, an int subtype, ids of linked rows and delivery statuses
 * keyed by address string, and it moves between components as a Parcelable. The parcel constructor
 * reads fields in exactly the order writeToParcel writes them, so the two must change together.
 * Control subtypes convert to and from ints through EventControlSubtype. A live location is
 * returned from memory when set, and otherwise loaded from the database by its id on each call.
 */
package com.motorola.ptt.conversation;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.database.dao.LiveLocationDao;
import com.motorola.ptt.model.livelocation.LiveLocation;

import java.util.HashMap;
import java.util.Objects;

public class ConversationEvent implements Parcelable {

    //Try to keep all sub types unique
    private static final int CONTROL_SUBTYPE_TALKGROUP_AFFILIATION_BASE = 4000;

    /**
     * Values are built from two bases: TalkgroupJoined is 4000 and TalkgroupLeft 4001, while the
     * crowd entries run from 5000 (CrowdCallJoined) to 5005 (CrowdCallDeleted). Separate ranges
     * keep the int-to-constant lookup one to one.
     */
    public enum EventControlSubtype {

        TalkgroupJoined(CONTROL_SUBTYPE_TALKGROUP_AFFILIATION_BASE),
        TalkgroupLeft(CONTROL_SUBTYPE_TALKGROUP_AFFILIATION_BASE + 1),

        /**
         * The crowd base is declared further down the outer class; it is a compile-time constant,
         * so using it here is legal.
         */
        CrowdCallJoined(CONTROL_SUBTYPE_CROWD_AFFILIATION_BASE),
        CrowdCallLeft(CONTROL_SUBTYPE_CROWD_AFFILIATION_BASE + 1),
        CrowdCallUserAdded(CONTROL_SUBTYPE_CROWD_AFFILIATION_BASE + 2),
        CrowdCallUserRemoved(CONTROL_SUBTYPE_CROWD_AFFILIATION_BASE + 3),
        CrowdCallAliasChanged(CONTROL_SUBTYPE_CROWD_AFFILIATION_BASE + 4),
        CrowdCallDeleted(CONTROL_SUBTYPE_CROWD_AFFILIATION_BASE + 5);

        private final int value;
        EventControlSubtype(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * Filled once by the static block from every constant's value; it backs valueOf(int).
         */
        private static final SparseArray<EventControlSubtype> sEnumMapping = new SparseArray<>();

        static {
            for (EventControlSubtype subType : EventControlSubtype.values()) {
                sEnumMapping.put(subType.getValue(), subType);
            }
        }

        /**
         * This overloads the built-in valueOf(String) rather than replacing it. An int with no
         * matching subtype, for example 4002, returns null.
         */
        public static EventControlSubtype valueOf(int value) {
            return sEnumMapping.get(value);
        }
    }

    public enum EventMediaSubtype {
        TextOnly,
        VoiceNote,
        Image,

        File,
        Contact,

        AutoVoiceNotes
    }

    public enum EventCallSubtype {
        Private,
        Talkgroup,
        Crowd,
        FullDuplex
    }

    /**
     * Parceled and read from the recent-conversation cursor by ordinal, so the constant order is
     * part of the stored format.
     */
    public enum EventDirection {
        Incoming,
        Outgoing
    }

    /**
     * Stored by ordinal in the parcel and in recent-conversation rows, so new types must be
     * appended to keep existing values valid.
     */
    public enum EventType {
        Call,
        Alert,
        Media,
        Control,
        Location,
        LiveLocation
    }

    /**
     * Each id field starts at -1 until a setter or the parcel constructor assigns it.
     */
    private long mId = -1;
    /**
     * Defaults to the wall-clock time in milliseconds at construction.
     */
    private long mTimestamp = System.currentTimeMillis();
    private long mDuration = 0;
    private EventDirection mDirection = EventDirection.Outgoing;
    private boolean mMissed;
    private EventType mType;
    private int mSubtype;
    private String mOriginatorAddress;
    private String mControlMessageData;
    /**
     * Keyed by the address string that setStatus receives as sendTo.
     */
    private HashMap<String, EventStatus> mEventStatusMap = new HashMap<>();
    private boolean mNewEvent;

    private long mConversationId = -1;
    private long mMyInfoId = -1;
    private long mMediaId = -1;
    private long mLocationId = -1;
    private long mLiveLocationId = -1;
    /**
     * Not part of the parcel; an event recreated from a parcel has -1 here. The portal and
     * forwarded flags are not parceled either and come back false.
     */
    private long mNumberOfStreamed = -1;

    private LocationInfo mLocation;
    private Media mMedia;
    private LiveLocation mLiveLocation;

    private boolean mIsFromPortal;

    public ConversationEvent() {

    }

    /**
     * Must mirror writeToParcel field for field, including location id before media id. The map,
     * location and media come back through Java serialization with unchecked casts.
     */
    private ConversationEvent(Parcel source) {
        mId = source.readLong();
        mTimestamp = source.readLong();
        mDuration = source.readLong();
        // An ordinal outside the enum's range throws ArrayIndexOutOfBoundsException.
        mDirection = EventDirection.values()[source.readInt()];
        mMissed = source.readInt() > 0;
        mType = EventType.values()[source.readInt()];
        mSubtype = source.readInt();
        mOriginatorAddress = source.readString();
        mControlMessageData = source.readString();
        mNewEvent = source.readInt() > 0;
        mEventStatusMap = (HashMap<String, EventStatus>) source.readSerializable();
        mConversationId = source.readLong();
        mMyInfoId = source.readLong();
        mLocationId = source.readLong();
        mMediaId = source.readLong();
        mLiveLocationId = source.readLong();
        mLocation = (LocationInfo) source.readSerializable();
        mMedia = (Media) source.readSerializable();
        // Uses this class's loader to rebuild the LiveLocation parcelable.
        mLiveLocation=source.readParcelable(getClass().getClassLoader());

    }

    public long getId() {
        return mId;
    }

    void setId(long id) {
        mId = id;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(long timestamp) {
        mTimestamp = timestamp;
    }

    public long getDuration() {
        return mDuration;
    }

    public void setDuration(long duration) {
        mDuration = duration;
    }

    public EventDirection getDirection() {
        return mDirection;
    }

    public void setDirection(EventDirection direction) {
        mDirection = direction;
    }

    public boolean isMissed() {
        return mMissed;
    }

    public void setMissed(boolean missed) {
        mMissed = missed;
    }

    public EventType getType() {
        return mType;
    }

    public void setType(EventType type) {
        mType = type;
    }

    public int getSubtype() {
        return mSubtype;
    }

    public void setSubtype(int subtype) {
        mSubtype = subtype;
    }

    public String getOriginatorAddress() {
        return mOriginatorAddress;
    }

    public void setOriginatorAddress(String originatorAddress) {
        mOriginatorAddress = originatorAddress;
    }

    public String getControlMessageData() {
        return mControlMessageData;
    }

    public void setControlMessageData(String controlMessageData) {
        mControlMessageData = controlMessageData;
    }

    public HashMap<String, EventStatus> getEventStatusMap() {
        return mEventStatusMap;
    }

    void setEventStatusMap(HashMap<String, EventStatus> eventStatusMap) {
        mEventStatusMap = eventStatusMap;
    }

    public long getNumberOfStreamed() {
        return mNumberOfStreamed;
    }

	public void setNumberOfStreamed(long numberOfStreamed) {
		this.mNumberOfStreamed = numberOfStreamed;
	}

	/**
     * Sets the status for the given address, or for all event statuses
     * when the address is null or has no event status
     * @param status {@link EventStatus.Status}
     */
	public void setStatus(EventStatus.Status status,String sendTo) {
        // Example: with statuses for "A" and "B", sendTo "A" updates only A, while null or an
        // unknown "C" updates both. An empty map makes the call a no-op.
        if(sendTo!=null && mEventStatusMap.get(sendTo)!=null){
            EventStatus eventStatus= mEventStatusMap.get(sendTo);
            Objects.requireNonNull(eventStatus).setStatus(status);

        }else {
            for (EventStatus eventStatus : mEventStatusMap.values()) {
                eventStatus.setStatus(status);
            }
        }
    }

	/**
	 Calculates the total status from events
	 Returns the highest ordered status, at least Delivered
	 **/

	public EventStatus.Status getGlobalStatus() {
        // Starts at Delivered, so an empty map or statuses of lower order all yield Delivered;
        // otherwise the status with the highest order wins, and the first one seen wins a tie.
        EventStatus.Status globalStatus=EventStatus.Status.Delivered;
        for (EventStatus eventStatus : mEventStatusMap.values()) {
            EventStatus.Status status=eventStatus.getStatus();
            if (status.order > globalStatus.order) {
                globalStatus = status;
            }
        }
		return globalStatus;
	}

	public long getConversationId() {
        return mConversationId;
    }

    void setConversationId(long conversationId) {
        mConversationId = conversationId;
    }

    public long getMediaId() {
        return mMediaId;
    }

    void setMediaId(long mediaId) {
        mMediaId = mediaId;
    }

    public long getLocationId() {
        return mLocationId;
    }

    public Media getMedia() {
        return mMedia;
    }

    /**
     * Casts without checking, so it throws ClassCastException when the media is another Media
     * subclass, and returns null when no media is set.
     */
    public RemoteMedia getRemoteMedia() {
        return (RemoteMedia) mMedia;
    }
    public void setMedia(Media media){
        mMedia = media;
    }

	public LocationInfo getLocation() {
		return mLocation;
	}

    void setLocation(LocationInfo location) {
        mLocation = location;
    }

	void setLocationId(long locationId) {
		this.mLocationId = locationId;
	}

	public boolean isNewEvent() {
        return mNewEvent;
    }

    public void setNewEvent(boolean newEvent) {
        mNewEvent = newEvent;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * mType must be set before parceling, because its ordinal is written unconditionally.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mId);
        dest.writeLong(mTimestamp);
        dest.writeLong(mDuration);
        dest.writeInt(mDirection.ordinal());
        dest.writeInt(mMissed ? 1 : 0);
        dest.writeInt(mType.ordinal());
        dest.writeInt(mSubtype);
        dest.writeString(mOriginatorAddress);
        dest.writeString(mControlMessageData);
        dest.writeInt(mNewEvent ? 1 : 0);
        dest.writeSerializable(mEventStatusMap);
        dest.writeLong(mConversationId);
        dest.writeLong(mMyInfoId);
        dest.writeLong(mLocationId);
        dest.writeLong(mMediaId);
        dest.writeLong(mLiveLocationId);
        dest.writeSerializable(mLocation);
        dest.writeSerializable(mMedia);
        dest.writeParcelable(mLiveLocation,1);
    }

    /**
     * Parcelable requires this static CREATOR; it delegates to the private parcel constructor.
     */
    public static final Parcelable.Creator<ConversationEvent> CREATOR = new Parcelable.Creator<ConversationEvent>() {
        @Override
        public ConversationEvent createFromParcel(Parcel source) {
            return new ConversationEvent(source);
        }

        @Override
        public ConversationEvent[] newArray(int size) {
            return new ConversationEvent[size];
        }
    };

    private static final int CONTROL_SUBTYPE_CROWD_AFFILIATION_BASE = 5000;


    private boolean mIsForwarded;
    public boolean isForwarded() {
        return mIsForwarded;
    }

    public void setForwarded(boolean forwarded) {
        this.mIsForwarded = forwarded;
    }

    /**
     * A live location set on the event wins. Otherwise each call queries LiveLocationDao by
     * getLiveLocationId() with the application instance as context, and the result is not stored
     * back on the event.
     */
    public LiveLocation getLiveLocation() {
        if(mLiveLocation!=null){
            return mLiveLocation;
        }else {
            return new LiveLocationDao().selectLiveLocation(getLiveLocationId(), MainApp.getInstance());
        }
    }

    public void setLiveLocationId(long liveLocationId) {
        this.mLiveLocationId = liveLocationId;
    }

    public void setLiveLocation(LiveLocation liveLocation) {
        this.mLiveLocation = liveLocation;
    }

    public long getLiveLocationId() {
        return mLiveLocationId;
    }

    public void setIsFromPortal(boolean isFromPortal) {
        mIsFromPortal = isFromPortal;
    }

    public boolean getIsFromPortal() {
        return mIsFromPortal;
    }
}
