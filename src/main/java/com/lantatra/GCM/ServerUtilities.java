/*
 * Posts the device's registration id to the register or unregister URL as a url-encoded form.
 * Registering also sends the four game parameters that setParams keeps in static fields.
 * GCMRegistrar's registered-on-server flag changes only after a post gets status 200. An
 * IOException, including one for a non-200 status, is logged and leaves the flag as it was.
 */
package com.lantatra.GCM;

import android.content.Context;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Registers the device's push id, with the game's parameters, on the game's server.
 */
public final class ServerUtilities {
	private static String gameID;
	private static String marketID;
	private static String isPaid;
	private static String gameVer;

	/**
	 * Call this before registration happens, because register reads these fields; a field still
	 * unset is sent by post as the text "null".
	 */
	public static void setParams(String gameID, String marketID, String isPaid, String gameVer) {
		ServerUtilities.gameID = gameID;
		ServerUtilities.marketID = marketID;
		ServerUtilities.isPaid = isPaid;
		ServerUtilities.gameVer = gameVer;
	}

	static void register(Context context, String regId) {
		try {
			post(CommonUtilities.REGISTER_SERVER_URL, "regId", regId, "gameID", gameID, "marketID", marketID,
					"isPaid", isPaid, "gameVer", gameVer);
			GCMRegistrar.setRegisteredOnServer(context, true);
		} catch (IOException e) {
			Log.e("GCMPlugin", "register on server failed", e);
		}
	}

	static void unregister(Context context, String regId) {
		try {
			post(CommonUtilities.UNREGISTER_SERVER_URL, "regId", regId);
			GCMRegistrar.setRegisteredOnServer(context, false);
		} catch (IOException e) {
			Log.e("GCMPlugin", "unregister on server failed", e);
		}
	}

	/** Posts the name/value pairs as a form; anything but 200 is an IOException. */
	private static void post(String endpoint, String... pairs) throws IOException {
		StringBuilder body = new StringBuilder();
		// Pairs are read two at a time, and the i + 1 bound drops an odd trailing name: three
		// strings give one pair.
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			if (body.length() > 0) {
				body.append('&');
			}
			// Only values are encoded; names are appended as given. Example: a regId of "a b"
			// becomes regId=a+b, and pairs are joined with &.
			body.append(pairs[i]).append('=').append(URLEncoder.encode(String.valueOf(pairs[i + 1]), "UTF-8"));
		}
		byte[] bytes = body.toString().getBytes("UTF-8");
		HttpURLConnection conn = (HttpURLConnection) new URL(endpoint).openConnection();
		try {
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			// Fixed-length mode declares the byte count up front, so it must be the length of the
			// UTF-8 bytes above, not the string length.
			conn.setFixedLengthStreamingMode(bytes.length);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(bytes);
			out.close();
			int status = conn.getResponseCode();
			// Only exactly 200 counts as success, so any other 2xx code, such as 204, throws as
			// well.
			if (status != 200) {
				throw new IOException("Post failed with error code " + status);
			}
		} finally {
			// disconnect runs even when writing the body or checking the status throws.
			conn.disconnect();
		}
	}
}
