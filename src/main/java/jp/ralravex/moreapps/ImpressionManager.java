/*
 * Sends one HTTP GET to the impression URL with zone id and ad id as query parameters; the caller
 * gets no result back.
 */
package jp.ralravex.moreapps;

import android.os.AsyncTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Sends an impression request for a zone and ad.
 */
public class ImpressionManager extends AsyncTask<String, Integer, String> {
	
	//Runtime environment
	private RunEnvironment runEnv = new RunEnvironment();
	
	/**
	 * params[0] is the zone id and params[1] the ad id, in the order IconAdView passes them.
	 */
	@Override
	protected String doInBackground(String... params) {
		try {
			HttpClient client = new DefaultHttpClient();
			
			//Impression url.
			String url = runEnv.impURL + "?zoneid=" + params[0] + "&adid=" + params[1];
			
			//Send a request
			HttpGet get = new HttpGet(url);
			HttpResponse res = client.execute(get);
			
			// A non-200 status is thrown so it shares the catch below with network errors.
			if (res.getStatusLine().getStatusCode() != 200) {
				throw new Exception("error occured send impression request");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Null is returned in every case.
		return null;
	}

}
