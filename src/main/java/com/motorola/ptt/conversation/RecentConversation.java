/*
 * Holds the summary of one recent conversation as a plain value object. Package-private setters
 * let code in the same package fill it, public getters let others read it, and the enterprise,
 * broadcast, portal and event-status values have public setters. Equality compares address, type,
 * subtype, timestamp, new-events flag, duration, missed flag, originator address, control data,
 * crowd alias, crowd owner address and the enterprise and broadcast flags. Direction, both names,
 * media, the portal flag and the event status do not take part.
 */
package com.motorola.ptt.conversation;

import android.text.TextUtils;

public class RecentConversation {

	/**
	 * Compared with TextUtils.equals in equals, so two conversations with null addresses count as
	 * equal on this field.
	 */
	private String mAddress;
	private long mTimestamp;
	private boolean mHasNewEvents;
	private ConversationEvent.EventDirection mDirection;
	private boolean mMissed;
	private ConversationEvent.EventType mType;
	private int mSubtype;
	private String mOriginatorAddress;
	private String mControlMessageData;
	private String mCrowdAlias;
	private String mCrowdOwnerAddress;
	private String mCrowdOwnerName;
	private String mOriginatorName;
	private long mDuration;
	private RemoteMedia mMedia;
	/**
	 * Starts false until setCrowdIsBroadcast is called, and takes part in equals through
	 * getCrowdIsBroadcast.
	 */
	private boolean mIsBroadcast = false;
	/**
	 * Starts false and is left out of equals, so two conversations that differ only in this flag
	 * are equal.
	 */
	private boolean mIsFromPortal = false;
	/**
	 * Stays null until setEventStatus is called, and is not compared in equals.
	 */
	private EventStatus mEventStatus;

	public String getAddress() {
		return mAddress;
	}

	void setAddress(String address) {
		this.mAddress = address;
	}

	public boolean hasNewEvents() {
		return mHasNewEvents;
	}

	void setHasNewEvents(boolean hasNewEvent) {
		this.mHasNewEvents = hasNewEvent;
	}

	public long getTimestamp() {
		return mTimestamp;
	}

	void setTimestamp(long timestamp) {
		this.mTimestamp = timestamp;
	}

	public long getDuration() {
		return mDuration;
	}

	void setDuration(long duration) {
		this.mDuration = duration;
	}

	public ConversationEvent.EventDirection getDirection() {
		return mDirection;
	}

	void setDirection(ConversationEvent.EventDirection direction) {
		this.mDirection = direction;
	}

	public boolean isMissed() {
		return mMissed;
	}

	void setMissed(boolean missed) {
		this.mMissed = missed;
	}

	public ConversationEvent.EventType getType() {
		return mType;
	}

	void setType(ConversationEvent.EventType type) {
		this.mType = type;
	}

	public int getSubtype() {
		return mSubtype;
	}

	void setSubtype(int stype) {
		this.mSubtype = stype;
	}

	public String getOriginatorAddress() {
		return mOriginatorAddress;
	}

	void setOriginatorAddress(String address) {
		this.mOriginatorAddress = address;
	}

	public String getControlMessageData() {
		return mControlMessageData;
	}

	void setControlMessageData(String data) {
		this.mControlMessageData = data;
	}

	public String getCrowdAlias() {
		return mCrowdAlias;
	}

	void setCrowdAlias(String alias) {
		this.mCrowdAlias = alias;
	}

	public String getCrowdOwnerAddress() {
		return mCrowdOwnerAddress;
	}

	void setCrowdOwnerAddress(String crowdOwnerAddress) {
		this.mCrowdOwnerAddress = crowdOwnerAddress;
	}

	void setCrowdOwnerName(String crowdOwnerName) {
		this.mCrowdOwnerName = crowdOwnerName;
	}

	public String getCrowdOwnerName() {
		return mCrowdOwnerName;
	}

	public String getOriginatorName() {
		return mOriginatorName;
	}

	void setOriginatorName(String name) {
		this.mOriginatorName = name;
	}

	public RemoteMedia getMedia() {
		return mMedia;
	}

	void setMedia(RemoteMedia media) {
		this.mMedia = media;
	}

	@Override
	public boolean equals(Object o) {
		// instanceof is false for null, so equals(null) returns false, while an instance of any
		// subclass passes this check.
		if (o instanceof RecentConversation) {
			RecentConversation otherConversation = (RecentConversation) o;

			// String fields go through TextUtils.equals, which treats two nulls as equal and a
			// null against a non-null as different. Enum and primitive fields use ==, which is
			// exact for enums because each constant is a single instance. The && chain stops at
			// the first field that differs.
			return (TextUtils.equals(otherConversation.getAddress(),
					getAddress())
					&& otherConversation.getType() == this.getType()
					&& otherConversation.getSubtype() == this.getSubtype()
					&& otherConversation.getTimestamp() == this.getTimestamp()
					&& otherConversation.hasNewEvents() == this.hasNewEvents()
					&& otherConversation.getDuration() == this.getDuration()
					&& otherConversation.isMissed() == this.isMissed()
					&& TextUtils.equals(
							otherConversation.getOriginatorAddress(),
							getOriginatorAddress())
					&& TextUtils.equals(otherConversation
							.getControlMessageData(),
							getControlMessageData())
					&& TextUtils.equals(otherConversation.getCrowdAlias(),
							getCrowdAlias())
					&& TextUtils.equals(
							otherConversation.getCrowdOwnerAddress(),
							getCrowdOwnerAddress()) && 
					otherConversation.getCrowdIsEnterprise() == this.getCrowdIsEnterprise()
					&& otherConversation.getCrowdIsBroadcast() == this.getCrowdIsBroadcast());
		}
		return false;
	}
	
	/**
	 * Declared after equals but still an instance field set to false at construction, and read in
	 * equals through getCrowdIsEnterprise.
	 */
	private boolean mIsEnterprise = false;
	
	public void setCrowdIsEnterprise(boolean isEnterprise) {
		mIsEnterprise = isEnterprise;
	}
	
	public boolean getCrowdIsEnterprise() {
		return mIsEnterprise;
	}
	
	public void setCrowdIsBroadcast(boolean isBroadcast) {
		this.mIsBroadcast = isBroadcast;
	}
	
	public boolean getCrowdIsBroadcast() {
		return this.mIsBroadcast;
	}
	
	public void setIsFromPortal(boolean isEnterprise) {
		mIsFromPortal = isEnterprise;
	}
	
	public boolean getIsFromPortal() {
		return mIsFromPortal;
	}

	public EventStatus getEventStatus() {
		return mEventStatus;
	}

	public void setEventStatus(EventStatus status) {
		this.mEventStatus = status;
	}

}
