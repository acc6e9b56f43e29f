/*
 * Sends one position fix with its accuracy, tagged with a user id and page, to the wrapper
 * endpoint; it carries no cookie and its reply is read by a LocationResponse.
 */
package cz.galrania.pilsnerklub.client.request;

import android.location.Location;

import cz.galrania.pilsnerklub.client.response.LocationResponse;
import cz.galrania.pilsnerklub.client.response.Response;

import java.io.UnsupportedEncodingException;

public class LocationRequest extends Request {

	private Location mLocation;
	private String mId;
	private String mPage;

	public LocationRequest(Location location, String id, String page) {
		mLocation = location;
		mId = id;
		mPage = page;
	}
	
	@Override
	public String getAddress() {
		return BASE_URL + "/wrapper.php";
	}

	@Override
	public byte[] getContent() {

		StringBuilder sb = new StringBuilder();
		sb.append("<Request action=\"location\">");
		sb.append("<User id=\"");
		sb.append(mId);
		sb.append("\" page=\"");
		// Ampersands become &amp; so the page attribute keeps the XML well formed; mPage must not
		// be null.
		sb.append(mPage.replaceAll("&", "&amp;"));
		sb.append("\" />");
		sb.append("<Location latitude=\"");
		// Unlike DeviceTokenRequest, the location is required here, and the numbers appear in
		// Java's default text form, e.g. latitude="50.0755" accuracy="12.5".
		sb.append(mLocation.getLatitude());
		sb.append("\" longitude=\"");
		sb.append(mLocation.getLongitude());
		sb.append("\" accuracy=\"");
		sb.append(mLocation.getAccuracy());
		sb.append("\" />");
		sb.append("</Request>");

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
		return new LocationResponse();
	}

	@Override
	public String getCookies() {
		return null;
	}
}
