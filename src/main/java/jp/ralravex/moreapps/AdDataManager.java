/*
 * Fetches ad data for a URL and zone on a background thread and reports the outcome to a callback.
 * It serves the data from a static LRU cache shared by all instances unless the entry is missing
 * or expired. doInBackground builds the key and tries the cache, then falls back to an HTTP GET
 * that refreshes the cache and writes a save timestamp to SharedPreferences. Expiry compares that
 * timestamp plus a period taken from the data's last line against the current Unix time.
 * setCallback must be called before execute, since onPostExecute, onCancelled and a failed cache
 * read all call the callback.
 */
package jp.ralravex.moreapps;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * <PRE>
 * AdData管理
 * 
 * AdDataを管理するクラスです。
 * キャッシュ機構、保存期間を加味したデータ管理をして、
 * サーバー負荷を軽減する機能を有しています。
 * </PRE>
 *
 */
public class AdDataManager extends AsyncTask<String,Integer,String>{
	/**
	 * キャッシュに保存される際のキー
	 */
	private static final String AD_DATA_KEY="AdData.dat";
	/**
	 * 保存日時の制御キー
	 */
	private static final String SAVE_DATE_KEY="saveDate";
	/**
	 * キャッシュと保存日時のキー（URLとゾーンごと）
	 */
	private String adDataKey;
	/**
	 * コールバックの実装を保持
	 */
	private AdDataManagerCallback callback;
	/**
	 * SharedPreferencesのエディタ
	 */
	private SharedPreferences.Editor spEditor;
	/**
	 * SharedPreferences
	 */
	private SharedPreferences sp;
	/**
	 * AdDataのキャッシュ値2MB
	 */	
	private static final int cacheSize = 2 * 1024 * 1024; // 2MiB  
	
	/**
	 * Lruキャッシュの定義
	 */
	private static LruCache<String, String> cache = new LruCache<String, String>(
			cacheSize) {
		// キャッシュ内のアイテムのサイズを計算し、
		// サイズの合計がmaxSize以内に収まるようにsizeOfメソッドが呼び出されます
		@Override
		protected int sizeOf(String key, String value) {
			// Weighs each entry by its byte length in the default charset, so the 2 MiB cap bounds
			// encoded bytes rather than the number of entries; a failure here counts the entry as
			// zero.
			int bytecount = 0;
			try{
				bytecount = value.getBytes().length;
			}catch(Exception e){
				e.printStackTrace();
			}
			return bytecount;
		}
	};
	
	/**
	 * Constructor
	 * 
	 * @param context Context
	 */
	public AdDataManager(Context context) {
		/* SharedPreferencesの設定 */
		sp = context.getSharedPreferences("MoreApps",
				Context.MODE_PRIVATE);
		// The editor is created once and reused for every save-date commit this instance makes.
		spEditor = sp.edit();
	}
	
	/**
	 * 制御通知
	 * 
	 * @param callback
	 */
	public void setCallback(AdDataManagerCallback callback){
		this.callback = callback;
	}
	
	/**
	 * AsyncTask実行前処理
	 * 不要だけど一応呼び出しておく
	 */
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}	
	
	/**
	 * AsyncTask実行後処理
	 * 
	 * @param adDataStr
	 */
	@Override
	protected void onPostExecute(String adDataStr) {
		super.onPostExecute(adDataStr);
		try{
			// A null or empty result, for example after a failed download, goes to the error
			// callback instead of the completion callback.
			if(adDataStr != null && adDataStr.length() != 0){
				callback.onCompleteLoadingAdData(adDataStr);
			}else{
				callback.onErrorLoadingAdData();
			}
		}catch(Exception e){
			e.printStackTrace();
			callback.onErrorLoadingAdData();
		}
	}
	
	/**
	 * AsyncTaskキャンセル時処理
	 */
	@Override
	protected void onCancelled() {
		callback.onCancelLoadingAdData();
	}
	
	/**
	 * AsyncTask本体
	 */
	@Override
	protected String doInBackground(String... params) {
		// params[0] is the base URL and params[1] the zone; for example "U" and "5" give the key
		// AdData.datU?zoneid=5, which also keys the save date.
		adDataKey = AD_DATA_KEY + params[0] + "?zoneid=" + params[1];
		String adDataStr = loadAdDataFromCache();
		
		if(adDataStr == null || isAdDataExpired(adDataStr)){
			adDataStr = loadAdDataFromServer(params[0],params[1]);
		}
		return adDataStr;
	}
	
	/**
	 * キャッシュから広告データ読み出し
	 * 
	 * @return
	 */
	private String loadAdDataFromCache(){
		String str = null;
		try{
			str = cache.get(adDataKey);
		}catch (Exception e) {
			e.printStackTrace();
			// Unlike the callbacks in onPostExecute, this one is called on the background thread.
			callback.onErrorLoadingAdData();
		}
		return str;
	}

	/**
	 * サーバーから広告データ読み出し
	 * 
	 * @param url
	 * @param zoneId
	 * @return
	 */
	private String loadAdDataFromServer(String url,String zoneId) {
		String adData = null;
		try {
			String urlStr = url + "?zoneid=" + zoneId;
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(urlStr);

			HttpResponse response = httpClient.execute(httpGet);
			// Any status other than 200 jumps to the catch below, so null is returned and neither
			// the cache nor the save date is touched.
			if (response.getStatusLine().getStatusCode() != 200) {
				throw new Exception("error occured while loading ad data");
				
			}
			/* 読み込んだadDataをキャッシュに収める */
			adData = EntityUtils.toString(response.getEntity());
			cache.put(adDataKey, adData);
			
			/* 保存日時（unix time）をSharedPreferencesに保存する */
			int unixTime = (int)(System.currentTimeMillis() / 1000);
			spEditor.putString(SAVE_DATE_KEY + adDataKey,Integer.toString(unixTime));
			spEditor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return adData;
	}

	/**
	 * AdDataの使用可能状態チェック
	 * 
	 * @param adDataStr データ
	 * @return true 期限切れ、false 有効
	 */
	private boolean isAdDataExpired(String adDataStr){
		boolean isExpired = false;
		
		if(adDataStr == null){
			isExpired = true;
		}else{
			try{
				/* APIによる違い（androidの場合は最後）のadDataStrの保存期間情報と比較する */
				String adDataArrStr[] = adDataStr.split("\n");
				int adDataLength = adDataArrStr.length;
				// Only the last line carries the period; for example a last line "expire 3600"
				// yields "3600" after the regex. Trailing non-digits make Long.valueOf throw, and
				// the catch then marks the data expired.
				String expireTimeStr = adDataArrStr[adDataLength-1];
				
				/* 自然数切り出し */
				String regExpStr = "[0-9].+";
				Pattern p = Pattern.compile(regExpStr);
				Matcher m = p.matcher(expireTimeStr);
				if(m.find()){
					expireTimeStr = m.group();
				}
				
				long expirePeriod = Long.valueOf(expireTimeStr);
				
				/* 保存されているデータ保存日時を取得 */
				long saveDate = Long.valueOf(sp.getString(SAVE_DATE_KEY + adDataKey,"0"));
				int currentTimeStamp = (int)(System.currentTimeMillis() / 1000);
				
				if((saveDate + expirePeriod) < currentTimeStamp){
					isExpired = true;
				}
			}catch(Exception e){
				e.printStackTrace();
				isExpired = true;
			}
		}
		return isExpired;
	}
}
