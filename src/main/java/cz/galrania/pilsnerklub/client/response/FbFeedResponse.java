/*
 * Turns the server's feed reply into a list of Feed objects as a SAX handler. startElement opens a
 * new Feed and clears the text buffers, or raises the flag of the child element being read;
 * characters appends text to each buffer whose flag is set; endElement lowers the flag, stores the
 * text in the current Feed, and adds the Feed to the list at its closing tag.
 */
package cz.galrania.pilsnerklub.client.response;

import cz.galrania.pilsnerklub.entity.Feed;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class FbFeedResponse extends Response {

	/**
	 * The Feed being filled; replaced at each Feed start tag and written by each child end tag.
	 */
	private Feed mFeed;
	private ArrayList<Feed> mFeeds = new ArrayList<Feed>();

	/**
	 * One flag per child element, true only between its start and end tags, so characters knows
	 * where text belongs.
	 */
	private boolean mIsTo = false;
	private boolean mIsLink = false;
	private boolean mIsPicture = false;
	private boolean mIsName = false;
	private boolean mIsCaption = false;
	private boolean mIsDescription = false;

	/**
	 * Text buffers for the current Feed; they are appended to, because SAX may split one element's
	 * text across several characters calls.
	 */
	private String mTo = "";
	private String mLink = "";
	private String mPicture = "";
	private String mName = "";
	private String mCaption = "";
	private String mDescription = "";

	public ArrayList<Feed> getFeeds() {
		return mFeeds;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);

		if (localName.equals("Feed")) {
			mFeed = new Feed();
			mFeed.setId(attributes.getValue("id"));

			// Clearing here keeps text from the previous Feed from leaking into this one.
			mTo = "";
			mLink = "";
			mPicture = "";
			mName = "";
			mCaption = "";
			mDescription = "";
		} else if (localName.equals("To")) {
			mIsTo = true;
		} else if (localName.equals("Link")) {
			mIsLink = true;
		} else if (localName.equals("Picture")) {
			mIsPicture = true;
		} else if (localName.equals("Name")) {
			mIsName = true;
		} else if (localName.equals("Caption")) {
			mIsCaption = true;
		} else if (localName.equals("Description")) {
			mIsDescription = true;
		} else if (localName.equals("Error")) {
			// mError belongs to Response; an Error element only sets the flag, and its text is not
			// kept.
			mError = true;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		super.characters(ch, start, length);

		if (mIsTo) {
			// Chunks are joined, e.g. "Hello wor" then "ld" gives "Hello world".
			mTo += new String(ch, start, length);
		}
		if (mIsLink) {
			mLink += new String(ch, start, length);
		}
		if (mIsPicture) {
			mPicture += new String(ch, start, length);
		}
		if (mIsName) {
			mName += new String(ch, start, length);
		}
		if (mIsCaption) {
			mCaption += new String(ch, start, length);
		}
		if (mIsDescription) {
			mDescription += new String(ch, start, length);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);

		if (localName.equals("Feed")) {
			// A Feed enters the list only at its end tag, so getFeeds holds only items whose
			// closing tag has been read.
			mFeeds.add(mFeed);
		} else if (localName.equals("To")) {
			mIsTo = false;
			mFeed.setTo(mTo);
		} else if (localName.equals("Link")) {
			mIsLink = false;
			mFeed.setLink(mLink);
		} else if (localName.equals("Picture")) {
			mIsPicture = false;
			mFeed.setPicture(mPicture);
		} else if (localName.equals("Name")) {
			mIsName = false;
			mFeed.setName(mName);
		}  else if (localName.equals("Caption")) {
			mIsCaption = false;
			mFeed.setCaption(mCaption);
		} else if (localName.equals("Description")) {
			mIsDescription = false;
			mFeed.setDescription(mDescription);
		}
	}
}
