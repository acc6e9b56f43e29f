/*
 * Starts the camera or the gallery for a result and turns what comes back into a Bitmap. The
 * camera path saves to a fixed file in the app's external files directory, which
 * handleImageFromCamera decodes later. The gallery path reads the returned content Uri through the
 * ContentResolver.
 */
package cz.galrania.pilsnerklub.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.InputStream;

/**
 * Gets a photo from the camera (request code 0) or from the gallery (request code 1) and decodes
 * the result.
 */
public class ImagePicker {

	private File mPhoto;
	private Activity mActivity;

	public ImagePicker(Activity activity) {
		mActivity = activity;
		// Every capture writes this same file, so only the latest photo is kept.
		mPhoto = new File(activity.getExternalFilesDir(null), "photo.jpg");
	}

	public void pickImageFromCamera(Activity activity) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mPhoto));
		activity.startActivityForResult(intent, 0);
	}

	public void pickImageFromGallery(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		activity.startActivityForResult(intent, 1);
	}

	public Bitmap handleImageFromCamera() {
		// BitmapFactory returns null when the file is missing or cannot be decoded.
		return BitmapFactory.decodeFile(mPhoto.getAbsolutePath());
	}

	public Bitmap handleImageFromGallery(Intent data) {
		// A null intent or Uri fails inside the resource setup and is caught below like a read
		// error, giving null.
		try (InputStream is = mActivity.getContentResolver().openInputStream(data.getData())) {
			return BitmapFactory.decodeStream(is);
		} catch (Exception e) {
			Logcat.e("ImagePicker", e.toString());
			return null;
		}
	}
}
