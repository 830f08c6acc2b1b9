/*
 * Tests GCMUtilities on Robolectric's shadow application, together with the server log that
 * Host.serverLog reads. setUp sets the game parameters, the server URLs and the sender id before
 * each test. Started services don't run by themselves: each test runs them with Host.runService.
 * That is how registration and unregistration reach ServerUtilities and the server.
 */
package com.lantatra.GCM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.google.android.gcm.GCMRegistrar;

import host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class GCMUtilitiesTest {
	private static final String SERVER = "http://ad.adnetwork.example/gcm/";

	private Activity activity;
	private ShadowApplication app;
	private final GCMUtilities gcm = GCMUtilities.instance();

	@Before
	public void setUp() throws Exception {
		activity = Host.phone(null, null);
		app = shadowOf(activity.getApplication());
		gcm.setParams("game7", "market3", "1", "2.5");
		gcm.init(false, SERVER + "register", SERVER + "unregister", "4242", false);
	}

	private Intent displayMessage() {
		return new Intent(activity.getPackageName() + ".DISPLAY_MESSAGE");
	}

	@Test
	public void aMissingSettingThrowsNamingIt() {
		String[] names = { "REGISTER_SERVER_URL", "UNREGISTER_SERVER_URL", "SENDER_ID" };
		for (int i = 0; i < names.length; i++) {
			// Each round sets exactly one of the three settings to null, so the
			// NullPointerException message must name that setting.
			gcm.init(false, i == 0 ? null : "r", i == 1 ? null : "u", i == 2 ? null : "s", false);
			try {
				gcm.registerGCM();
				fail(names[i]);
			} catch (NullPointerException e) {
				assertEquals(names[i], e.getMessage());
			}
		}
	}

	@Test
	public void registrationReachesTheServerWithTheGameParameters() throws Exception {
		gcm.registerGCM();
		// Running the started service delivers the registration id to onRegistered, which posts it
		// through ServerUtilities.
		Host.runService(app.getNextStartedService());
		String regId = GCMRegistrar.getRegistrationId(activity);
		// The log line shows the exact form body: regId first, then the four setParams values in
		// order, ending with status 200.
		assertTrue(Host.serverLog().contains("http POST /gcm/register regId=" + regId
				+ "&gameID=game7&marketID=market3&isPaid=1&gameVer=2.5 200"));
		assertTrue(GCMRegistrar.isRegisteredOnServer(activity));
	}

	@Test
	public void anIdNotRegisteredOnTheServerIsUnregistered() throws Exception {
		// Registering straight through GCMRegistrar gives an id the server never saw. registerGCM
		// must therefore start an unregistration and clear the id.
		GCMRegistrar.register(activity, "4242");
		// Drops the service that GCMRegistrar.register started, so the next one checked is the one
		// from registerGCM.
		app.clearStartedServices();
		gcm.registerGCM();
		assertTrue(app.getNextStartedService().hasExtra("unregistered"));
		assertEquals("", GCMRegistrar.getRegistrationId(activity));
	}

	@Test
	public void unregistrationRemovesTheIdFromTheServer() throws Exception {
		gcm.registerGCM();
		Host.runService(app.getNextStartedService());
		String regId = GCMRegistrar.getRegistrationId(activity);
		gcm.unregisterGCM();
		Host.runService(app.getNextStartedService());
		assertTrue(Host.serverLog().contains("http POST /gcm/unregister regId=" + regId + " 200"));
		assertFalse(GCMRegistrar.isRegisteredOnServer(activity));
	}

	@Test
	public void aPushMessageIsBroadcastToTheDisplayReceiver() throws Exception {
		gcm.registerGCM();
		// registerGCM registers exactly one receiver for the package's DISPLAY_MESSAGE action.
		assertEquals(1, app.getReceiversForIntent(displayMessage()).size());
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "hello");
		// A push is simulated by running GCMIntentService on a RECEIVE intent; the newest
		// broadcast must carry the same message extra.
		Host.runService(push.setClass(activity, GCMIntentService.class));
		Intent sent = app.getBroadcastIntents().get(app.getBroadcastIntents().size() - 1);
		assertEquals(displayMessage().getAction(), sent.getAction());
		assertEquals("hello", sent.getStringExtra("message"));
	}

	@Test
	public void destroyUnregistersTheReceiverAndMayBeCalledTwice() throws Exception {
		gcm.registerGCM();
		gcm.destroy();
		assertTrue(app.getReceiversForIntent(displayMessage()).isEmpty());
		// A second destroy, with no receiver left to remove, must not throw.
		gcm.destroy();
	}

	@Test
	public void openWebViewShowsTheUrl() throws Exception {
		gcm.openWebView("http://ad.adnetwork.example/news.html");
		// openWebView only starts an activity, so it is built here before its WebView's last
		// loaded URL can be checked.
		Activity web = Host.runActivity(app.getNextStartedActivity());
		WebView view = Host.webView(web.getWindow().getDecorView());
		assertEquals("http://ad.adnetwork.example/news.html", shadowOf(view).getLastLoadedUrl());
	}
}
