package cz.galrania.pilsnerklub.client.request;

import cz.galrania.pilsnerklub.client.response.FacebookResponse;
import cz.galrania.pilsnerklub.client.response.Response;

import java.io.UnsupportedEncodingException;

public class FacebookRequest extends Request {

	private String mId;
	private String mToken;
	private boolean mLoginCanceled;
	private String mPage;

	public FacebookRequest(String id, String token, String page) {
		mId = id;
		mToken = token;
		mPage = page;
	}

	/**
	 * Reports a canceled login. Id and token stay null here and are never written.
	 */
	public FacebookRequest(boolean loginCanceled, String page) {
		mLoginCanceled = loginCanceled;
		mPage = page;
	}

	@Override
	public String getAddress() {
		return BASE_URL + "/wrapper.php";
	}

	@Override
	public byte[] getContent() {

		StringBuilder sb = new StringBuilder();
		sb.append("<Request action=\"fb-login\">");
		// A canceled login sends login="false" in place of id and token, so the two constructors
		// produce different Facebook elements.
		if (mLoginCanceled) {
			sb.append("<Facebook login=\"false");
			sb.append("\"/>");
		} else {
			sb.append("<Facebook id=\"");
			sb.append(mId);
			sb.append("\" token=\"");
			sb.append(mToken);
			sb.append("\"/>");
		}
		sb.append("<Page>");
		// Ampersands become &amp; so the page text keeps the XML well formed. mPage must not be
		// null in either mode.
		sb.append(mPage.replaceAll("&", "&amp;"));
		sb.append("</Page>");
		sb.append("</Request>");
		// The content carries the Facebook access token, so it is not logged.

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
		return new FacebookResponse();
	}

	@Override
	public String getCookies() {
		return null;
	}
}
