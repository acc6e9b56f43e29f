/*
 * Plain mutable holder for one post's fields. Each setter only stores its argument, with no checks
 * or copying, and no getter derives anything. A new instance therefore returns null for every
 * string and false from isSend until something sets them.
 */
package cz.galrania.pilsnerklub.entity;

/**
 * A post that the site asks to publish on a Facebook wall, and the id of the post once it is made.
 */
public class Feed {

	private String mId;
	private String mTo;
	private String mLink;
	private String mPicture;
	private String mName;
	private String mCaption;
	private String mDescription;
	/**
	 * Kept apart from mPostId: setting a post id does not make isSend true, and setting isSend
	 * does not touch the id.
	 */
	private boolean mIsSend;
	private String mPostId;

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		mId = id;
	}

	public String getTo() {
		return mTo;
	}

	public void setTo(String to) {
		mTo = to;
	}

	public String getLink() {
		return mLink;
	}

	public void setLink(String link) {
		mLink = link;
	}

	public String getPicture() {
		return mPicture;
	}

	public void setPicture(String picture) {
		mPicture = picture;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getCaption() {
		return mCaption;
	}

	public void setCaption(String caption) {
		mCaption = caption;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String description) {
		mDescription = description;
	}

	public boolean isSend() {
		return mIsSend;
	}

	public void setIsSend(boolean isSend) {
		mIsSend = isSend;
	}

	public String getPostId() {
		return mPostId;
	}

	public void setPostId(String postId) {
		mPostId = postId;
	}
}
