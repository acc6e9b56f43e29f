/*
 * Hosts the web app in a WebView and acts as its native bridge. Pages ask for native actions by
 * loading URLs that carry "MOBILE_API" markers, and onPageFinished sends each one to a location
 * lookup, image capture and upload, or Facebook login, feed posting or logout. Every action ends
 * in a request run through the shared RequestManager. onApiCallRespond picks a branch by the
 * response class's simple name and usually loads the URL the server returns, while any error
 * switches to the offline layout. mId and mPage, parsed from the marker URL, tie each location or
 * image request back to the page that asked for it.
 */
package cz.galrania.pilsnerklub;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.urbanairship.push.PushManager;

import cz.galrania.pilsnerklub.client.ApiCall;
import cz.galrania.pilsnerklub.client.OnApiCallListener;
import cz.galrania.pilsnerklub.client.RequestManager;
import cz.galrania.pilsnerklub.client.ResponseStatus;
import cz.galrania.pilsnerklub.client.request.DeviceTokenRequest;
import cz.galrania.pilsnerklub.client.request.FacebookRequest;
import cz.galrania.pilsnerklub.client.request.FbFeedRequest;
import cz.galrania.pilsnerklub.client.request.FbFeedResultRequest;
import cz.galrania.pilsnerklub.client.request.ImageUploadRequest;
import cz.galrania.pilsnerklub.client.request.LocationRequest;
import cz.galrania.pilsnerklub.client.request.Request;
import cz.galrania.pilsnerklub.client.response.FacebookResponse;
import cz.galrania.pilsnerklub.client.response.FbFeedResponse;
import cz.galrania.pilsnerklub.client.response.FbFeedResultResponse;
import cz.galrania.pilsnerklub.client.response.ImageUploadResponse;
import cz.galrania.pilsnerklub.client.response.LocationResponse;
import cz.galrania.pilsnerklub.entity.Feed;
import cz.galrania.pilsnerklub.geolocation.Geolocation;
import cz.galrania.pilsnerklub.geolocation.OnGeolocationListener;
import cz.galrania.pilsnerklub.util.ImagePicker;
import cz.galrania.pilsnerklub.util.Logcat;
import cz.galrania.pilsnerklub.util.NetworkManager;
import cz.galrania.pilsnerklub.util.Preferences;

import java.util.ArrayList;

/**
 * Implements both listener interfaces so Geolocation and RequestManager report their results
 * straight back to this activity.
 */
public class MainActivity extends Activity implements OnGeolocationListener, OnApiCallListener {

	// CONSTANTS
	//
	private final String NOTIFICATION_ID = "notification_id";

	// VARIABLES
	//
	private boolean mIsBack;
	/**
	 * True while a location fix is pending for the device-token registration, so the geolocation
	 * callbacks route the result to sendDeviceToken instead of sending a location request.
	 */
	private boolean mDeviceTokenLocation;
	/**
	 * Set when the device-token fix fails. The next sendDeviceToken call clears it and sends
	 * nothing, which keeps onGeolocationFail from starting another lookup through sendDeviceToken.
	 */
	private boolean mDeviceTokenLocationFail;
	/**
	 * Becomes true after the first onPageFinished, so that callback sends the device token only
	 * once.
	 */
	private boolean mFirstPage;

	/**
	 * Stays true only when neither a deep-link URI nor a notification extra chose the start page;
	 * in that case onCreate loads mUrl.
	 */
	private boolean mShowDialog = true;

	/**
	 * Also serves as the cookie lookup key for every API request. getAddress replaces it with the
	 * entered address plus this same query.
	 */
	private String mUrl = "http://app.tavern.example/?wrapper=1&version=1.2";
	/**
	 * Assigned at the end of onPageFinished, so during that callback it still holds the previous
	 * page.
	 */
	private String mLastUrl;
	private String mNotificationBaseUrl = "?page=notification&id=";
	private String mNotificationUrl;
	/**
	 * mId and mPage are parsed from the last MOBILE_API marker URL and sent with location and
	 * image requests.
	 */
	private String mId;
	private String mPage;

	// OBJECTS
	//
	private Geolocation mGeolocation = null;
	/**
	 * Shown during location lookups and dismissed by the geolocation callbacks or by any API
	 * callback.
	 */
	private ProgressDialog mLocationProgressDialog;
	private ImagePicker mImagePicker;
	private AlertDialog mImageDialog;
	private Location mLocation = null;
	/**
	 * Feeds from the last FbFeedResponse; publishFeeds walks this list, marking each entry sent
	 * and storing its post id.
	 */
	private ArrayList<Feed> mFeeds = new ArrayList<Feed>();
	/**
	 * Tracks running calls; both API callbacks call finishRequest so the hasRunningRequest guards
	 * clear again.
	 */
	private RequestManager mRequestManager = new RequestManager();
	private Bitmap mBitmap;
	private Context mContext;
	private Toast mToast;

	// COMPONENTS
	//
	private WebView mWvClient;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// The sync manager must exist before onPageFinished, onPause and the Facebook response
		// call CookieSyncManager.getInstance().
		CookieSyncManager.createInstance(this);
		// Cookies set by the web app are kept so they can be read with getCookie(mUrl) and passed
		// to API requests.
		CookieManager.getInstance().setAcceptCookie(true);

		mContext = this;

		mLocationProgressDialog = new ProgressDialog(this);
		mLocationProgressDialog.setMessage(getString(R.string.location_dialog));

		setupWebview();
		Preferences pref = new Preferences(this);

		Uri uri = getIntent().getData();

		if (uri != null) {
			// A deep link reuses only its query. For a query "a=1" the page becomes the stored
			// base, "?", the wrapper string and "a=1".
			String url = pref.getUrlDebug() + "?" + getString(R.string.url_wrapper) + uri.getEncodedQuery();
			Logcat.e("URL " + url);
			mShowDialog = false;
			
			mWvClient.loadUrl(url);
		}

		// A push notification opens its page: an id "42" loads the R.string.url base plus
		// "?page=notification&id=42". If a deep link was also loaded, this later load replaces it.
		if (getIntent() != null && getIntent().getStringExtra(NOTIFICATION_ID) != null) {
			mNotificationUrl = mNotificationBaseUrl + getIntent().getStringExtra(NOTIFICATION_ID);
			mShowDialog = false;
			mWvClient.loadUrl(getString(R.string.url) + mNotificationUrl);
		}

		if (mShowDialog)
			mWvClient.loadUrl(mUrl);
		
		mImagePicker = new ImagePicker(this);	
		
		// open fb session if exists FB token
		if(pref.getFacebookToken() != null)
			openFbSession();
	}

	/**
	 * Lets the user change the base address. The dialog is prefilled from the stored address, and
	 * OK stores the raw text, points API requests at it and reloads the WebView.
	 */
	private void getAddress() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final LayoutInflater inflater = this.getLayoutInflater();
		// Not cancelable, so the dialog closes only through OK.
		builder.setCancelable(false);
		final View view = inflater.inflate(R.layout.dialog_url, null);

		final Preferences pref = new Preferences(this);
		if (pref.getUrlDebug() != null) {
			EditText etDebugUrl = (EditText) view.findViewById(R.id.etUrl);
			etDebugUrl.setText(pref.getUrlDebug());
		}

		builder.setView(view).setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				EditText etUrl = (EditText) view.findViewById(R.id.etUrl);
				// An entered address X becomes "X?wrapper=1&version=1.2", while the preference and
				// Request keep the bare X.
				mUrl = etUrl.getText().toString() + "?wrapper=1&version=1.2";
				pref.setUrlDebug(etUrl.getText().toString());
				Request.setURL(etUrl.getText().toString()); // API requests use the same base url
				setWebviewUrl();
			}
		});

		builder.create().show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu has a single item, so onOptionsItemSelected opens the address dialog for any
		// selection.
		menu.add(R.string.menu_address);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		getAddress();
		return true;
	}

	private void setWebviewUrl() {
		mWvClient.loadUrl(mUrl);
	}

	private void setupWebview() {
		mWvClient = (WebView) findViewById(R.id.wvClient);
		mWvClient.getSettings().setJavaScriptEnabled(true);
		mWvClient.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		mWvClient.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		// Returning true consumes every long press, so the WebView never shows its default
		// long-press handling.
		mWvClient.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});

		WebViewClient myWebClient = new WebViewClient() {

			// Returning true means the app handled the URL. URLs marked openInBrowser go to an
			// external viewer, tel: links open the dialer, and the Facebook login marker starts
			// fbLogin. Anything else returns false and loads in the WebView.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Logcat.e("URLoverride", url);
				if (url.contains("openInBrowser=true")) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(browserIntent);
				} else if (url.startsWith("tel:")) {
						Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
						startActivity(intent);
						return true;
				} else if(url.contains("#MOBILE_API-facebook_login")) {
					fbLogin();
					return true;
				} else {
					return false;
				}
				return true;
			}

			public void onPageFinished(WebView view, String url) {
				// Syncs cookies before any API request below reads them from the CookieManager.
				CookieSyncManager.getInstance().sync();
				if(!mFirstPage) {
					mFirstPage = true;
					sendDeviceToken();
				}

				Logcat.e("finished", url);
				// Facebook markers are checked first. Any other MOBILE_API URL must contain "-id-"
				// before "-page-": "...MOBILE_API-location-id-7-page-home" gives mId "7" and mPage
				// "home".
				if (url.contains("MOBILE_API")) {
					if(url.contains("facebook_login")) {
						fbLogin();
					} else if(url.contains("facebook_feed")) {
						getFbFeed();
					} else if(url.contains("facebook_logout")) {
						fbLogout();
					} else {
						int indexId = url.indexOf("-id-");
						int indexPage = url.indexOf("-page-");
	
						mId = url.substring(indexId + 4, indexPage);
						mPage = url.substring(indexPage + 6);
	
						if (url.contains("location")) {
							// Reloads the previous page so the WebView leaves the marker URL while
							// the location is being fetched.
							if (mLastUrl != null) {
								mWvClient.loadUrl(mLastUrl);
							}
	
							getLocation();
						} else if (url.contains("image_upload")) {
							chooseImage();
						}
					}
				}

				mLastUrl = url;
			}
		};

		mWvClient.setWebViewClient(myWebClient);
	}
	
	/**
	 * Closes an open active session and clears the stored Facebook id and token. It does nothing
	 * when there is no session or the session is already closed.
	 */
	private void fbLogout() {
		Logcat.e("Logout");
		Session session = Session.getActiveSession();
		if(session != null) {
			Logcat.e("Logout2");
			if(!session.isClosed()) {
				Logcat.e("Logout3");
				session.closeAndClearTokenInformation();
				
				Preferences pref = new Preferences(MainActivity.this);
				pref.setFacebookId(null);
				pref.setFacebookToken(null);
			}
		}
	}
	
	private void getFbFeed() {
		// Skipped while a feed request is still running. The web app's cookies go with the request
		// so the server can match the user.
		if(!mRequestManager.hasRunningRequest(FbFeedRequest.class)) {
			CookieManager cookieManager = CookieManager.getInstance();
			String cookies = cookieManager.getCookie(mUrl);
			
			FbFeedRequest request = new FbFeedRequest(cookies);
			mRequestManager.executeRequest(request, this);
		}
	}
	
	/**
	 * Runs after the first finished page and on every onResume, and only when the push library has
	 * a non-empty APID. Without a location it sends the token at once, then starts a lookup whose
	 * result calls back here to send it again with the location.
	 */
	private void sendDeviceToken() {
		CookieManager cookieManager = CookieManager.getInstance();
		String cookies = cookieManager.getCookie(mUrl);
		
		String apid = PushManager.shared().getAPID();
		if(apid != null && apid.length() > 0) {
			if(mLocation != null) {
				DeviceTokenRequest request = new DeviceTokenRequest(mLocation, apid, cookies);
				mRequestManager.executeRequest(request, this);
			} else {
				if(mDeviceTokenLocationFail) {
					mDeviceTokenLocationFail = false;
				} else {
					DeviceTokenRequest request = new DeviceTokenRequest(null, apid, cookies);
					mRequestManager.executeRequest(request, this);
	
					getLocationForDeviceToken();
				}
			}
		}
	}

	private void getLocationForDeviceToken() {
		// The progress dialog is shown even when a lookup is already pending or a location is
		// known; a new Geolocation starts only in the first case of neither.
		mLocationProgressDialog.show();

		if(mLocation == null && !mDeviceTokenLocation) {
			mDeviceTokenLocation = true;

			mGeolocation = null;
			mGeolocation = new Geolocation((LocationManager) getSystemService(Context.LOCATION_SERVICE), this);
		}
	}

	/**
	 * With no active session, one is created, made active and opened for reading with
	 * statusCallback. A session that exists but is not yet opened is opened the same way. An
	 * already open session goes straight to storing the token and fetching the user id.
	 */
	private void fbLogin() {
		// start Facebook Login
	    Session session = Session.getActiveSession();
        if (session == null) {
            if (session == null) {
                session = new Session(MainActivity.this);
            }
            Session.setActiveSession(session);
            if (!session.isOpened() && !session.isClosed()) {
                session.openForRead(new Session.OpenRequest(this).setCallback(statusCallback));
            } else {
                Session.openActiveSession(this, true, statusCallback);
            }
        } else {
        	if (!session.isOpened() && !session.isClosed()) {
                session.openForRead(new Session.OpenRequest(this).setCallback(statusCallback));
            } else {
            	Preferences pref = new Preferences(MainActivity.this);
				pref.setFacebookToken(session.getAccessToken());
            	
            	com.facebook.Request request = com.facebook.Request.newMeRequest(session, new com.facebook.Request.GraphUserCallback() {
    				@Override
    				public void onCompleted(GraphUser user, Response response) {
    					if (response.getError() == null && user != null) {
    						String userId = user.getId();
    						
    						Preferences pref = new Preferences(MainActivity.this);
    						pref.setFacebookId(userId);
    						
    						// Reports the login to the server with the stored id and token, or as
    						// a failure when the user lookup returned an error.
    						sendFbRequest(true);
    					} else {
    						sendFbRequest(false);
    					}
    				}
    			});

    			com.facebook.Request.executeBatchAsync(request);
            }
        }
	}

	/**
	 * statusCallback drives login through to the server. mStatusPublishCallback is used only by
	 * openFbSession.
	 */
	private Session.StatusCallback statusCallback = new SessionStatusCallback();
	private Session.StatusCallback mStatusPublishCallback = new SessionPublishStatusCallback();

	/**
	 * Only logs the state and any exception; it takes no further action.
	 */
	private class SessionPublishStatusCallback implements Session.StatusCallback {

		@Override
		public void call(Session session, SessionState state, Exception exception) {
			Logcat.e("TEST CALL " + state.toString());

			if (exception != null) {

				Logcat.e("TEST Exception " + exception.toString());
				Logcat.e("TEST Exception " + exception.getLocalizedMessage());
			}

			if (state == state.OPENED) {

			}
		}
	}

	/**
	 * On OPENED it stores the token, fetches the user id and reports the login to the server. On
	 * CLOSED_LOGIN_FAILED it reports a failed login. Any other state is only logged.
	 */
	private class SessionStatusCallback implements Session.StatusCallback {

		@Override
		public void call(Session session, SessionState state, Exception exception) {
			Logcat.e("TEST CALL " + state.toString());

			if (exception != null) {
				Logcat.e("TEST Exception " + exception.toString());
				Logcat.e("TEST Exception " + exception.getLocalizedMessage());
			}

			if (state == state.OPENED && session != null) {
				
				Preferences pref = new Preferences(MainActivity.this);
				pref.setFacebookToken(session.getAccessToken());
				
				com.facebook.Request request = com.facebook.Request.newMeRequest(session, new com.facebook.Request.GraphUserCallback() {
					@Override
					public void onCompleted(GraphUser user, Response response) {
						if (response.getError() == null && user != null) {
							String userId = user.getId();
							
							Preferences pref = new Preferences(MainActivity.this);
							pref.setFacebookId(userId);
							
							sendFbRequest(true);
						} else {
							sendFbRequest(false);
						}
					}
				});

				com.facebook.Request.executeBatchAsync(request);
				
				
			} else if (state == state.CLOSED_LOGIN_FAILED) {
				sendFbRequest(false);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Session session = Session.getActiveSession();
	    // Saves the Facebook session into the bundle so it can be restored if the activity is
	    // recreated.
	    Session.saveSession(session, outState);
	}

	private void chooseImage() {
		// Built once and reused. Item 0 opens the camera and item 1 the gallery. Cancelling sends
		// the image error so the page still gets an answer.
		if (mImageDialog == null) {
			final CharSequence[] items = { getString(R.string.dialog_take_photo_take), getString(R.string.dialog_take_photo_select) };

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.dialog_take_photo_title);
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {

					if (item == 0) {
						mImagePicker.pickImageFromCamera(MainActivity.this);
					} else if (item == 1) {
						mImagePicker.pickImageFromGallery(MainActivity.this);
					}
				}
			});

			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					sendImageError();
				}
			});

			mImageDialog = builder.create();
		}

		// Avoids a second show when a marker page finishes while the dialog is still open.
		if (!mImageDialog.isShowing())
			mImageDialog.show();
	}

	private void getLocation() {
		mLocationProgressDialog.show();

		// mLocation is never cleared, so once a fix exists, later location requests reuse it
		// without a new lookup.
		if (mLocation == null) {
			mGeolocation = null;
			mGeolocation = new Geolocation((LocationManager) getSystemService(Context.LOCATION_SERVICE), this);
		} else {
			sendLocationRequest();
		}
	}

	@Override
	public void onGeolocationRespond(Geolocation geolocation, Location location) {
		// Copies the fix, then routes by mDeviceTokenLocation. On the location-request path the
		// progress dialog is dismissed later, in the API callbacks.
		mLocation = new Location(location);

		if (mDeviceTokenLocation) {
			if (mLocationProgressDialog != null)
				mLocationProgressDialog.dismiss();
			
			mDeviceTokenLocation = false;
			sendDeviceToken();
		} else {
			sendLocationRequest();
		}
	}

	private void sendLocationRequest() {
		// Sends the location with the mId and mPage of the marker that asked for it.
		LocationRequest request = new LocationRequest(mLocation, mId, mPage);
		mRequestManager.executeRequest(request, this);
	}

	@Override
	public void onGeolocationFail(Geolocation geolocation) {
		if (mLocationProgressDialog != null)
			mLocationProgressDialog.dismiss();

		// A failed device-token lookup still sends the token, with no location. A failed page
		// lookup shows an alert instead.
		if (mDeviceTokenLocation) {
			mDeviceTokenLocation = false;
			mDeviceTokenLocationFail = true;
			sendDeviceToken();
		} else {
			showGeoFailDialog();
		}
	}

	private void showGeoFailDialog() {
		// Built through runOnUiThread so the dialog is created on the UI thread whichever thread
		// reports the failure.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setMessage(R.string.geo_fail);
				builder.setPositiveButton(R.string.dialog_ok, null);

				AlertDialog dialog = builder.create();
				dialog.show();
			}
		});
	}

	@Override
	public void onApiCallRespond(ApiCall call, ResponseStatus status, cz.galrania.pilsnerklub.client.response.Response response) {
		if (mLocationProgressDialog != null)
			mLocationProgressDialog.dismiss();

		// Matching is case-insensitive on the simple class name. Other response types, such as the
		// device-token one, only dismiss the dialog and finish the call.
		if (response.getClass().getSimpleName().equalsIgnoreCase("LocationResponse")) {
			LocationResponse resp = (LocationResponse) response;
			if (resp.isError()) {
				showOffline();
			} else {
				mWvClient.loadUrl(resp.getUrl());
			}
		} else if (response.getClass().getSimpleName().equalsIgnoreCase("ImageUploadResponse")) {
			ImageUploadResponse resp = (ImageUploadResponse) response;
			if (resp.isError()) {
				showOffline();
			} else {
				mWvClient.loadUrl(resp.getUrl());
			}
		} else if (response.getClass().getSimpleName().equalsIgnoreCase("FacebookResponse")) {
			FacebookResponse resp = (FacebookResponse) response;
			if (resp.isError()) {
				showOffline();
			} else {
				Logcat.e("FB response: " + resp.getUrl());
				// Syncs cookies before loading the page the server returned after the Facebook
				// login.
				CookieSyncManager.getInstance().sync();
				
				mWvClient.loadUrl(resp.getUrl());
			}
		} else if (response.getClass().getSimpleName().equalsIgnoreCase("FbFeedResponse")) {
			FbFeedResponse resp = (FbFeedResponse) response;
			if (resp.isError()) {
				showOffline();
			} else {
				// Replaces the previous list, then starts posting from its first unsent feed.
				mFeeds.clear();
				mFeeds.addAll(resp.getFeeds());
				publishFeeds();
			}
		} else if (response.getClass().getSimpleName().equalsIgnoreCase("FbFeedResultResponse")) {
			FbFeedResultResponse resp = (FbFeedResultResponse) response;
			if (resp.isError()) {
				showOffline();
			} else {
				mWvClient.loadUrl(resp.getUrl());
			}
		}

		// Runs for every response so the hasRunningRequest guards for feed and Facebook requests
		// clear.
		mRequestManager.finishRequest(call);
	}
	
	

	/**
	 * Posts one feed at a time. It finds the first unsent entry, marks it sent before the dialog
	 * opens, and the dialog's completion calls back here, so feeds post in list order. For [sent,
	 * unsent, unsent], pos is 1. Once all are sent, the list with its post ids goes to the server.
	 */
	private void publishFeeds() {
		int pos = 0;
		
		Feed feed = null;
		for(Feed f : mFeeds) {
			if(!f.isSend()) {
				feed = f;
				break;
			}
			pos++;
		}
		
		if(feed != null) {
			Bundle params = new Bundle();
			params.putString("to", feed.getTo());
			params.putString("link", feed.getLink());
			params.putString("picture", feed.getPicture());
			params.putString("name", feed.getName());
			params.putString("caption", feed.getCaption());
			params.putString("description", feed.getDescription());
			
			feed.setIsSend(true);
			sendFeedToWall(params, pos);
		} else {
			CookieManager cookieManager = CookieManager.getInstance();
			String cookies = cookieManager.getCookie(mUrl);
			
			FbFeedResultRequest request = new FbFeedResultRequest(mFeeds, cookies);
			mRequestManager.executeRequest(request, this);
		}
	}

	/**
	 * Acts only when there is no active session; an existing session is left as it is.
	 */
	private void openFbSession() {
		Session session = Session.getActiveSession();
		
		if (session == null) {
			Logcat.e("NULL");
			if (session == null) {
				session = new Session(MainActivity.this);
			}
			Session.setActiveSession(session);
			if (!session.isOpened() && !session.isClosed()) {
				Logcat.e("NULL1");
				session.openForRead(new Session.OpenRequest(this).setCallback(mStatusPublishCallback));
			} else {
				Logcat.e("NULL2");
				Session.openActiveSession(this, true, mStatusPublishCallback);
			}
		}
	}

	/**
	 * feedPosition indexes mFeeds, so the list must not change while the dialog is open. A missing
	 * post_id stores null, and publishing continues either way.
	 */
	private void sendFeedToWall(Bundle params, final int feedPosition) {
		 WebDialog feedDialog = (
		        new WebDialog.FeedDialogBuilder(this, Session.getActiveSession(), params))
		        .setOnCompleteListener(new WebDialog.OnCompleteListener() {

		            @Override
					public void onComplete(Bundle values, FacebookException error) {
		            	Logcat.e("COMPLETE");
		            	if(error != null)
		            		Logcat.e("ERROR " + error.getLocalizedMessage());
		                // store the post id when the story was posted
		                if(values != null && values.containsKey("post_id")){
		                	mFeeds.get(feedPosition).setPostId(values.getString("post_id"));
		                	Logcat.e("POST " + values.getString("post_id"));
		                } else {
		                	mFeeds.get(feedPosition).setPostId(null);
		                }
		                
		                publishFeeds();
		            }
		            
		        })
		        .build();
		    feedDialog.show();
	}

	@Override
	public void onApiCallFail(ApiCall call, ResponseStatus status, boolean parseFail) {
		if (mLocationProgressDialog != null)
			mLocationProgressDialog.dismiss();

		// Any failure, whatever the request, logs the status, shows the offline layout and frees
		// the call.
		Logcat.e("FAIL " + status.getStatusMessage() + " " + status.getStatusCode() + call.getRequest().getClass().getSimpleName());
		showOffline();
		mRequestManager.finishRequest(call);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if(Session.getActiveSession() != null) {
			// Passed to the Facebook session first so results of its login activity reach the SDK.
			Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		}
		
		// Request code 1 is the gallery and 0 the camera, per the case comments. Other codes, and
		// result codes that are neither OK nor CANCELED, send nothing.
		switch (requestCode) {
		case 1: {
			// gallery
			if (resultCode == RESULT_OK) {

				Bitmap bm = mImagePicker.handleImageFromGallery(data);
				if (bm != null) {
					mBitmap = bm;
					uploadImage();
				} else {
					sendImageError();
				}
				
			} else if (resultCode == RESULT_CANCELED) {
				sendImageError();
			}
		}
		break;

		case 0: {
			// camera
			if (resultCode == RESULT_OK) {

				Bitmap bm = mImagePicker.handleImageFromCamera();
				if (bm != null) {
					mBitmap = bm;
					uploadImage();
				} else {
					sendImageError();
				}
				
			} else if (resultCode == RESULT_CANCELED) {
				sendImageError();
			}
		}
		break;
		}
	}

	private void sendImageError() {
		// Tells the server that the image step ended without an image, using the same mId and
		// mPage as an upload.
		ImageUploadRequest request = new ImageUploadRequest(mId, 1, mPage);
		mRequestManager.executeRequest(request, this);
	}

	private void uploadImage() {
		ImageUploadRequest request = new ImageUploadRequest(mBitmap, mId, mPage);
		mRequestManager.executeRequest(request, this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Sends the device token again on every resume, subject to the checks in sendDeviceToken.
		sendDeviceToken();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		CookieSyncManager.getInstance().stopSync();
	}

	private void showOnline() {
		LinearLayout llOffline = (LinearLayout) findViewById(R.id.llOffline);
		WebView wvClient = (WebView) findViewById(R.id.wvClient);

		llOffline.setVisibility(View.GONE);
		wvClient.setVisibility(View.VISIBLE);
	}

	/**
	 * Swaps in the offline layout and hides the keyboard, which could otherwise stay open over the
	 * hidden WebView.
	 */
	private void showOffline() {
		LinearLayout llOffline = (LinearLayout) findViewById(R.id.llOffline);
		WebView wvClient = (WebView) findViewById(R.id.wvClient);

		llOffline.setVisibility(View.VISIBLE);
		wvClient.setVisibility(View.GONE);
		
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(wvClient.getWindowToken(), 0);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Registered in onStart and unregistered in onStop, so the receiver is active only while
		// the activity is started.
		registerReceiver(mConnReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(mConnReceiver);
	}

	private BroadcastReceiver mConnReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (NetworkManager.isOnline(context)) {
				showOnline();
			} else {
				showOffline();
			}
		}
	};
	
	/**
	 * The first press shows the toast. A press while the toast is still visible exits, and any
	 * later press shows it again, so leaving needs two presses in quick succession.
	 */
	@Override
	public void onBackPressed() {
		
		//TOAST
		if(mToast == null) {
			mToast = Toast.makeText(this, getString(R.string.back_button_text), Toast.LENGTH_LONG);
			mToast.show();
		} else if(mToast.getView().getWindowVisibility() == View.VISIBLE){		
			super.onBackPressed();
		} else {
			mToast.show();
		}
	}
	
	private void sendFbRequest(boolean isLogin) {
		// Skipped while a Facebook request is running. The login marker is stripped from the last
		// URL so the server gets the page to return to: "P#MOBILE_API-facebook_login" becomes "P".
		if(!mRequestManager.hasRunningRequest(FacebookRequest.class)) {
			String url = new String(mLastUrl);
			
			if(url.contains("#MOBILE_API-facebook_login")) {
				url = url.replace("#MOBILE_API-facebook_login", "");				
			}
			
			FacebookRequest request;
			
			// A successful login sends the stored id and token; a failure uses the constructor
			// that takes a flag and the URL.
			if(isLogin) {
				Preferences pref = new Preferences(MainActivity.this);
				request = new FacebookRequest(pref.getFacebookId(), pref.getFacebookToken(), url);
			} else {
				request = new FacebookRequest(true, url);
			}
			
			mRequestManager.executeRequest(request, this);
		}
	}
}
