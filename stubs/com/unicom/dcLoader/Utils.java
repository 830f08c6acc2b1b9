// Stand-in, not the real code: see the class comment and README.md.
package com.unicom.dcLoader;

import android.content.Context;

/**
 * Stand-in for China Unicom's billing SDK. No SMS is sent: a payment answers 2 (failed) unless a test has called
 * answerPaid(true), then 9 (paid). Each payment is kept in lastOrder as "paycode|name|price|orderId".
 */
public class Utils {
	public interface UnipayPayResultListener {
		void PayResult(String paycode, int resultcode, String tip);
	}

	private static final Utils instance = new Utils();
	private static boolean paid = false;
	public static String lastOrder;

	public static Utils getInstances() {
		return instance;
	}

	/** For tests only. */
	public static void answerPaid(boolean answer) {
		paid = answer;
	}

	public void init(Context context, String appId, String cpCode, String cpId, String company, String phone,
			String appName, String uid, UnipayPayResultListener listener) {
	}

	public void setBaseInfo(Context context, boolean otherPay, boolean continuePay, String url) {
	}

	public void pay(Context context, String paycode, String vacCode, String name, String price, String orderId,
			UnipayPayResultListener listener) {
		lastOrder = paycode + "|" + name + "|" + price + "|" + orderId;
		listener.PayResult(paycode, paid ? 9 : 2, paid ? "paid" : "not paid");
	}
}
