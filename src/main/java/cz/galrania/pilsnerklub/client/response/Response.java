package cz.galrania.pilsnerklub.client.response;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for an answer of wrapper.php. An Error element anywhere sets the error flag; the
 * text of the Url element is the page that the WebView loads next.
 */
public abstract class Response extends DefaultHandler {

	protected boolean mError = false;

	private boolean mIsUrl = false;
	private StringBuilder mUrl = new StringBuilder();

	public boolean isError() {
		return mError;
	}

	public String getUrl() {
		return mUrl.toString();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		if (localName.equals("Error")) {
			mError = true;
		} else if (localName.equals("Url")) {
			mIsUrl = true;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		if (mIsUrl)
			mUrl.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (localName.equals("Url"))
			mIsUrl = false;
	}
}
