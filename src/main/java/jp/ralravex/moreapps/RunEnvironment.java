/*
 * Holds the ad, interstitial and impression URLs plus shared constants. A static flag chooses the
 * development or the production URL set at construction.
 */
package jp.ralravex.moreapps;

import android.view.ViewGroup;

public class RunEnvironment
{
	////////////////////////////////////////////////////////////
	// 実行環境設定
	////////////////////////////////////////////////////////////
	/** リリース環境かどうか */
	private static boolean isReleaseEnv = true;

	/**
	 * Filled by the constructor according to isReleaseEnv.
	 */
	public String iconAdURL;
	public String interstitialAdURL;
	public String impURL;

	/**
	 * Fixed data-file names, kept static so other classes can read them without creating an
	 * instance.
	 */
	public static String adDataKey = "AdData.dat";
	public static String readDataKey = "ReadData.dat";

	/**
	 * Short aliases for the layout size constants.
	 */
	public static int MP = ViewGroup.LayoutParams.MATCH_PARENT;
	public static int WC = ViewGroup.LayoutParams.WRAP_CONTENT;

	////////////////////////////////////////////////////////////
	// コンストラクタ
	////////////////////////////////////////////////////////////
	/***
	 * コンストラクタ
	 */
	public RunEnvironment()
	{
		// The flag is read at each construction, so changing it only affects objects built
		// afterwards.
		if (!isReleaseEnv)
		{
			// 開発環境
			iconAdURL = "http://dev.adnetwork.example/api/ad_data/iconbanner.php";
			interstitialAdURL = "http://dev.adnetwork.example/api/ad_data/interstitial.php";
			impURL = "http://imp.tracker.example/imp/index.php";
		}
		else
		{
			// 本番環境
			iconAdURL = "https://ad.adnetwork.example/api/ad_data/iconbanner.php";
			interstitialAdURL = "https://ad.adnetwork.example/api/ad_data/interstitial.php";
			impURL = "https://ad.adnetwork.example/track.jpg";
		}
	}
}
