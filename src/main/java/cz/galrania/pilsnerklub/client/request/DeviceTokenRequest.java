/*
 * Builds the XML body that reports a device token to the server's wrapper endpoint, with a
 * position added when one is known. getAddress, getContent and getCookies give a sender the URL,
 * the UTF-8 bytes and the session cookie, and createResponse gives a fresh DeviceTokenResponse to
 * parse the reply.
 */
package cz.galrania.pilsnerklub.client.request;

import android.location.Location;

import cz.galrania.pilsnerklub.client.response.DeviceTokenResponse;
import cz.galrania.pilsnerklub.client.response.Response;
import cz.galrania.pilsnerklub.util.Logcat;

import java.io.UnsupportedEncodingException;

public class DeviceTokenRequest extends Request {

	private String mToken;
	private String mCookie;
	private Location mLocation;

	public DeviceTokenRequest(Location location, String token, String cookie) {
		mToken = token;
		mCookie = cookie;
		mLocation = location;
	}

	@Override
	public String getAddress() {
		return BASE_URL + "/wrapper.php";
	}

	@Override
	public byte[] getContent() {

		StringBuilder sb = new StringBuilder();
		sb.append("<Request action=\"device-token\">");
		sb.append("<Token>");
		sb.append(mToken);
		sb.append("</Token>");
		// The location is optional: with null only the token is sent, e.g. <Request
		// action="device-token"><Token>abc</Token></Request>.
		if (mLocation != null) {
			sb.append("<Location latitude=\"");
			sb.append(mLocation.getLatitude());
			sb.append("\" longitude=\"");
			sb.append(mLocation.getLongitude());
			sb.append("\" />");
		}
		sb.append("</Request>");

		Logcat.e(sb.toString());

		// UTF-8 is a charset every Java platform must support, so the catch path, which would
		// return null, does not occur in practice.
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
		return new DeviceTokenResponse();
	}

	@Override
	public String getCookies() {
		return mCookie;
	}

}
