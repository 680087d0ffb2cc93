package com.motorola.ptt.conversation;

import android.net.Uri;

/**
 * This class holds the properties of media received from a remote party
 */
public final class RemoteMedia extends Media {
	private String mRemoteId;

	private String mName;

	private String mText;

	private String mThumbnailPath;

	/**
	 * @return The remote id
	 */
	public String getRemoteId() {
		return mRemoteId;
	}

	public void setRemoteId(String remoteId) {
		this.mRemoteId = remoteId;
	}

	/**
	 * @return The media text
	 */
	public String getText() {
		return mText;
	}

	public void setText(String text) {
		this.mText = text;
	}

	/**
	 * @return The remote media name
	 */
	public String getName() {
		return mName;
	}

	/**
	 * @param name
	 *            Remote media name
	 */
	public void setName(String name) {
		this.mName = name;
	}

	/**
	 * @return The thumbnail path, if local media not available
	 */
	public String getThumbnailPath() {
		return mThumbnailPath;
	}

	public void setThumbnailPath(String thumbnailPath) {
		this.mThumbnailPath = thumbnailPath;
	}

	@Override
	public Uri getPathUri() {
		// A URI from the base class wins; the thumbnail path is used only when the base class has
		// none.
		Uri thumbnailUri = super.getPathUri();
		// When both the base URI and the thumbnail path are null, the method returns null, so
		// callers must handle a missing URI.
		if (thumbnailUri == null && mThumbnailPath != null) {
			// Uri.parse does not check the string, so a plain file path without a scheme becomes a
			// URI with no scheme.
			thumbnailUri = Uri.parse(mThumbnailPath);
		}
		return thumbnailUri;
	}
}
