/*
 * Tests the "more apps" offer wall under Robolectric. setUp installs two packages and opens the
 * zone-100 click database. Each test then drives the wall activity, its WebViewClient's link
 * handling, or the intent service that reports conversions. Outcomes are checked through started
 * Intents, the clickstatus rows and the server log. The wall records a row for each ad tap, and a
 * later service run pings /ping/moreapps and deletes the row once the app is installed.
 */
package jp.ralravex.moreapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.lantatra.Smaad.SmaadFacade;

import host.Host;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class OfferWallTest {
	/**
	 * Ad click URL prefix; tests append an adid, and the wall adds "&u=" plus the row's token when
	 * it records the click.
	 */
	private static final String AD = "http://ad.adnetwork.example/click.php?adid=";

	private Activity host;
	private ShadowApplication app;
	private SQLiteDatabase db;

	@Before
	public void setUp() throws Exception {
		// The activity whose application and package manager every test inspects.
		host = Host.phone(null, null);
		app = shadowOf(host.getApplication());
		// Only these two packages count as installed, so rows for any other id, such as
		// com.example.notinstalled, never convert.
		for (String pkg : new String[] { "com.example.installedfree", "com.example.installedpaid" }) {
			PackageInfo info = new PackageInfo();
			info.packageName = pkg;
			info.applicationInfo = new ApplicationInfo();
			info.applicationInfo.packageName = pkg;
			shadowOf(host.getPackageManager()).installPackage(info);
		}
		// Tests seed this database and read it back, and read rows that the web client wrote for
		// zone 100, so it must match the zone id passed everywhere.
		db = new MoreAppsDatabaseHelper(host, "moreapps_100").getWritableDatabase();
	}

	private MoreAppsActivity wall(Intent intent) throws Exception {
		return (MoreAppsActivity) Host.runActivity(intent.setClass(host, MoreAppsActivity.class));
	}

	/**
	 * Formats local time minutes in the past. For example, ago(5) at 12:00:00 gives "...11:55:00".
	 * The fixed-width, most-significant-first pattern makes string order equal time order.
	 */
	private static String ago(long minutes) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - minutes * 60000));
	}

	/**
	 * Seeds a pending click with status 1 and token "tok-" plus adid. Calling it again with the
	 * same id resets that app's row.
	 */
	private void row(String id, String adid, String type, String timelog, String clicklog) {
		ContentValues v = new ContentValues();
		v.put("id", id);
		v.put("adid", adid);
		v.put("status", 1);
		v.put("type", type);
		v.put("timelog", timelog);
		v.put("clicklog", clicklog);
		v.put("token", "tok-" + adid);
		db.replace("clickstatus", null, v);
	}

	/**
	 * Runs one conversion pass for zone 100.
	 */
	private void convert() throws Exception {
		Host.runService(new Intent(host, MoreAppsIntentService.class).putExtra("MoreAppsZoneId", "100"));
	}

	private String status(String id) {
		return column(id, "status");
	}

	/**
	 * Returns null when no row has this id, which the tests read as the row having been deleted.
	 */
	private String column(String id, String column) {
		Cursor c = db.query("clickstatus", new String[] { column }, "id = ?", new String[] { id }, null, null, null);
		String s = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return s;
	}

	@Test
	public void showOfferWallLoadsThePageWithTheInstalledApps() throws Exception {
		// Expected to start both the conversion service and the wall activity for the zone.
		SmaadFacade.showOfferWall("100");
		assertEquals("100", app.getNextStartedService().getStringExtra("MoreAppsZoneId"));
		MoreAppsActivity wall = (MoreAppsActivity) Host.runActivity(app.getNextStartedActivity());
		assertEquals(MoreAppsActivity.MOREAPPS_WEB_URL + "100/android/?h=1001", shadowOf(wall.web).getLastLoadedUrl());
	}

	@Test
	public void aConversionOfAnInstalledFreeAppIsReportedAndDeleted() throws Exception {
		String clicklog = ago(5);
		// Type "1" with an installed package converts on the first pass. The ping carries the
		// URL-encoded click time and the token as u.
		row("com.example.installedfree", "1002", "1", null, clicklog);
		convert();
		String click = java.net.URLEncoder.encode(clicklog, "utf-8");
		assertTrue(Host.serverLog().contains("https GET /ping/moreapps adid=1002&zoneid=100&u=tok-1002&click=" + click + " 200"));
		assertNull(status("com.example.installedfree"));
	}

	@Test
	public void clickLogsAgeOutAndPaidAppsConvertAfterFifteenMinutes() throws Exception {
		// Clicked 61 days ago, so the row is dropped.
		row("com.example.old", "1", "1", null, ago(61 * 24 * 60));
		// Installed but type "2": the first pass only stamps timelog.
		row("com.example.installedpaid", "2", "2", null, ago(5));
		row("com.example.notinstalled", "3", "1", null, ago(5));
		convert();
		assertNull(status("com.example.old"));
		assertEquals("1", status("com.example.installedpaid"));
		// timelog is now newer than one minute ago, so the first pass set it to the current time.
		assertTrue(column("com.example.installedpaid", "timelog").compareTo(ago(1)) > 0);
		assertEquals("1", status("com.example.notinstalled"));
		// A timelog of 14 minutes is too young, and the row stays. At 16 minutes the row converts
		// and is deleted.
		row("com.example.installedpaid", "2", "2", ago(14), ago(20));
		convert();
		assertEquals("1", status("com.example.installedpaid"));
		String clicklog = ago(20);
		row("com.example.installedpaid", "2", "2", ago(16), clicklog);
		convert();
		assertNull(status("com.example.installedpaid"));
		assertTrue(Host.serverLog().contains("https GET /ping/moreapps adid=2&zoneid=100&u=tok-2&click="
				+ java.net.URLEncoder.encode(clicklog, "utf-8") + " 200"));
	}

	@Test
	public void theWebViewClientsLinkRules() throws Exception {
		// Zone extra only, so no header bar is expected.
		MoreAppsActivity wall = wall(new Intent().putExtra("MoreAppsZoneId", "100"));
		WebView web = wall.web;
		WebViewClient client = shadowOf(web).getWebViewClient();
		client.shouldOverrideUrlLoading(web, "mailto:info@example.com");
		assertEquals(Intent.ACTION_VIEW, app.getNextStartedActivity().getAction());
		client.shouldOverrideUrlLoading(web, "tel:0312345678");
		assertEquals(Intent.ACTION_DIAL, app.getNextStartedActivity().getAction());
		client.shouldOverrideUrlLoading(web, "http://ad.adnetwork.example/refreshMoreApps");
		assertEquals(1, shadowOf(web).getReloadInvocations());
		// A page from the wall's own server shows a dialog, which stays until onPageFinished
		// dismisses it.
		client.shouldOverrideUrlLoading(web, MoreAppsActivity.MOREAPPS_SERVER_URL + "2/100/android/page2");
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		client.onPageFinished(web, "");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// Returning true means the wall opens the link itself instead of letting the WebView load
		// it.
		assertTrue(client.shouldOverrideUrlLoading(web, AD + "1002"));
		String opened = app.getNextStartedActivity().getDataString();
		Cursor c = db.query("clickstatus", null, "id = ?", new String[] { "com.example.freegame" }, null, null, null);
		assertTrue(c.moveToFirst());
		// Columns 1 to 3 are adid, status and type. Column 6 is the token, also appended to the
		// opened URL.
		assertEquals("1002 1 1", c.getString(1) + " " + c.getString(2) + " " + c.getString(3));
		assertTrue(c.getString(6).matches("moreApps-100-\\d{14}-\\d{6}"));
		assertEquals(AD + "1002&u=" + c.getString(6), opened);
		client.shouldOverrideUrlLoading(web, AD + "1003");
		assertEquals("2", column("com.example.paidgame", "type"));
		// These adids open unchanged, and no row is recorded for them.
		for (String adid : new String[] { "1001", "1004", "1999" }) {
			assertTrue(client.shouldOverrideUrlLoading(web, AD + adid));
			assertEquals(AD + adid, app.getNextStartedActivity().getDataString());
		}
		assertNull(status("com.lantatra.GCM"));
		assertNull(status("com.example.website"));
		client.shouldOverrideUrlLoading(web, "https://example.com/");
		assertEquals("https://example.com/", app.getNextStartedActivity().getDataString());

		client.shouldOverrideUrlLoading(web, "http://ad.adnetwork.example/closeMoreApps");
		assertTrue(wall.isFinishing());
	}

	@Test
	public void theHeaderBarsButtonAndTheBackKeyCloseWhenNothingLoads() throws Exception {
		// With HeaderBar set, a close button is added with the default label unless ButtonText
		// overrides it.
		MoreAppsActivity wall = wall(new Intent().putExtra("MoreAppsZoneId", "100").putExtra("HeaderBar", true));
		Button close = (Button) wall.getWindow().getDecorView().findViewWithTag("MOREAPPS_CLOSE_BUTTON");
		assertEquals("閉じる", close.getText().toString());
		// Before a page finishes loading, the button and the back key are ignored.
		close.performClick();
		assertFalse(wall.isFinishing());
		shadowOf(wall.web).getWebViewClient().onPageFinished(wall.web, "");
		close.performClick();
		assertTrue(wall.isFinishing());

		wall = wall(new Intent().putExtra("MoreAppsZoneId", "100").putExtra("HeaderBar", true).putExtra("ButtonText", "OK"));
		assertEquals("OK", ((Button) wall.getWindow().getDecorView().findViewWithTag("MOREAPPS_CLOSE_BUTTON")).getText());
		wall.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(wall.isFinishing());
		shadowOf(wall.web).getWebViewClient().onPageFinished(wall.web, "");
		wall.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(wall.isFinishing());

		// Every AsyncTask is discarded, so the wall's load never runs. Back must then close at
		// once.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		wall = Robolectric.buildActivity(MoreAppsActivity.class,
				new Intent(host, MoreAppsActivity.class).putExtra("MoreAppsZoneId", "100")).setup().get();
		wall.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(wall.isFinishing());
	}

	@Test
	public void errorDialogsForAMissingZoneAndAnUnreachableAppList() throws Exception {
		// No zone extra: the alert's positive button finishes the wall after pending work settles.
		MoreAppsActivity wall = wall(new Intent());
		assertEquals("ZONE_IDが設定されていません", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
		assertTrue(wall.isFinishing());
		// Zone 999 has no app list to fetch, so the connection error dialog is expected.
		wall(new Intent().putExtra("MoreAppsZoneId", "999"));
		assertEquals("ネットワークに接続できません", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}
}
