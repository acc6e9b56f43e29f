/*
 * Tracks every started ApiCall until the caller passes it to finishRequest; nothing else removes
 * calls from the list.
 */
package cz.galrania.pilsnerklub.client;

import cz.galrania.pilsnerklub.client.request.Request;

import java.util.ArrayList;

/**
 * Starts the API calls and keeps them until their listener finishes them.
 */
public class RequestManager {

	private ArrayList<ApiCall> mCalls = new ArrayList<ApiCall>();

	public void executeRequest(Request request, OnApiCallListener listener) {
		ApiCall call = new ApiCall(request, listener);
		mCalls.add(call);
		call.execute();
	}

	/**
	 * isInstance also matches subclasses of the given Request class.
	 */
	public boolean hasRunningRequest(Class<? extends Request> requestClass) {
		for (ApiCall call : mCalls) {
			if (requestClass.isInstance(call.getRequest()))
				return true;
		}
		return false;
	}

	public void finishRequest(ApiCall call) {
		mCalls.remove(call);
	}
}
