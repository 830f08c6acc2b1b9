// Stand-in, not the real code: see the class comment and README.md.
package mm.sms.purchasesdk;

import android.app.Activity;

import java.util.HashMap;

/**
 * Stand-in for China Mobile's SMS billing SDK. No SMS is sent: an order is answered unpaid unless a test has
 * called answerPaid(true). Each order's pay code is kept in lastPayCode.
 */
public class SMSPurchase {
	public static final int PAID = 1001;
	public static final int NOT_PAID = 1201;

	private static final SMSPurchase instance = new SMSPurchase();
	private static boolean paid = false;
	public static String lastPayCode;

	public static SMSPurchase getInstance() {
		return instance;
	}

	/** For tests only. */
	public static void answerPaid(boolean answer) {
		paid = answer;
	}

	public void setAppInfo(String appId, String appKey, int skin) {
	}

	public void smsOrder(Activity activity, String payCode, OnSMSPurchaseListener listener) {
		lastPayCode = payCode;
		int code = paid ? PAID : NOT_PAID;
		HashMap<String, String> result = new HashMap<String, String>();
		result.put("Paycode", payCode);
		listener.onBillingFinish(code, result);
	}

	public static String getReason(int code) {
		return code == PAID ? "paid" : "not paid (" + code + ")";
	}
}
