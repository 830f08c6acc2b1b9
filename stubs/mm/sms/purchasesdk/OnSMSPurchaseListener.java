// Stand-in, not the real code: see the class comment and README.md.
package mm.sms.purchasesdk;

import java.util.HashMap;

/** Stand-in for China Mobile's SMS billing SDK: its purchase listener. */
public interface OnSMSPurchaseListener {
	void onBillingFinish(int resultCode, HashMap purchaseResult);

	void onInitFinish(int resultCode);
}
