/*
 * Wraps one private SharedPreferences file named "preferences". Each getter reads its key on
 * demand, and each setter goes through set(), which commits at once.
 */
package cz.galrania.pilsnerklub.util;

import android.content.Context;
import android.content.SharedPreferences;

import cz.galrania.pilsnerklub.R;

/**
 * The app's saved settings: the server address and the Facebook session. Setting null removes a
 * value.
 */
public class Preferences {

	private static final String URL_DEBUG = "url_debug";
	private static final String FACEBOOK_TOKEN = "facebook_token";
	private static final String FACEBOOK_ID = "facebook_id";

	private Context mContext;
	private SharedPreferences mPreferences;

	public Preferences(Context context) {
		mContext = context;
		mPreferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
	}

	public String getUrlDebug() {
		// With nothing saved, the address comes from the R.string.url resource, so passing null to
		// the setter brings that default back.
		return mPreferences.getString(URL_DEBUG, mContext.getString(R.string.url));
	}

	public void setUrlDebug(String url) {
		set(URL_DEBUG, url);
	}

	public String getFacebookToken() {
		// An absent key reads as null, the same value that set() uses to remove it.
		return mPreferences.getString(FACEBOOK_TOKEN, null);
	}

	public void setFacebookToken(String token) {
		set(FACEBOOK_TOKEN, token);
	}

	public String getFacebookId() {
		return mPreferences.getString(FACEBOOK_ID, null);
	}

	public void setFacebookId(String id) {
		set(FACEBOOK_ID, id);
	}

	private void set(String key, String value) {
		if (value == null) {
			// commit() writes synchronously on the caller's thread before returning.
			mPreferences.edit().remove(key).commit();
		} else {
			mPreferences.edit().putString(key, value).commit();
		}
	}
}
