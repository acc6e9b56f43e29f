/*
 * Uploads either a photo or an error code for a user and page. The constructor that is called
 * decides the mode: one stores a bitmap, which getContent turns into JPEG, then Base64, inside an
 * Image element, and the other stores an error code sent as an Error element. No cookie is
 * supplied.
 */
package cz.galrania.pilsnerklub.client.request;

import android.graphics.Bitmap;
import android.util.Base64;

import cz.galrania.pilsnerklub.client.response.ImageUploadResponse;
import cz.galrania.pilsnerklub.client.response.Response;
import cz.galrania.pilsnerklub.util.Logcat;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

public class ImageUploadRequest extends Request {

	private String mId;
	private String mPage;
	private int mError;
	private Bitmap mImage;
	/**
	 * JPEG quality on the 0 to 100 scale; encodeImage lowers it in place when the first result is
	 * too large.
	 */
	private int mQuality = 80;
	
	public ImageUploadRequest(Bitmap image, String id, String page) {
		mImage = image;
		mId = id;
		mPage = page;
	}
	
	public ImageUploadRequest(String id, int error, String page) {
		mError = error;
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
		sb.append("<Request action=\"image-upload\">");
		sb.append("<User id=\"");
		sb.append(mId);
		sb.append("\" page=\"");
		// Ampersands are escaped so the attribute stays well formed; mPage must not be null.
		sb.append(mPage.replaceAll("&", "&amp;"));
		sb.append("\" />");
		// The error constructor leaves mImage null, which selects the Error branch; the image
		// constructor leaves mError at 0.
		if (mImage != null) {
			sb.append("<Image>");
			sb.append(encodeImage());
			sb.append("</Image>");
		} else {
			sb.append("<Error code=\"");
			sb.append(mError);
			sb.append("\" />");
		}
		sb.append("</Request>");
		Logcat.e("request", sb.toString());
		
		byte[] content = null;
		try {
			content = sb.toString().getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return content;
	}

	private String encodeImage() {
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		mImage.compress(Bitmap.CompressFormat.JPEG, mQuality, baos);
		
		// Too large: compress once more with lower quality
		if (baos.size() > 400000) {
			// Only one retry is made: quality drops from 80 to 75 and that output is used even if
			// it is still above 400000 bytes.
			mQuality = mQuality - 5;
			baos.reset();
			mImage.compress(Bitmap.CompressFormat.JPEG, mQuality, baos);
		}
		
		// The bitmap's pixels are freed once compressed, so the bitmap cannot be drawn or
		// compressed again after this.
		mImage.recycle();
		
		// Base64.DEFAULT wraps its output with line breaks, which end up as text inside the Image
		// element.
		String encoded = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
		
		return encoded;
	}
	
	@Override
	public Response createResponse() {
		return new ImageUploadResponse();
	}

	@Override
	public String getCookies() {
		return null;
	}
}
