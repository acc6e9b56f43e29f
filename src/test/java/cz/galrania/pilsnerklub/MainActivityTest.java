/*
 * Robolectric tests that drive MainActivity against a local WrapperServer. Each test starts the
 * activity and plays the outside world's part: a finished page, a location, a picked image, a
 * connectivity broadcast. It then checks the page the activity loads or what the server recorded.
 * setUp gives every test a fresh server and clears the static Facebook session and signed-in user
 * so tests share no state, and tearDown stops the server. Asynchronous results are waited for
 * through await, which keeps draining the main looper.
 */
package cz.galrania.pilsnerklub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;

import com.facebook.Session;
import com.urbanairship.push.PushManager;

import cz.galrania.pilsnerklub.client.request.Request;
import cz.galrania.pilsnerklub.util.Preferences;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import wrapper.WrapperServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Expected to equal the app's default server address, as the server-address dialog test
	 * asserts.
	 */
	private static final String SITE = "http://app.tavern.example/";
	/**
	 * Return page named after "-page-" in MOBILE_API fragments; answers are appended to it as
	 * query parameters.
	 */
	private static final String PAGE = SITE + "?page=club";

	private WrapperServer mServer;
	private MainActivity mActivity;
	private WebView mWebView;

	@Before
	public void setUp() throws Exception {
		// Two pending feeds with ids f1 and f2; facebookFeedPostsEachPendingFeed expects both ids
		// to be posted.
		mServer = new WrapperServer(0, new String[] { "f1", "friend1", SITE + "1", SITE + "1.png", "Beer", "Tap", "Fresh" },
				new String[] { "f2", "friend2", SITE + "2", SITE + "2.png", "Ale", "Keg", "Cold" });
		// Request.setURL is static, so each test must set it to this server's address before
		// starting the activity.
		Request.setURL(mServer.getAddress());
		// Both calls reset static state: no active session and no named user, so a Facebook login
		// fails unless a test calls signIn first.
		Session.setActiveSession(null);
		Session.signIn(null);
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	/**
	 * setup() runs create, start and resume; calling start again replaces mActivity and mWebView,
	 * as the first test does three times.
	 */
	private void start(Intent intent) {
		mActivity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		mWebView = mActivity.findViewById(R.id.wvClient);
	}

	/**
	 * Names user 1001 and saves a token before starting, then waits for the active session to
	 * report opened, which needs the activity to open one at start.
	 */
	private void startSignedIn() {
		Session.signIn("1001");
		new Preferences(RuntimeEnvironment.getApplication()).setFacebookToken("saved");
		start(new Intent(Intent.ACTION_MAIN));
		await(() -> Session.getActiveSession().isOpened());
	}

	/**
	 * Calls the client's onPageFinished directly, which is how these tests hand MOBILE_API
	 * fragments to the activity without a real page load.
	 */
	private void finishPage(String url) {
		shadowOf(mWebView).getWebViewClient().onPageFinished(mWebView, url);
	}

	/**
	 * Robolectric records the last URL passed to loadUrl, which shows where the activity
	 * navigated.
	 */
	private String loaded() {
		return shadowOf(mWebView).getLastLoadedUrl();
	}

	/**
	 * Offline means the offline layout is visible and the WebView is GONE at the same time; either
	 * alone does not count.
	 */
	private boolean offline() {
		return mActivity.findViewById(R.id.llOffline).getVisibility() == View.VISIBLE
				&& mWebView.getVisibility() == View.GONE;
	}

	/**
	 * Polls for up to 10 seconds, idling the main looper every 10 ms so posted work such as
	 * AsyncTask results and session openings can run. The final assertTrue fails the test if time
	 * ran out.
	 */
	private static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void startLoadsTheSiteTheLinkOrTheNotification() {
		start(new Intent(Intent.ACTION_MAIN));
		// A plain launch loads the site with wrapper=1 and the version appended.
		assertEquals(SITE + "?wrapper=1&version=1.2", loaded());

		start(new Intent(Intent.ACTION_VIEW, Uri.parse(SITE + "?page=event&id=5")));
		// A VIEW link keeps its own query after the wrapper parameters.
		assertEquals(SITE + "?wrapper=1&version=1.2&page=event&id=5", loaded());

		start(new Intent(Intent.ACTION_MAIN).putExtra("notification_id", "9"));
		// A notification_id extra replaces the start page with the notification page for that id.
		assertEquals(SITE + "?page=notification&id=9", loaded());
	}

	@Test
	public void menuItemAsksForTheServerAddressAndLoadsIt() {
		start(new Intent(Intent.ACTION_MAIN));
		RoboMenu menu = new RoboMenu(mActivity);
		mActivity.onCreateOptionsMenu(menu);
		// Item 0 opens the server-address dialog, prefilled with SITE.
		mActivity.onOptionsItemSelected(menu.getItem(0));

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText etUrl = dialog.findViewById(R.id.etUrl);
		assertEquals(SITE, etUrl.getText().toString());
		// With Request's URL cleared, the later asserts show the typed address reaching the
		// WebView, Preferences and the API calls.
		Request.setURL(null);
		etUrl.setText(mServer.getAddress());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(mServer.getAddress() + "?wrapper=1&version=1.2", loaded());
		assertEquals(mServer.getAddress(), new Preferences(mActivity).getUrlDebug());
		// Because Request's URL was cleared, this upload's error=1 answer only arrives if the
		// dialog also set the API address.
		finishPage(SITE + "#MOBILE_API-image_upload-id-3-page-" + PAGE);
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		await(() -> (PAGE + "&error=1").equals(loaded()));
	}

	@Test
	public void linksOpenTheBrowserOrTheDialer() {
		start(new Intent(Intent.ACTION_MAIN));
		// True means the activity handles the link itself: an openInBrowser URL starts an
		// ACTION_VIEW intent instead of loading in the WebView.
		assertTrue(shadowOf(mWebView).getWebViewClient().shouldOverrideUrlLoading(mWebView, SITE + "?openInBrowser=true"));
		assertEquals(Intent.ACTION_VIEW, shadowOf(mActivity).getNextStartedActivity().getAction());

		// tel: links start the dialer with the same URI.
		assertTrue(shadowOf(mWebView).getWebViewClient().shouldOverrideUrlLoading(mWebView, "tel:123456"));
		Intent dial = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:123456", dial.getDataString());
	}

	@Test
	public void firstPageRegistersThePushIdWithTheCookieThenWithTheLocation() {
		start(new Intent(Intent.ACTION_MAIN));
		// The server files registrations under the cookie string, so this cookie must travel with
		// the push-id request.
		CookieManager.getInstance().setCookie(SITE, "sid=42");
		finishPage(SITE);
		String apid = PushManager.shared().getAPID();
		// The first finished page must send the push APID; the server then holds it under
		// "sid=42".
		await(() -> apid.equals(mServer.tokens.get("sid=42")));

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(49.75);
		fix.setLongitude(13.37);
		LocationManager manager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
		// A later location makes the activity send the APID again with "latitude,longitude"
		// appended, here "49.75,13.37".
		shadowOf(manager).simulateLocation(fix);
		await(() -> (apid + " 49.75,13.37").equals(mServer.tokens.get("sid=42")));
		// One more second lets any late failure show the offline screen before the assert.
		long settled = System.currentTimeMillis() + 1000;
		await(() -> System.currentTimeMillis() > settled);
		assertFalse(offline());
	}

	@Test
	public void locationPageSendsTheFixAndLoadsTheAnswer() {
		start(new Intent(Intent.ACTION_MAIN));
		// Fragment layout: MOBILE_API, then the action, then the id 7, then the return page after
		// "-page-".
		finishPage(SITE + "#MOBILE_API-location-id-7-page-" + PAGE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(50.0);
		fix.setLongitude(14.5);
		fix.setAccuracy(20);
		LocationManager manager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).simulateLocation(fix);
		// Accuracy 20 prints as 20.0 because Location stores it as a float.
		await(() -> (PAGE + "&latitude=50.0&longitude=14.5&accuracy=20.0").equals(loaded()));
	}

	@Test
	public void locationPageWithoutProvidersShowsGeoFail() {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// With both providers off, Geolocation fails inside its constructor, so the geo_fail
		// dialog needs no 30-second wait.
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		start(new Intent(Intent.ACTION_MAIN));
		finishPage(SITE + "#MOBILE_API-location-id-7-page-" + PAGE);
		// Idling runs any pending main-thread work before the dialog is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(mActivity.getString(R.string.geo_fail), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void selectedPhotoIsUploadedAndItsAnswerLoaded() throws Exception {
		start(new Intent(Intent.ACTION_MAIN));
		finishPage(SITE + "#MOBILE_API-image_upload-id-3-page-" + PAGE);
		// Item 1 of the source dialog is the gallery, which must start ACTION_PICK for images.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = shadowOf(mActivity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals("image/*", pick.getType());

		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// An 8x8 PNG is enough to decode; its bytes are served for the content Uri that the
		// gallery returns.
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
		Uri photo = Uri.parse("content://media/external/images/media/1");
		shadowOf(mActivity.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png.toByteArray()));
		// Delivers the result as if the gallery had returned the Uri registered above.
		shadowOf(mActivity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));

		await(() -> loaded().startsWith(PAGE + "&image="));
		// The expected image value is the length of the first upload the server recorded.
		assertEquals(PAGE + "&image=" + mServer.images.get(0).length, loaded());
	}

	/** The host's media scanner, which an image capture's file: output passes through: it hands the file back. */
	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		/**
		 * Only call is used; the other operations return empty results.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	@Test
	public void cameraPhotoIsUploaded() throws Exception {
		// Registered under the MediaStore authority before the activity starts, so calls to that
		// authority during capture reach MediaScanner.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		start(new Intent(Intent.ACTION_MAIN));
		finishPage(SITE + "#MOBILE_API-image_upload-id-3-page-" + PAGE);
		// Item 0 is the camera: it must start ACTION_IMAGE_CAPTURE with an EXTRA_OUTPUT file.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent capture = shadowOf(mActivity).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The test writes the photo itself at the requested output path, doing the camera app's
		// part.
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", new File(output.getPath()));
		// A camera result carries no data intent; the photo must be read from the output file.
		shadowOf(mActivity).receiveResult(capture, Activity.RESULT_OK, null);

		await(() -> loaded().startsWith(PAGE + "&image="));
		// Exactly one upload reached the server.
		assertEquals(1, mServer.images.size());
	}

	@Test
	public void canceledPhotoSendsErrorOne() {
		start(new Intent(Intent.ACTION_MAIN));
		finishPage(SITE + "#MOBILE_API-image_upload-id-3-page-" + PAGE);
		// Cancelling the source dialog answers the return page with error=1.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		await(() -> (PAGE + "&error=1").equals(loaded()));

		// Loading SITE first makes the second await see a new load rather than the earlier answer.
		mWebView.loadUrl(SITE);
		// A cancelled result for request code 0, the camera, must also send error=1.
		mActivity.onActivityResult(0, Activity.RESULT_CANCELED, null);
		await(() -> (PAGE + "&error=1").equals(loaded()));
	}

	@Test
	public void facebookLoginSavesTheUserAndReportsIt() {
		Session.signIn("1001");
		start(new Intent(Intent.ACTION_MAIN));
		// This fragment has no page part; the answer is appended to the URL before the '#'.
		finishPage(PAGE + "#MOBILE_API-facebook_login");
		await(() -> (PAGE + "&facebook=1001").equals(loaded()));
		Preferences pref = new Preferences(mActivity);
		assertEquals("1001", pref.getFacebookId());
		// The saved token must match what the server recorded for user 1001's login.
		assertEquals(mServer.logins.get("1001"), pref.getFacebookToken());
	}

	@Test
	public void failedFacebookLoginIsReported() {
		start(new Intent(Intent.ACTION_MAIN));
		finishPage(PAGE + "#MOBILE_API-facebook_login");
		// With no user named, the session fails to open, the page gets facebook=canceled and
		// nothing reaches the server.
		await(() -> (PAGE + "&facebook=canceled").equals(loaded()));
		assertTrue(mServer.logins.isEmpty());
	}

	@Test
	public void facebookFeedPostsEachPendingFeed() {
		startSignedIn();
		finishPage(SITE + "#MOBILE_API-facebook_feed");
		// The answer must report posts=2, and the server must hold one post for each pending feed
		// id.
		await(() -> loaded().endsWith("/?posts=2"));
		assertEquals(Set.of("f1", "f2"), mServer.posts.keySet());
	}

	@Test
	public void savedTokenReopensTheSessionAndLogoutClearsIt() {
		startSignedIn();
		// Saved after start so that logout has both values to clear.
		new Preferences(mActivity).setFacebookId("1001");
		finishPage(SITE + "#MOBILE_API-facebook_logout");
		// Logout must close the session and clear both values at once, so no await is needed.
		assertTrue(Session.getActiveSession().isClosed());
		Preferences pref = new Preferences(mActivity);
		assertNull(pref.getFacebookToken());
		assertNull(pref.getFacebookId());
	}

	@Test
	public void connectivityBroadcastsSwitchTheOfflineScreen() {
		start(new Intent(Intent.ACTION_MAIN));
		ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the connectivity broadcast must bring up the offline screen.
		shadowOf(cm).setActiveNetworkInfo(null);
		mActivity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(offline());

		// A connected Wi-Fi network must bring the WebView back and hide the offline layout.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		mActivity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, mWebView.getVisibility());
		assertEquals(View.GONE, mActivity.findViewById(R.id.llOffline).getVisibility());
	}

	@Test
	public void errorAnswerShowsTheOfflineScreen() {
		start(new Intent(Intent.ACTION_MAIN));
		// Same cancel as in canceledPhotoSendsErrorOne but with an empty return page; here the
		// activity must end on the offline screen.
		finishPage(SITE + "#MOBILE_API-image_upload-id-3-page-");
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		await(this::offline);
	}

	@Test
	public void unreachableServerShowsOfflineAndALaterFeedCallStillRuns() throws Exception {
		start(new Intent(Intent.ACTION_MAIN));
		// Stopping the server makes the feed call fail with a connection error, which must show
		// the offline screen.
		mServer.stop();
		finishPage(SITE + "#MOBILE_API-facebook_feed");
		await(this::offline);

		// A new server with one feed; the next feed call must still run, so the failed call must
		// not count as running.
		mServer = new WrapperServer(0, new String[] { "f3", "friend3", SITE + "3", SITE + "3.png", "Lager", "Can", "Crisp" });
		Request.setURL(mServer.getAddress());
		finishPage(SITE + "#MOBILE_API-facebook_feed");
		// Only the load of the new server's answer is checked.
		await(() -> (mServer.getAddress() + "/?posts=0").equals(loaded()));
	}

	@Test
	public void firstBackShowsTheToast() {
		start(new Intent(Intent.ACTION_MAIN));
		// The first back press only shows the back_button_text toast and leaves the activity
		// running.
		mActivity.onBackPressed();
		assertEquals(mActivity.getString(R.string.back_button_text), ShadowToast.getTextOfLatestToast());
		assertFalse(mActivity.isFinishing());
	}
}
