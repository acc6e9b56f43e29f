/*
 * Stand-in for the club site's wrapper.php, the server end of the app's XML API, on the JDK's
 * HttpServer. It keeps in memory what it is told and answers from what it read. Start it by hand
 * with `java stubs/server/wrapper/WrapperServer.java PORT`; tests start it in-process on port 0.
 */
package wrapper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class WrapperServer {

	private static final String[] FEED_PARTS = { "To", "Link", "Picture", "Name", "Caption", "Description" };

	/** Push tokens by the request's Cookie header: "TOKEN", or "TOKEN LATITUDE,LONGITUDE". */
	public final Map<String, String> tokens = new ConcurrentHashMap<>();
	/** The decoded uploads. */
	public final List<byte[]> images = new ArrayList<>();
	/** Facebook tokens by user id. */
	public final Map<String, String> logins = new ConcurrentHashMap<>();
	/** Post ids by feed id. */
	public final Map<String, String> posts = new ConcurrentHashMap<>();

	private final List<String[]> mFeeds;
	private final HttpServer mServer;

	/** Each feed is its id, then the text of To, Link, Picture, Name, Caption and Description. */
	public WrapperServer(int port, String[]... feeds) throws IOException {
		mFeeds = List.of(feeds);
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext("/wrapper.php", this::handle);
		mServer.start();
	}

	public String getAddress() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String answer;
		try {
			Element request = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(exchange.getRequestBody()).getDocumentElement();
			answer = answer(request, exchange.getRequestHeaders().getFirst("Cookie"),
					"http://" + exchange.getRequestHeaders().getFirst("Host") + "/");
		} catch (Exception e) {
			answer = "<Error>" + escape(String.valueOf(e.getMessage())) + "</Error>";
		}
		byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Response>" + answer + "</Response>")
				.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private String answer(Element request, String cookie, String site) throws Exception {
		String action = request.getAttribute("action");
		Element user = child(request, "User");
		String page = user == null ? "" : user.getAttribute("page");
		switch (action) {
		case "device-token": {
			String token = require(text(request, "Token"), "Token");
			Element location = child(request, "Location");
			tokens.put(cookie == null ? "" : cookie, location == null ? token
					: token + " " + location.getAttribute("latitude") + "," + location.getAttribute("longitude"));
			return "<Token>" + escape(token) + "</Token>";
		}
		case "location": {
			Element location = child(request, "Location");
			require(location == null ? "" : location.getAttribute("latitude"), "Location");
			return url(page, "latitude=" + location.getAttribute("latitude") + "&longitude="
					+ location.getAttribute("longitude") + "&accuracy=" + location.getAttribute("accuracy"));
		}
		case "image-upload": {
			Element error = child(request, "Error");
			if (error != null)
				return url(page, "error=" + error.getAttribute("code"));
			byte[] image = Base64.getMimeDecoder().decode(require(text(request, "Image"), "Image"));
			if (ImageIO.read(new ByteArrayInputStream(image)) == null)
				throw new IllegalArgumentException("Image does not decode");
			synchronized (images) {
				images.add(image);
			}
			return url(page, "image=" + image.length);
		}
		case "fb-login": {
			Element facebook = child(request, "Facebook");
			page = text(request, "Page");
			if (facebook != null && "false".equals(facebook.getAttribute("login")))
				return url(page, "facebook=canceled");
			String id = require(facebook == null ? "" : facebook.getAttribute("id"), "Facebook id");
			logins.put(id, require(facebook.getAttribute("token"), "Facebook token"));
			return url(page, "facebook=" + id);
		}
		case "fb-feed": {
			StringBuilder sb = new StringBuilder();
			for (String[] feed : mFeeds) {
				if (posts.containsKey(feed[0]))
					continue;
				sb.append("<Feed id=\"").append(escape(feed[0])).append("\">");
				for (int i = 0; i < FEED_PARTS.length; i++)
					sb.append('<').append(FEED_PARTS[i]).append('>').append(escape(feed[i + 1])).append("</").append(FEED_PARTS[i]).append('>');
				sb.append("</Feed>");
			}
			return sb.toString();
		}
		case "fb-feed-result": {
			int made = 0;
			NodeList feeds = request.getElementsByTagName("Feed");
			for (int i = 0; i < feeds.getLength(); i++) {
				Element feed = (Element) feeds.item(i);
				String postId = feed.getAttribute("post-id");
				if (!postId.equals("false")) {
					posts.put(require(feed.getAttribute("id"), "Feed id"), postId);
					made++;
				}
			}
			return "<Url>" + escape(site + "?posts=" + made) + "</Url>";
		}
		default:
			throw new IllegalArgumentException("unknown action " + action);
		}
	}

	private static String url(String page, String query) {
		require(page, "page");
		return "<Url>" + escape(page + (page.contains("?") ? "&" : "?") + query) + "</Url>";
	}

	private static String require(String value, String what) {
		if (value.isEmpty())
			throw new IllegalArgumentException(what + " is missing");
		return value;
	}

	private static Element child(Element parent, String name) {
		NodeList list = parent.getElementsByTagName(name);
		return list.getLength() == 0 ? null : (Element) list.item(0);
	}

	private static String text(Element parent, String name) {
		Element child = child(parent, name);
		return child == null ? "" : child.getTextContent().trim();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	public static void main(String[] args) throws IOException {
		System.out.println("wrapper.php stand-in at " + new WrapperServer(Integer.parseInt(args[0])).getAddress() + "/wrapper.php");
	}
}
