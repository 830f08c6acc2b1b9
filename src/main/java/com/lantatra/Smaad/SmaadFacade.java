/*
 * Opens an offer wall from the Unity player's current activity by starting a background service
 * and then an activity, both carrying the same zone ID in the MoreAppsZoneId extra.
 */
package com.lantatra.Smaad;

import android.app.Activity;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import jp.ralravex.moreapps.MoreAppsActivity;
import jp.ralravex.moreapps.MoreAppsIntentService;

public class SmaadFacade {

    private static Activity getActivity() {
        return UnityPlayer.currentActivity;
    }

	public static void showOfferWall(String Ad_ID) {
				
		// Both intents target the Application context, and the service is started before the
		// activity.
		Intent i = new Intent(getActivity().getApplication(),MoreAppsIntentService.class);		
		i.putExtra("MoreAppsZoneId", Ad_ID);		
		getActivity().startService(i);			
		Intent moreapps = new Intent(getActivity().getApplication(),MoreAppsActivity.class);		
		moreapps.putExtra("MoreAppsZoneId", Ad_ID);				
		getActivity().startActivity(moreapps);				
	}
}
