/*
 * Reports whether a named package requests each of six platform permissions by reading its
 * requested-permission list from PackageManager. This reflects what the manifest asks for, not
 * whether the permission was granted at runtime. Each public check fetches the list anew and scans
 * it for one exact permission string, stopping at the first match. When the lookup fails, for
 * example for an unknown package name or a package that requests nothing, the check returns false
 * instead of throwing.
 */
package jp.ralravex.moreapps;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * <PRE>
 * AndroidPermissionクラス
 * 
 * Permissionを取得するクラス．
 * </PRE>
 *
 */
public class AndroidPermission {
	/**
	 * Context
	 */
	private Context context;
	/**
	 * パッケージ名
	 */
	private String packageName;
	/**
	 * INTERNETパーミッション
	 */
	private static final String PERMISSION_INTERNET = "android.permission.INTERNET";
	/**
	 * ACCESS_NETWORK_STATEパーミッション
	 */
	private static final String PERMISSION_NETWORK_STATE = "android.permission.ACCESS_NETWORK_STATE";
	/**
	 * ACCESS_WIFI_STATEパーミッション
	 */	
	private static final String PERMISSION_WIFI_STATE = "android.permission.ACCESS_WIFI_STATE";	
	/**
	 * BLUETOOTHパーミッション
	 */
	private static final String PERMISSION_BLUETOOTH = "android.permission.BLUETOOTH";
	/**
	 * NFCパーミッション
	 */
	private static final String PERMISSION_NFC = "android.permission.NFC";		
	/**
	 * READ_PHONE_STATEパーミッション
	 */
	private static final String PERMISSION_READ_PHONE_STATE = "android.permission.READ_PHONE_STATE";	
	
	
	/**
	 * Constructor
	 * 
	 * @param context
	 * @param packageName
	 */
	public AndroidPermission(Context context, String packageName){
		this.context = context;
		this.packageName = packageName;
	}
	
	/**
	 * PermissionをString[]で返す
	 * 
	 * @return Permission(String[])
	 */
	private String[] getPermissionArray(){
		// Returns null both when the lookup throws and when the package declares no permissions,
		// so callers cannot tell these two cases apart.
		PackageInfo packageInfo;
		String []permissions = null;
		try {
			packageInfo = context.getPackageManager()
					.getPackageInfo(packageName,
							PackageManager.GET_PERMISSIONS);
			permissions = packageInfo.requestedPermissions;
			if(permissions != null){
				return permissions;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * INTERNETアクセス許可の有無をチェック
	 * 
	 * @return
	 */	
	public boolean isPermittedToAccessInternet(){
		boolean isPermittedToAccessInternet = false;
		try {
			// A null array from getPermissionArray makes the for loop throw NullPointerException,
			// which the catch turns into a false result.
			String []permissions = getPermissionArray();	
			// Matching is exact and case-sensitive against the full android.permission name.
			for(String permission : permissions){
				if(permission.equals(PERMISSION_INTERNET)){
					isPermittedToAccessInternet = true;			
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isPermittedToAccessInternet;
	}

	/**
	 * ACCESS_NETWORK_STATE許可の有無をチェック
	 * 
	 * @return
	 */		
	public boolean isPermittedToAccessNetworkState(){
		boolean isPermittedToAccessNetworkState = false;
		try {
			String []permissions = getPermissionArray();	
			// Same scan as isPermittedToAccessInternet, here for ACCESS_NETWORK_STATE; a null list
			// again ends in false through the catch.
			for(String permission : permissions){
				if(permission.equals(PERMISSION_NETWORK_STATE)){
					isPermittedToAccessNetworkState = true;			
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isPermittedToAccessNetworkState;
	}
	
	/**
	 * ACCESS_WIFI_STATE許可の有無をチェック
	 * 
	 * @return
	 */
	public boolean isPermittedToAccessWifiState(){
		boolean isPermittedToAccessWifiState = false;
		try {
			String []permissions = getPermissionArray();	
			// Same exact, first-match scan, for ACCESS_WIFI_STATE.
			for(String permission : permissions){
				if(permission.equals(PERMISSION_WIFI_STATE)){
					isPermittedToAccessWifiState = true;			
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isPermittedToAccessWifiState;
	}
	
	
	/**
	 * BLUETOOTHアクセス許可の有無をチェック
	 * 
	 * @return
	 */	
	public boolean isPermittedToAccessBluetooth(){
		boolean isPermittedToAccessBluetooth = false;
		try {
			String []permissions = getPermissionArray();	
			// Same exact, first-match scan, for BLUETOOTH.
			for(String permission : permissions){
				if(permission.equals(PERMISSION_BLUETOOTH)){
					isPermittedToAccessBluetooth = true;			
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isPermittedToAccessBluetooth;
	}
	
	/**
	 * NFCアクセス許可の有無をチェック
	 * 
	 * @return
	 */
	public boolean isPermittedToAccessNFC(){
		boolean isPermittedToAccessNFC = false;
		try {
			String []permissions = getPermissionArray();	
			// Same exact, first-match scan, for NFC.
			for(String permission : permissions){
				if(permission.equals(PERMISSION_NFC)){
					isPermittedToAccessNFC = true;			
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isPermittedToAccessNFC;
	}
	
	/**
	 * PhoneStateアクセス許可の有無をチェック
	 * 
	 * @return
	 */
	public boolean isPermittedToAccessPhoneState(){
		boolean isPermittedToAccessPhoneState = false;
		try {
			String []permissions = getPermissionArray();	
			// Same exact, first-match scan, for READ_PHONE_STATE.
			for(String permission : permissions){
				if(permission.equals(PERMISSION_READ_PHONE_STATE)){
					isPermittedToAccessPhoneState = true;			
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isPermittedToAccessPhoneState;
	}
}
