package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** The host's part, as a phone and Unity do it: shared by the example and the tests. */
public final class Host {
	private Host() {
	}

	/** Grants the manifest's permissions, brings Wi-Fi up, puts in a SIM and makes a plain Unity Activity current. */
	public static Activity phone(String imsi, String imei) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(app.getPackageManager()
				.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		network(ConnectivityManager.TYPE_WIFI);
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSubscriberId(imsi);
		shadowOf(tm).setDeviceId(imei);
		UnityPlayer.currentActivity = Robolectric.setupActivity(Activity.class);
		return UnityPlayer.currentActivity;
	}

	/** A connected network of the type (named as Android names it), or none for -1. */
	public static void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = null;
		if (type >= 0) {
			info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
					NetworkInfo.State.CONNECTED);
			ReflectionHelpers.setField(info, "mTypeName", type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
		}
		shadowOf(cm).setActiveNetworkInfo(info);
	}

	/** Lets background tasks finish and the main looper run what they posted. */
	public static void settle() throws InterruptedException {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long end = System.currentTimeMillis() + 20000;
		for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(30);
			boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()
					|| !shadowOf(Looper.getMainLooper()).isIdle();
			quiet = busy ? 0 : quiet + 1;
		}
	}

	/** Runs an IntentService on the Intent, as Android would, until it stops itself. */
	public static Service runService(Intent intent) throws Exception {
		@SuppressWarnings("unchecked")
		Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
		ServiceController<? extends Service> controller = Robolectric.buildService(cls, intent).create().startCommand(0, 1);
		long end = System.currentTimeMillis() + 20000;
		while (!shadowOf(controller.get()).isStoppedBySelf() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		controller.destroy();
		return controller.get();
	}

	/** Builds the Activity an Intent names. */
	public static Activity runActivity(Intent intent) throws Exception {
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
		settle();
		return activity;
	}

	/** Runs each service and app Activity started so far, printing each; returns the Activities built. */
	public static List<Activity> runStarted() throws Exception {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		List<Activity> built = new ArrayList<Activity>();
		for (boolean more = true; more;) {
			settle();
			more = false;
			for (Intent i; (i = app.getNextStartedService()) != null; more = true) {
				System.out.println("service started: " + i);
				runService(i);
			}
			for (Intent i; (i = app.getNextStartedActivity()) != null; more = true) {
				System.out.println("activity started: " + i);
				if (i.getComponent() != null) {
					built.add(runActivity(i));
				}
			}
		}
		return built;
	}

	/** The first WebView in the view tree. */
	public static WebView webView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			WebView found = webView(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The stand-in server's log lines so far. */
	public static List<String> serverLog() throws IOException {
		return Files.readAllLines(Paths.get(System.getProperty("stub.log")));
	}
}
