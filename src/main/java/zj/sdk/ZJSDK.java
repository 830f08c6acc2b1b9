/*
 * Loads the billing settings from the zjsdk.properties asset into public static fields that the
 * carrier billing code reads. Also holds SMS_Type, the carrier index. initialize replaces every
 * field on each call. When the asset can't be read, the error is logged and the fields fall back
 * to false flags, null strings and skin 0.
 */
package zj.sdk;

import android.app.Activity;
import android.util.Log;

import java.io.InputStream;
import java.util.Properties;

/**
 * The billing settings, read from the app's assets (zjsdk.properties), and the carrier in use.
 */
public class ZJSDK {
	private static final String SETTINGS = "zjsdk.properties";

	/** 0 China Mobile, 1 China Telecom, 2 China Unicom: set by FeeInterface from the SIM. */
	public static int SMS_Type = 0;

	public static boolean useYD;
	public static boolean useDX;
	public static boolean useLT;

	public static String APPID;
	public static String APPKEY;
	public static int skin;

	public static String DX_CPID;

	public static String lt_appid;
	public static String lt_cpCode;
	public static String lt_cpId;
	public static String lt_companyName;
	public static String lt_telphone;
	public static String lt_appName;
	public static String lt_uid;

	public static void initialize(Activity activity) {
		Properties p = new Properties();
		try {
			InputStream in = activity.getAssets().open(SETTINGS);
			p.load(in);
			in.close();
		} catch (Exception e) {
			Log.e("ZJSDK", "cannot read " + SETTINGS, e);
		}
		// parseBoolean is true only for "true", ignoring case, so a missing key, which gives null,
		// reads as false.
		useYD = Boolean.parseBoolean(p.getProperty("useYD"));
		useDX = Boolean.parseBoolean(p.getProperty("useDX"));
		useLT = Boolean.parseBoolean(p.getProperty("useLT"));
		APPID = p.getProperty("APPID");
		APPKEY = p.getProperty("APPKEY");
		// The "0" default covers a missing key, but a non-numeric value throws
		// NumberFormatException out of initialize.
		skin = Integer.parseInt(p.getProperty("skin", "0"));
		DX_CPID = p.getProperty("DX_CPID");
		lt_appid = p.getProperty("lt_appid");
		lt_cpCode = p.getProperty("lt_cpCode");
		lt_cpId = p.getProperty("lt_cpId");
		lt_companyName = p.getProperty("lt_companyName");
		lt_telphone = p.getProperty("lt_telphone");
		lt_appName = p.getProperty("lt_appName");
		lt_uid = p.getProperty("lt_uid");
	}
}
