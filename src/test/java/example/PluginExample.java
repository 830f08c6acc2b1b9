/*
 * Drives each part of the plug-in in the order a game would: billing first, then push registration
 * and a web page, then the offer wall and the icon and splash ads. The device ids, billing index,
 * ad zone and game id come from system properties, each with a default. Nothing is asserted.
 * Host.runStarted runs every service and activity started along the way, and the URL each built
 * WebView loaded is printed.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;

import cn.pelvara.billing.api.GamePayUnity;

import com.lantatra.GCM.GCMUtilities;
import com.lantatra.Smaad.SmaadFacade;

import host.Host;
import jp.ralravex.moreapps.IconAdView;
import jp.ralravex.moreapps.SplashView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the plug-in as a game does: -Dimsi, -Dimei, -Dindex (billing index), -Dzone (ad zone), -Dgame.
 * Not one of the tests: run it with the README's command.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {
	private static final String SERVER = "http://ad.adnetwork.example";

	@Test
	public void run() throws Exception {
		String zone = System.getProperty("zone", "100");
		Activity host = Host.phone(System.getProperty("imsi", "460001234567890"),
				System.getProperty("imei", "356938035643809"));

		GamePayUnity.initializeApp();
		GamePayUnity.doBilling(System.getProperty("index", "1"));

		GCMUtilities gcm = GCMUtilities.instance();
		gcm.setParams(System.getProperty("game", "game1"), "market1", "0", "1.0");
		gcm.init(false, SERVER + "/gcm/register", SERVER + "/gcm/unregister", "123456789", true);
		gcm.registerGCM();
		gcm.openWebView(SERVER + "/");

		SmaadFacade.showOfferWall(zone);

		IconAdView icon = new IconAdView(host);
		// Each view is added to the host activity before it is activated, the same way AdViewsTest
		// does it.
		host.addContentView(icon, new ViewGroup.LayoutParams(96, 96));
		icon.activateIconAdView(zone);
		SplashView splash = new SplashView(host);
		host.addContentView(splash, new ViewGroup.LayoutParams(1, 1));
		splash.activateSplashView(zone);

		// runStarted repeats until no new service or activity appears, so pages that the ads open
		// get built too.
		for (Activity activity : Host.runStarted()) {
			WebView web = Host.webView(activity.getWindow().getDecorView());
			if (web != null) {
				System.out.println("WebView loaded: " + shadowOf(web).getLastLoadedUrl());
			}
		}
	}
}
