package cz.galrania.pilsnerklub.client;

import cz.galrania.pilsnerklub.client.response.Response;

/**
 * Hears how an ApiCall ended, on the UI thread.
 */
public interface OnApiCallListener {

	void onApiCallRespond(ApiCall call, ResponseStatus status, Response response);

	void onApiCallFail(ApiCall call, ResponseStatus status, boolean parseFail);
}
