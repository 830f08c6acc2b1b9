package zj.sdk.charge;

/**
 * The result of one billing request, with its billing index.
 */
public interface BillingCallback {
	public void onBillingSuccess(String billingIndex);

	public void onBillingFail(String billingIndex);

	public void onUserOperCancel(String billingIndex);
}
