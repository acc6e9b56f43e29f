/*
 * Defines what each request type must supply: address, body bytes, cookie and a parser for the
 * reply; it also holds an optional metadata bundle and the base URL shared by all subclasses.
 */
package cz.galrania.pilsnerklub.client.request;

import android.os.Bundle;

import cz.galrania.pilsnerklub.client.response.Response;

public abstract class Request {

	protected static String BASE_URL = "https://mobile.brewery-club.example";
	protected final String CHARSET = "UTF-8";

	private Bundle mMetaData = null;

	public Bundle getMetaData() {
		return mMetaData;
	}

	public void setMetaData(Bundle metaData) {
		mMetaData = metaData;
	}

	/**
	 * BASE_URL is static, so this changes the host for every request whose getAddress runs
	 * afterwards.
	 */
	public static void setURL(String url) {
		BASE_URL = url;
	}

	public abstract String getAddress();

	public abstract byte[] getContent();

	public abstract Response createResponse();
	
	public abstract String getCookies();

}
