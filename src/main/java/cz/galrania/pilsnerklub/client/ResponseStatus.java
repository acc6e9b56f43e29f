package cz.galrania.pilsnerklub.client;

/**
 * The HTTP status of an answer, or code -1 and the error when no answer came.
 */
public class ResponseStatus {

	private int mStatusCode;
	private String mStatusMessage;

	public ResponseStatus(int statusCode, String statusMessage) {
		mStatusCode = statusCode;
		mStatusMessage = statusMessage;
	}

	public int getStatusCode() {
		return mStatusCode;
	}

	public String getStatusMessage() {
		return mStatusMessage;
	}
}
