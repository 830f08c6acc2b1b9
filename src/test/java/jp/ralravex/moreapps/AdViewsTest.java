/*
 * Tests the icon and splash ad views through Robolectric and the server log. It covers fetching ad
 * data and images, tracking impressions, the URL opened on a tap, caching ad data in the MoreApps
 * preferences, failing zones and having no network. The test class is the callback for both views
 * and records each event in heard, so the order of events can be checked. The helpers add a view,
 * activate it for a zone and wait in Host.settle until its background work is done.
 */
package jp.ralravex.moreapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import host.Host;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AdViewsTest implements IconAdViewCallback, SplashViewCallback {
	private static final String IMEI = "356938035643809";
	/**
	 * A tapped ad opens this URL plus the ad id, followed by the encrypted IMEI when it may be
	 * sent.
	 */
	private static final String CLICK = "http://ad.adnetwork.example/click.php?adid=";

	private final List<String> heard = new ArrayList<String>();
	private Activity host;
	private ShadowApplication app;

	@Before
	public void setUp() throws Exception {
		// The phone gets no SIM but does get an IMEI, which click URLs carry when the permission
		// allows it.
		host = Host.phone(null, IMEI);
		app = shadowOf(host.getApplication());
	}

	public void onSuccessLoadingIconAdImage(IconAdView v) { heard.add("icon loaded"); }
	public void onTapIconAd(IconAdView v) { heard.add("icon tapped"); }
	public void onFailLoadingWithError(IconAdView v) { heard.add("icon failed"); }
	public void onSuccessLoadingSplashImage(SplashView v) { heard.add("splash loaded"); }
	public void onTapSplashAd(SplashView v) { heard.add("splash tapped"); }
	public void onFailLoadingWithError(SplashView v) { heard.add("splash failed"); }

	private IconAdView icon(String zone) throws Exception {
		IconAdView view = new IconAdView(host);
		host.addContentView(view, new ViewGroup.LayoutParams(96, 96));
		view.setCallback(this);
		view.activateIconAdView(zone);
		// Activation fetches in the background, so the view is checked only after settle returns.
		Host.settle();
		return view;
	}

	private SplashView splash(String zone) throws Exception {
		SplashView view = new SplashView(host);
		host.addContentView(view, new ViewGroup.LayoutParams(1, 1));
		view.setCallback(this);
		view.activateSplashView(zone);
		Host.settle();
		return view;
	}

	private long requests(String what) throws Exception {
		// Counts the log lines that contain the text; tests compare the count before and after to
		// see one more request.
		return Host.serverLog().stream().filter(l -> l.contains(what)).count();
	}

	private String withImei(String adid) {
		// The expected di value is the IMEI encrypted by EncodeManager and then URI-encoded.
		return CLICK + adid + "&di=" + Uri.encode(new EncodeManager().encryptString(IMEI));
	}

	@Test
	public void iconAdShowsItsImageCountsAnImpressionAndOpensOnTap() throws Exception {
		IconAdView view = icon("100");
		view.setBackgroundColor(Color.valueOf(Color.RED));
		assertEquals(Color.RED, ((ColorDrawable) view.getBackground()).getColor());
		ImageButton button = (ImageButton) view.getChildAt(0);
		// The button's view id is the ad id, which the tracking URL and the click URL both use.
		String adid = String.valueOf(button.getId());
		assertEquals(View.VISIBLE, button.getVisibility());
		assertNotNull(((BitmapDrawable) button.getDrawable()).getBitmap());
		// Showing the icon sends an impression to track.jpg with the zone and the ad id.
		assertTrue(Host.serverLog().contains("https GET /track.jpg zoneid=100&adid=" + adid + " 200"));
		button.performClick();
		assertEquals(withImei(adid), app.getNextStartedActivity().getDataString());
		assertEquals("[icon loaded, icon tapped]", heard.toString());
	}

	@Test
	public void splashShowsItsDialogCountsAnImpressionAndOpensOnTap() throws Exception {
		// Counting before and after separates this splash's ad data request from log lines left by
		// earlier tests.
		long before = requests("https GET /api/ad_data/interstitial.php zoneid=100");
		splash("100");
		assertEquals(before + 1, requests("https GET /api/ad_data/interstitial.php zoneid=100"));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// View id 0 is the ad image. Tapping it opens the click URL in a new task, sends an
		// impression and closes the dialog.
		dialog.findViewById(0).performClick();
		Intent opened = app.getNextStartedActivity();
		// The ad id is cut out of the opened URL, so click.php?adid=17&di=x gives 17; the full
		// expected URL is then rebuilt from it and compared.
		String adid = opened.getDataString().replaceAll("(?s).*adid=(\\d+)&.*", "$1");
		assertEquals(withImei(adid), opened.getDataString());
		assertTrue(Host.serverLog().contains("https GET /track.jpg zoneid=100&adid=" + adid + " 200"));
		assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertFalse(dialog.isShowing());
		assertEquals("[splash loaded, splash tapped]", heard.toString());

		splash("100");
		dialog = ShadowDialog.getLatestDialog();
		// View id 1 closes the dialog and opens nothing.
		dialog.findViewById(1).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(null, app.getNextStartedActivity());
		splash("100");
		// View id 2 also opens a VIEW intent.
		ShadowDialog.getLatestDialog().findViewById(2).performClick();
		assertEquals(Intent.ACTION_VIEW, app.getNextStartedActivity().getAction());
	}

	@Test
	public void splashInLandscapePutsTheButtonsBesideTheImage() throws Exception {
		// +land switches to landscape for the rest of this test, and the image's parent must then
		// lay out horizontally.
		RuntimeEnvironment.setQualifiers("+land");
		splash("100");
		View image = ShadowDialog.getLatestDialog().findViewById(0);
		assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) image.getParent()).getOrientation());
	}

	@Test
	public void adDataComeFromTheCacheUntilTheirPeriodHasPassed() throws Exception {
		icon("100");
		long fetched = requests("https GET /api/ad_data/iconbanner.php zoneid=100");
		icon("100");
		// A second icon in the same zone makes no new ad data request, because its data comes from
		// the cache.
		assertEquals(fetched, requests("https GET /api/ad_data/iconbanner.php zoneid=100"));
		SharedPreferences sp = host.getSharedPreferences("MoreApps", Context.MODE_PRIVATE);
		// 3601 seconds is one second more than an hour. Writing that time, as epoch seconds, into
		// every MoreApps key makes the next activation fetch the ad data again.
		String old = Long.toString(System.currentTimeMillis() / 1000 - 3601);
		for (String key : sp.getAll().keySet()) {
			sp.edit().putString(key, old).commit();
		}
		icon("100");
		assertEquals(fetched + 1, requests("https GET /api/ad_data/iconbanner.php zoneid=100"));
	}

	@Test
	public void adsAlreadyReadAreNotPickedAgain() throws Exception {
		IconAdView view = icon("100");
		// Activating the same view again adds a second button, and that button must show a
		// different ad.
		view.activateIconAdView("100");
		Host.settle();
		assertNotEquals(view.getChildAt(0).getId(), view.getChildAt(1).getId());
	}

	@Test
	public void theImeiIsAddedOnlyWithThePermissionAndAnImei() throws Exception {
		ImageButton button = (ImageButton) icon("100").getChildAt(0);
		TelephonyManager tm = (TelephonyManager) host.getSystemService(Context.TELEPHONY_SERVICE);
		// Without an IMEI the click URL ends at the ad id.
		shadowOf(tm).setDeviceId(null);
		button.performClick();
		assertEquals(CLICK + button.getId(), app.getNextStartedActivity().getDataString());
		shadowOf(tm).setDeviceId(IMEI);
		// With only INTERNET requested, the di parameter is left off too, even though an IMEI is
		// present.
		shadowOf(host.getPackageManager()).getInternalMutablePackageInfo(host.getPackageName()).requestedPermissions =
				new String[] { "android.permission.INTERNET" };
		button.performClick();
		assertEquals(CLICK + button.getId(), app.getNextStartedActivity().getDataString());
	}

	@Test
	public void failuresRemoveTheAdsAndNoNetworkRequestsNothing() throws Exception {
		IconAdView view = icon("100");
		// Zone 999 fails to load, and the view ends with no children, so the earlier ad is removed
		// as well.
		view.activateIconAdView("999");
		Host.settle();
		assertEquals(0, view.getChildCount());
		splash("999");

		heard.clear();
		// Zone 200 fails too; each view must report its failure through the callback, icon first,
		// then splash.
		icon("200");
		splash("200");
		assertEquals("[icon failed, splash failed]", heard.toString());

		long before = Host.serverLog().size();
		// -1 leaves no active network, so neither view adds an ad or makes a request.
		Host.network(-1);
		assertEquals(0, icon("100").getChildCount());
		splash("100");
		Host.network(ConnectivityManager.TYPE_MOBILE);
		assertEquals(1, icon("100").getChildCount());
		// With the mobile network back, exactly two new log lines are allowed, from the icon that
		// loads again.
		assertEquals(before + 2, Host.serverLog().size());
		// None of the splashes in this test, whether failing or offline, ever showed a dialog.
		assertNull(ShadowDialog.getLatestDialog());
	}
}
