/*
 * Maps the Unicom SDK's result code onto FeeInterface's current callback and index: 9 is success,
 * 2 is failure and 3 is a user cancel.
 */
package zj.sdk.charge;

import com.unicom.dcLoader.Utils;

/**
 * China Unicom's payment results, reported to the current billing request.
 */
public class PayResultListener implements Utils.UnipayPayResultListener {
	@Override
	public void PayResult(String paycode, int resultcode, String tip) {
		// Any other result code reports nothing, so that billing request never gets a result.
		switch (resultcode) {
		case 9:
			FeeInterface.curCallback.onBillingSuccess(FeeInterface.feeIndex);
			break;
		case 2:
			FeeInterface.curCallback.onBillingFail(FeeInterface.feeIndex);
			break;
		case 3:
			FeeInterface.curCallback.onUserOperCancel(FeeInterface.feeIndex);
			break;
		}
	}
}
