/*
 * Runs one Request as an HTTP POST on a background thread and hands the outcome to an
 * OnApiCallListener on the UI thread. doInBackground sends the request body, records a
 * ResponseStatus, and on a 200 answer feeds the body to the Response the request creates.
 * onPostExecute then reports success when a Response came back and failure otherwise. The status
 * and the parse-fail flag are fields because the worker thread sets them and onPostExecute reads
 * them afterwards.
 */
package cz.galrania.pilsnerklub.client;

import android.os.AsyncTask;

import cz.galrania.pilsnerklub.client.request.Request;
import cz.galrania.pilsnerklub.client.response.Response;
import cz.galrania.pilsnerklub.util.Logcat;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.SAXParserFactory;

/**
 * POSTs a request's XML to its address off the UI thread, parses the answer with the request's
 * response and reports to the listener on the UI thread.
 */
public class ApiCall extends AsyncTask<Void, Void, Response> {

	private Request mRequest;
	private OnApiCallListener mListener;
	/**
	 * Set on every path through doInBackground before it returns, so onPostExecute never reads it
	 * unset.
	 */
	private ResponseStatus mStatus;
	private boolean mParseFail;

	public ApiCall(Request request, OnApiCallListener listener) {
		mRequest = request;
		mListener = listener;
	}

	public Request getRequest() {
		return mRequest;
	}

	@Override
	protected Response doInBackground(Void... params) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(mRequest.getAddress()).openConnection();
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			if (mRequest.getCookies() != null)
				connection.setRequestProperty("Cookie", mRequest.getCookies());

			OutputStream os = connection.getOutputStream();
			os.write(mRequest.getContent());
			os.close();

			mStatus = new ResponseStatus(connection.getResponseCode(), connection.getResponseMessage());
			// A non-200 answer is not parsed, so the listener gets the server's real status with
			// parseFail false.
			if (mStatus.getStatusCode() != HttpURLConnection.HTTP_OK)
				return null;

			Response response = mRequest.createResponse();
			InputStream is = connection.getInputStream();
			try {
				SAXParserFactory factory = SAXParserFactory.newInstance();
				factory.setNamespaceAware(true);
				factory.newSAXParser().parse(is, response);
			} catch (Exception e) {
				Logcat.e("ApiCall", "parse " + e);
				// Separates a 200 answer whose body is not readable XML from a transport failure,
				// where this stays false.
				mParseFail = true;
				return null;
			} finally {
				is.close();
			}
			return response;
		} catch (Exception e) {
			// Any URL or I/O error, including a refused connection, arrives here as code -1 with
			// the exception text.
			mStatus = new ResponseStatus(-1, e.toString());
			return null;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	@Override
	protected void onPostExecute(Response response) {
		if (response != null) {
			mListener.onApiCallRespond(this, mStatus, response);
		} else {
			mListener.onApiCallFail(this, mStatus, mParseFail);
		}
	}
}
