/*
 * Bridges a Unity game to the charge SDK in FeeInterface: static entry points called from Unity
 * post their work onto the UI thread of Unity's current activity, and outcomes go back to the
 * Unity object "UnionBillingAndroidManager" as pipe-separated strings. initializeApp has to run
 * before doBilling, because FeeInterface.sendSMS uses the activity and charge table set up during
 * initialization. Each doBilling passes a new GamePayUnity as the callback, and its methods log
 * the outcome and forward the result code twice, followed by the billing index.
 */
package cn.pelvara.billing.api;

import android.app.Activity;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import zj.sdk.charge.BillingCallback;
import zj.sdk.charge.FeeInterface;

public class GamePayUnity implements BillingCallback {

	public static BillingCallback listener = null;
	   
    /**
     * Result codes written into the first two pipe-separated fields of each message sent to Unity.
     */
    private static String RESULT_NONE = "0";
    
    private static String RESULT_SUCCESS = "1";
    
    private static String RESULT_FAILED = "2";
    
    private static String RESULT_CANCELLED = "3";
    
    private static String RESULT_ERROR = "4";
    
    private static String RESULT_SPLIT = "|";

    private static String TAG = "UnionBilling";
    
	public static BillingCallback getListener()
	{
		return new GamePayUnity();
	}
	
    // Activity
    private static Activity getActivity() {
        // Both entry points post to this activity's UI thread, so Unity must have an activity
        // attached before either is called.
        return UnityPlayer.currentActivity;
    }
    
    /**
     * Initialize env...
     * */
    public static void initializeApp()
    {
	    getActivity().runOnUiThread(new Runnable() {
	        public void run() {
		    	FeeInterface.initializeApp(getActivity());
		    	// Sent as "1|1" once FeeInterface.initializeApp returns; an exception thrown there
		    	// would skip this message.
		    	UnityPlayer.UnitySendMessage("UnionBillingAndroidManager", "onInitResult", RESULT_SUCCESS + RESULT_SPLIT + RESULT_SUCCESS); 

	        }
	    });
    }
    
    /**
     * Billing...
     * */
    public static void doBilling(final String billingIndex)
    {
	    getActivity().runOnUiThread(new Runnable() {
	        public void run() {
	        	// billingIndex must be a key in FeeInterface's charge table; the outcome arrives
	        	// later through one of the callback methods below.
	        	FeeInterface.sendSMS(billingIndex, true, true, getListener());
	
	        }
	    });
    }

	@Override
	public void onBillingSuccess(String billingIndex) {
		Log.d(TAG, "paySuccess, 道具(" + billingIndex + ")支付成功。");
		// For billing index "5" Unity receives "1|1|5".
		UnityPlayer.UnitySendMessage("UnionBillingAndroidManager", "onBillingResult", RESULT_SUCCESS + RESULT_SPLIT + RESULT_SUCCESS + RESULT_SPLIT + billingIndex); 
	}

	@Override
	public void onBillingFail(String billingIndex) {
		Log.d(TAG, "payFailed, 道具(" + billingIndex + ")支付失败：");
		UnityPlayer.UnitySendMessage("UnionBillingAndroidManager", "onBillingResult", RESULT_FAILED + RESULT_SPLIT + RESULT_FAILED + RESULT_SPLIT + billingIndex); 
	}

	@Override
	public void onUserOperCancel(String billingIndex) {
		Log.d(TAG, "payCancel, 道具(" + billingIndex + ")支付操作被取消。");
		// FeeInterface's carrier listeners report cancels through onBillingFail, so Unity gets
		// "2|2|index" in those cases rather than this message.
		UnityPlayer.UnitySendMessage("UnionBillingAndroidManager", "onBillingResult", RESULT_CANCELLED + RESULT_SPLIT + RESULT_CANCELLED + RESULT_SPLIT + billingIndex);
	}

	
}
