/*
 * Reports whether the device is on Wi-Fi or mobile data, using the active-network information
 * taken once when the object is built.
 */
package jp.ralravex.moreapps;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil
{
	////////////////////////////////////////////////////////////
	// インスタンス変数
	////////////////////////////////////////////////////////////
	private Context context;
	/**
	 * Captured once in the constructor, so a later change of network is not seen by the same
	 * object.
	 */
	private ConnectivityManager cm;
	private NetworkInfo networkInfo;

	////////////////////////////////////////////////////////////
	// コンストラクタ
	////////////////////////////////////////////////////////////
	/**
	 * コンストラクタ
	 * @param context
	 */
	public NetworkUtil(Context context)
	{
		try
		{
			this.context = context;
			cm = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
			networkInfo = cm.getActiveNetworkInfo();
		}
		catch (Exception e)
		{
			// If anything fails here, networkInfo stays null and every check returns false.
			e.printStackTrace();
		}
	}

	////////////////////////////////////////////////////////////
	// メソッド
	////////////////////////////////////////////////////////////
	/**
	 * ネットワーク接続接続チェック
	 * @return　true：接続中  false：未接続
	 */
	public boolean isNetworkActivated()
	{
		// True when either the mobile or the Wi-Fi check passes.
		return (is3GActivated() || isWifiActivated());
	}

	/**
	 * WIFI接続チェック
	 * @return true：接続中 false：未接続
	 */
	public boolean isWifiActivated()
	{
		// The type name must equal "WIFI" exactly and the network must also be connected.
		if (networkInfo != null && networkInfo.getTypeName().equals("WIFI") && networkInfo.isConnected())
		{
			return true;
		}
		return false;
	}

	/**
	 * 3G接続チェック
	 * @return true：接続中  false：未接続
	 */
	public boolean is3GActivated()
	{
		// The same test as the Wi-Fi check, applied to the "MOBILE" type name.
		if (networkInfo != null && networkInfo.getTypeName().equals("MOBILE") && networkInfo.isConnected())
		{
			return true;
		}
		return false;
	}
}
