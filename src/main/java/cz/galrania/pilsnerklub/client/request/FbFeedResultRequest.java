/*
 * Reports per-item results for a list of feed entries back to the server under the session cookie,
 * one self-closing Feed element per entry carrying its id and the post id it got.
 */
package cz.galrania.pilsnerklub.client.request;

import cz.galrania.pilsnerklub.client.response.FbFeedResultResponse;
import cz.galrania.pilsnerklub.client.response.Response;
import cz.galrania.pilsnerklub.entity.Feed;
import cz.galrania.pilsnerklub.util.Logcat;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class FbFeedResultRequest extends Request {

	private ArrayList<Feed> mFeeds;
	private String mCookie;

	public FbFeedResultRequest(ArrayList<Feed> feeds, String cookie) {
		mFeeds = feeds;
		mCookie = cookie;
	}

	@Override
	public String getAddress() {
		return BASE_URL + "/wrapper.php";
	}

	@Override
	public byte[] getContent() {
		StringBuilder sb = new StringBuilder();
		sb.append("<Request action=\"fb-feed-result\">");
		// mFeeds must not be null; an empty list yields just <Request
		// action="fb-feed-result"></Request>.
		for (Feed feed : mFeeds) {
			sb.append("<Feed id=\"");
			sb.append(feed.getId());
			sb.append("\" post-id=\"");
			// A missing post id is sent as the literal text false, e.g. id 7 with no post id gives
			// <Feed id="7" post-id="false"/>.
			if (feed.getPostId() != null) {
				sb.append(feed.getPostId());
				sb.append("\"");
			} else {
				sb.append("false\"");
			}
			sb.append("/>");
		}
		sb.append("</Request>");
		Logcat.e(sb.toString());

		byte[] content = null;
		try {
			content = sb.toString().getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return content;
	}

	@Override
	public Response createResponse() {
		return new FbFeedResultResponse();
	}

	@Override
	public String getCookies() {
		return mCookie;
	}

}
