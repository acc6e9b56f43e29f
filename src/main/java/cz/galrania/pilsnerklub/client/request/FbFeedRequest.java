/*
 * Asks the server for the Facebook feed with a body that carries only the action name and no child
 * elements, and it authenticates through the cookie given to the constructor.
 */
package cz.galrania.pilsnerklub.client.request;

import cz.galrania.pilsnerklub.client.response.FbFeedResponse;
import cz.galrania.pilsnerklub.client.response.Response;
import cz.galrania.pilsnerklub.util.Logcat;

import java.io.UnsupportedEncodingException;

public class FbFeedRequest extends Request {

	private String mCookie;

	public FbFeedRequest(String cookie) {
		mCookie = cookie;
	}

	@Override
	public String getAddress() {
		return BASE_URL + "/wrapper.php";
	}

	@Override
	public byte[] getContent() {
		// The body is always exactly <Request action="fb-feed"></Request>, whatever state the
		// object has.
		StringBuilder sb = new StringBuilder();
		sb.append("<Request action=\"fb-feed\">");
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
		return new FbFeedResponse();
	}

	@Override
	public String getCookies() {
		// The cookie is passed through as given, so a null from the caller stays null.
		return mCookie;
	}
}
