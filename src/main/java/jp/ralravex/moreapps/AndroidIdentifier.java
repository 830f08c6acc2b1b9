/*
 * Reads the device id from TelephonyManager and returns an empty string instead of null, and also
 * whenever the call throws, such as a SecurityException without permission.
 */
package jp.ralravex.moreapps;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * <PRE>
 * 端末の識別子を取得するクラス
 * </PRE>
 */
public class AndroidIdentifier {
	/**
	 * 端末のIMEI。取得できない場合は空文字
	 */
	public static String getIMEI(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String imei = tm.getDeviceId();
			return imei == null ? "" : imei;
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
}
