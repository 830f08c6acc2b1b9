/*
 * Holds the push settings as static fields: GCMIntentService reads SENDER_ID, and ServerUtilities
 * reads the two server URLs.
 */
package com.lantatra.GCM;

/**
 * Push settings that GCMUtilities.init keeps.
 */
public final class CommonUtilities {
	public static boolean useBlueBerryServer;
	public static String REGISTER_SERVER_URL;
	public static String UNREGISTER_SERVER_URL;
	public static String SENDER_ID;
	public static boolean logDebug;
}
