package com.lantatra.GCM;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.lantatra.Main.WebViewActivity;
import com.unity3d.player.UnityPlayer;

public class GCMUtilities {
	private static GCMUtilities _instance = null;

	public static GCMUtilities instance() {
		if (_instance == null)
			_instance = new GCMUtilities();

		return _instance;
	}

	private Activity getActivity() {
		return UnityPlayer.currentActivity;
	}

	/**
	 * Passes the game parameters on to the server utilities.
	 * 
	 * @param gameID
	 *            Game ID string.
	 * @param marketID
	 *            market string.
	 * @param isPaid
	 *            paid version criteria.
	 * @param gameVer
	 *            game version string.
	 */
	public void setParams(String gameID, String marketID, String isPaid,String gameVer) {		
		ServerUtilities.setParams(gameID,marketID,isPaid,gameVer);
	}

	public void init(boolean useBlueBerryServer, String REGISTER_SERVER_URL,String UNREGISTER_SERVER_URL, String SENDER_ID, boolean logDebug )
	{
		CommonUtilities.useBlueBerryServer = useBlueBerryServer;
		CommonUtilities.REGISTER_SERVER_URL = REGISTER_SERVER_URL;
		CommonUtilities.UNREGISTER_SERVER_URL = UNREGISTER_SERVER_URL ;
		CommonUtilities.SENDER_ID = SENDER_ID; 
		CommonUtilities.logDebug = logDebug;
		if (CommonUtilities.logDebug)
			Log.i("GCMPlugin", "GCMUtilities init, : useBlueBerryServer:" +CommonUtilities.useBlueBerryServer
					+		",REGISTER_SERVER_URL:" + CommonUtilities.REGISTER_SERVER_URL
					+		",UNREGISTER_SERVER_URL:" + CommonUtilities.UNREGISTER_SERVER_URL
					+		",SENDER_ID:" + CommonUtilities.SENDER_ID);
	}


	// Receives the display-message broadcasts; the message itself is not used
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			intent.getExtras().getString("message");
		}
	};

	public void registerGCM() {

		checkNotNull(CommonUtilities.REGISTER_SERVER_URL, "REGISTER_SERVER_URL");
		checkNotNull(CommonUtilities.UNREGISTER_SERVER_URL, "UNREGISTER_SERVER_URL");
		checkNotNull(CommonUtilities.SENDER_ID, "SENDER_ID");
		// Make sure the device has the proper dependencies.
		GCMRegistrar.checkDevice(getActivity());

		// Make sure the manifest was properly set.
		GCMRegistrar.checkManifest(getActivity());

		getActivity().registerReceiver(mHandleMessageReceiver,
				new IntentFilter(getActivity().getPackageName()
						+ ".DISPLAY_MESSAGE"));

		final String regId = GCMRegistrar.getRegistrationId(getActivity());

		if (regId.equals("")) {
			// Automatically registers application on startup.
			GCMRegistrar.register(getActivity(), CommonUtilities.SENDER_ID);

		} else {
			// Registration exists on GCM but not on the server.
			if (!GCMRegistrar.isRegisteredOnServer(getActivity())) {
				GCMRegistrar.unregister(getActivity());
			}

		}
	}

	public void unregisterGCM() {
		GCMRegistrar.unregister(getActivity());
	}

	public void destroy() {
		try{
			getActivity().unregisterReceiver(mHandleMessageReceiver);				
		}catch (Exception e){
			//already unregistered receiver
		}
		GCMRegistrar.onDestroy(getActivity().getApplicationContext());
	}

	private void checkNotNull(Object reference, String name) {
		if (reference == null) {
			throw new NullPointerException(name);
		}
	}


	public void openWebView(String url)
	{
		Intent i = new Intent(getActivity(), WebViewActivity.class);
		i.putExtra("URL", url);
		getActivity().startActivity(i);
	}
	
	
}
