// Stand-in, not the real code: see the class comment and README.md.
package cn.egame.terminal.smspay;

import android.app.Activity;

/**
 * Stand-in for China Telecom's SMS billing SDK. No SMS is sent: a payment fails unless a test has called
 * answerPaid(true). Each payment's pay code is kept in lastPayCode.
 */
public class EgamePay {
	private static boolean paid = false;
	public static String lastPayCode;

	/** For tests only. */
	public static void answerPaid(boolean answer) {
		paid = answer;
	}

	public static void pay(Activity activity, String payCode, String cpId, EgamePayListener listener) {
		lastPayCode = payCode;
		if (paid) {
			listener.paySuccess(payCode);
		} else {
			listener.payFailed(payCode, -1);
		}
	}
}
