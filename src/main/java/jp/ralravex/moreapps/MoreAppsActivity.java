/*
 * Hosts a full-screen "more apps" page for one ad zone, whose id is passed in the launching
 * Intent. It fetches a comma-separated list from the ad server, works out which listed apps are
 * already installed, and loads a web page that is told those ad ids. Link taps in the page are
 * routed by scheme or prefix. An ad link for an app that is not yet installed stores a click row
 * in a per-zone SQLite table before the link opens outside the app. MoreAppsIntentService reads
 * those rows on restart, and the isLoading flag gates closing and the back key.
 */
package jp.ralravex.moreapps;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * JavaScript is enabled for the page, and the date formats are built without an explicit locale,
 * so both lint warnings are suppressed.
 */
@SuppressLint({ "SetJavaScriptEnabled", "SimpleDateFormat" })
public class MoreAppsActivity extends Activity implements AsyncFetchPageTaskCallback {
	/*****************************************
	 * 表示設定（設定値は呼び出し元のIntentから取得）
	 *****************************************/
	/** 表示タイプ（ヘッダーバーの表示切替） */
	boolean headerBar;
	/** ヘッダーバーの背景色 */
	private int backgroundColor;
	/** ヘッダーバーの背景画像 */
	private int background;
	/** ヘッダーバーの閉じるボタンに表示するテキスト */
	private String buttonText;
	/** 広告枠のZONE_ID */
	static String SMAAD_ZONEID;

	/*****************************************
	 * 広告サーバー設定
	 *****************************************/
	/** 広告ネットワークサーバーURL */
	static final String SMAAD_AD_SERVER_URL = "http://ad.adnetwork.example";

	/*****************************************
	 * MoreApps(WebApl)設定ファイル
	 *****************************************/
	/** アプリリストデータURL */
	static final String MOREAPPS_APPLIST_URL = "http://ad.adnetwork.example/moreApps/dataCSV2.php";

	/** DBテーブル名 */
	static final String MOREAPPS_DB_TABLE = "clickstatus";

	/** Apps Webサーバーのベースドメイン */
	static final String MOREAPPS_SERVER_URL = "http://ad.adnetwork.example/moreApps/";

	/** Apps Webの表示URL */
	static final String MOREAPPS_WEB_URL = MOREAPPS_SERVER_URL + "2/";

	/*****************************************
	 * クラス変数
	 *****************************************/
	// Rootレイアウト
	private LinearLayout rootLayout;
	// Web
	WebView web;

	// Set while a page is loading and cleared on finish or error. The close button and the back
	// key refuse to finish the activity while it is true.
	Boolean isLoading = false;

	// DB
	private MoreAppsDatabaseHelper helper;
	// Writable handle to the database named "moreapps_" plus the zone id. MoreAppsIntentService
	// opens the same name, so it sees the click rows written here.
	public SQLiteDatabase db;

	// 待ちダイアログ
	ProgressDialog mPrgDlg = null;

	private ProgressDialog waitDialog;

	// These three maps share the same adid keys and are filled together from each CSV record.
	private HashMap<String, String> packages;
	private HashMap<String, String> prices;
	private HashMap<String, String> siteopen;

	// Loaded only when the fetched list has entries, so it stays null if the first list was empty.
	private List<ApplicationInfo> appList = null;

	/*****************************************
	 * イベント
	 *****************************************/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d("MOREAPPS", "ACTIVITY START");

		// 呼び出し元のActivityから渡された設定値を取得
		Intent intent = getIntent();
		// ヘッダーバーの表示設定を取得
		headerBar = intent.getBooleanExtra("HeaderBar", false);
		// ヘッダーバーの背景色を取得
		backgroundColor = intent.getIntExtra("BackgroundColor", Color.BLACK);
		// ヘッダーバーの背景画像を取得
		background = intent.getIntExtra("Background", -1);
		// ヘッダーバーのボタンテキストを取得
		buttonText = intent.getStringExtra("ButtonText");
		// A missing or empty extra falls back to the default close label.
		if (buttonText == null || buttonText.isEmpty()) {
			buttonText = "閉じる";
		}
		// ZoneIDを取得
		SMAAD_ZONEID = intent.getStringExtra("MoreAppsZoneId");
		// アプリリストの表示
		if (SMAAD_ZONEID == null) {
			// Without a zone id no layout, database or fetch is set up. The dialog's only button
			// finishes the activity.
			showAlertDialog("エラー", "ZONE_IDが設定されていません");
		} else {
			// ルートレイアウト作成
			rootLayout = new LinearLayout(this);
			setContentView(rootLayout);
			rootLayout.setOrientation(LinearLayout.VERTICAL);

			// ヘッダーバー作成
			if (headerBar) {
				LinearLayout headerBarLayout = new LinearLayout(this);
				headerBarLayout.setOrientation(LinearLayout.VERTICAL);
				headerBarLayout.setBackgroundColor(backgroundColor);
				if (background != -1) {
					headerBarLayout.setBackgroundResource(background);
				}
				headerBarLayout.setGravity(Gravity.RIGHT);
				rootLayout.addView(headerBarLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

				Button bt = new Button(this);
				// The tag lets onSuccessFetchPage find this button later to attach its click
				// listener.
				bt.setTag("MOREAPPS_CLOSE_BUTTON");
				bt.setText(buttonText);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.setMargins(0, 0, 0, -5);
				bt.setLayoutParams(layoutParams);
				headerBarLayout.addView(bt);
			}

			// DB初期化
			helper = new MoreAppsDatabaseHelper(this, "moreapps_" + SMAAD_ZONEID);
			// Named per zone so that different zones keep separate click tables.
			db = helper.getWritableDatabase();

			// アプリリスト（CSV形式）取得
			AsyncFetchPageTask task = new AsyncFetchPageTask(this, this);
			// The result comes back asynchronously through onSuccessFetchPage or
			// onFailedFetchPage, and the page is built only there.
			task.execute(MOREAPPS_APPLIST_URL + "?zoneId=" + SMAAD_ZONEID + "&type=android");
		}
	}

	@Override
	public void onFailedFetchPage() {
		// The dialog is not cancelable, and its button closes the activity.
		showAlertDialog("エラー", "ネットワークに接続できません");
	}

	@Override
	public void onSuccessFetchPage(String str) {
		Log.d("MOREAPPS", str);
		Log.d("MOREAPPS", "GET_APP_LIST START");

		// The maps are rebuilt on every fetch, including the refetch from onRestart, so stale
		// entries are dropped.
		packages = new HashMap<String, String>();
		prices = new HashMap<String, String>();
		siteopen = new HashMap<String, String>();
		if (str != null && str.length() > 0) {
			// adid, パッケージ名, 価格, サイトオープンの4項目で1件
			String[] strAry = str.split(",");
			// Reads fields in groups of four. For example, "10,com.a,0,0,11,com.b,120,1" gives
			// adids 10 and 11, and a trailing group with fewer than four fields is skipped by the
			// i + 3 bound. A repeated adid overwrites the earlier entry.
			for (int i = 0; i + 3 < strAry.length; i = i + 4) {
				if (strAry[i] != null && strAry[i + 1] != null && strAry[i + 2] != null && strAry[i + 3] != null) {
					packages.put(strAry[i], strAry[i + 1]);
					prices.put(strAry[i], strAry[i + 2]);
					siteopen.put(strAry[i], strAry[i + 3]);
				}
			}
		}
		Log.d("MOREAPPS", "GET_APP_LIST END");

		// WebView作成（再取得時は前のWebViewと入れ替える）
		if (web != null) {
			// On a refetch the old WebView is removed so only one view carries the tag that
			// findViewWithTag looks up.
			rootLayout.removeView(web);
		}
		WebView wv = new WebView(this);
		wv.setTag("MOREAPPS_WEB_VIEW");
		rootLayout.addView(wv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

		// インストール済みアプリのadidを"-"区切りで連結
		String adids = "";
		if (packages.size() == 0) {
			adids = "";
		} else {
			// Each listed package is compared against every installed package. With {10→com.a,
			// 11→com.b} and both installed, adids becomes "10-11", in HashMap iteration order.
			appList = getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
			Iterator<String> it = packages.keySet().iterator();
			while (it.hasNext()) {
				String adid = it.next();
				for (int i = 0; i < appList.size(); i++) {
					if (packages.get(adid).equals(appList.get(i).packageName)) {
						if (adids.length() == 0) {
							adids += adid;
						} else {
							adids += "-" + adid;
						}
					}
				}
			}
		}

		Log.d("MOREAPPS", "WEB_VIEW START");

		// webを取得
		web = (WebView) rootLayout.findViewWithTag("MOREAPPS_WEB_VIEW");
		// 表示するURLを作成
		String loadPage = MOREAPPS_WEB_URL + SMAAD_ZONEID + "/android/?h=" + adids;
		// For zone Z and adids "10-11" the page URL is MOREAPPS_WEB_URL + "Z/android/?h=10-11". An
		// empty list gives "?h=".
		Log.d("MOREAPPS", "WEB_VIEW URL: " + loadPage);

		// ローディング中True
		isLoading = true;

		// Webの設定
		web.setVerticalScrollbarOverlay(true);
		web.getSettings().setJavaScriptEnabled(true);
		web.getSettings().setBuiltInZoomControls(false);
		web.loadUrl(loadPage);

		// 広告表示時URLこちらに入ってくるためリンククリック判定
		web.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Every navigation, including in-page moves, marks loading again so close and back
				// are blocked until it finishes.
				isLoading = true; // ローディング中True
			}

			@Override
			public void onLoadResource(WebView view, String url) {

			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// 待ちダイアログが存在すれば削除
				if (waitDialog != null) {
					// Clears the spinner that shouldOverrideUrlLoading shows for moreApps-internal
					// pages.
					waitDialog.dismiss();
					waitDialog = null;
				}
				isLoading = false; // ローディング終了
			}

			// Returning true means the link was handled here and the WebView does not load it.
			// Returning false lets the WebView load it itself.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String urlStr) {
				/******************************
				 * mailへのリンク処理
				 ******************************/
				if (urlStr.startsWith("mailto:")) {
					// Mail and phone links are handed to other apps, and the page stays where it
					// is.
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(urlStr));
					startActivity(intent);
					return true;
				}
				/******************************
				 * tel(電話)への対応
				 ******************************/
				else if (urlStr.startsWith("tel:")) {
					Intent intent = new Intent(Intent.ACTION_DIAL);
					intent.setData(Uri.parse(urlStr));
					startActivity(intent);
					return true;
				}
				/******************************
				 * 内部アプリ機能
				 ******************************/
				else if (urlStr.indexOf("closeMoreApps") > 0) {
					// Matches the marker anywhere except at index 0. The activity is finished
					// while the WebView is still allowed to load the URL.
					finish();
					return false;
				} else if (urlStr.indexOf("refreshMoreApps") > 0) {
					view.reload();
					return false;
				}
				/******************************
				 * 2ページ目以降の、moreApps内遷移
				 ******************************/
				else if (urlStr.startsWith(MOREAPPS_SERVER_URL)) {
					// 待ちダイアログが存在すれば削除
					if (waitDialog != null) {
						waitDialog.dismiss();
						waitDialog = null;
					}
					// ダイアログを出しておく
					waitDialog = new ProgressDialog(view.getContext());
					waitDialog.setMessage("ネットワーク接続中...");
					waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					waitDialog.setCancelable(false);
					waitDialog.show();
					return false;
				}
				/******************************
				 * 外部リンク（広告クリック時はクリックログを保存）
				 ******************************/
				else {
					// Only ad-server links can record a click. Any other external link skips
					// straight to opening outside the app.
					if (urlStr.startsWith(SMAAD_AD_SERVER_URL)) {

						Log.d("MOREAPPS", "OPEN_URL_BEFORE: " + urlStr);

						String regex = "adid=([0-9]+)";
						// Takes the first digits after "adid=", so "...?adid=123&x=1" yields
						// "123". With no adid the WebView loads the link itself and no click is
						// stored.
						String adid = extractMatchString(regex, urlStr);
						if (adid == null) {
							return false;
						}
						String packagename = packages.get(adid);

						// インストール済みかどうかの判定
						boolean installed = false;
						// The packagename check comes before appList.size(), so appList is never
						// touched when the adid is unknown, as it always is when the list was
						// empty and appList was never loaded.
						for (int i = 0; packagename != null && i < appList.size(); i++) {
							if (packagename.equals(appList.get(i).packageName)) {
								installed = true;
							}
						}

						// インストールされていない場合はクリックログ保存
						if (packagename != null && !installed && Integer.valueOf(siteopen.get(adid)) == 0) {
							Log.d("MOREAPPS", "NOT INSTALLED: " + packagename);

							// Type "1" is stored when the listed price is 0 or less and "2" when
							// it is positive. MoreAppsIntentService treats the two types
							// differently when it detects an install.
							String type = "1";
							if (Integer.valueOf(prices.get(adid)) > 0) {
								type = "2";
							}

							// クリックトークン作成
							SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
							Date nowDate = new Date();
							// The token is "moreApps-", the zone id, a 14-digit yyyyMMddHHmmss
							// stamp, "-" and then six random decimal digits. It is appended to the
							// opened URL as u and stored with the row, so the later conversion
							// report can carry the same value.
							String token = "moreApps-" + SMAAD_ZONEID + "-" + sdf.format(nowDate) + "-";
							Random rnd = new SecureRandom();
							for (int i = 0; i < 6; i++) {
								int val = rnd.nextInt(10);
								token += Integer.toString(val);
							}
							urlStr += "&u=" + token;

							sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							nowDate = new Date();
							// DBにクリックログを書き込み
							ContentValues values = new ContentValues();
							// The row is keyed by package name, and replace overwrites any earlier
							// click for the same package, so only the latest token and click time
							// survive. Status 1 marks the row for the service's install check.
							values.put("id", packagename);
							values.put("status", 1);
							values.put("adid", adid);
							values.put("type", type);
							values.put("clicklog", sdf.format(nowDate));
							values.put("token", token);

							// 既に同じIDが存在した場合はINSERTせずに上書き
							db.replace(MOREAPPS_DB_TABLE, null, values);

							Log.d("MOREAPPS", "CLICKLOG_SAVED: " + packagename);
						}
					}

					// Loading is stopped and the spinner is dismissed before leaving, so the page
					// does not stay marked busy behind the external app.
					web.stopLoading(); // 通信停止

					// 待ちダイアログが存在すれば削除
					if (waitDialog != null) {
						waitDialog.dismiss();
						waitDialog = null;
					}

					if (isLoading) {
						view.stopLoading();
					}

					// 通常のURLスキームとしてインテントを立ち上げる
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlStr));
					// The possibly token-extended URL is opened by whatever app handles it.
					startActivity(intent);
					Log.d("MOREAPPS", "OPEN_URL: " + urlStr);
				}
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// 待ちダイアログが存在すれば削除
				if (waitDialog != null) {
					waitDialog.dismiss();
					waitDialog = null;
				}
				// A load error closes the spinner and shows the same dialog as a failed list
				// fetch, whose button finishes the activity.
				showAlertDialog("エラー", "ネットワークに接続できません");
				isLoading = false; // ローディング終了
			}
		});
		if (headerBar) {
			// 閉じるボタンのリスナ処理
			Button button = (Button) rootLayout.findViewWithTag("MOREAPPS_CLOSE_BUTTON");
			// A tap during loading is ignored rather than queued.
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (!isLoading) {
						finish();
					}
				}
			});
		}

	}

	@Override
	protected void onRestart() {
		// サービスを起動

		// APLIST作成用サービス
		Intent aplistIntent = new Intent(getApplication(), MoreAppsIntentService.class);
		// Each return to this screen starts the install check and conversion report for this zone,
		// then refetches the list. The refetch rebuilds the WebView so that newly installed apps
		// are reflected.
		aplistIntent.putExtra("MoreAppsZoneId", SMAAD_ZONEID);
		startService(aplistIntent);
		super.onRestart();
		// アプリリスト（CSV形式）取得
		AsyncFetchPageTask task = new AsyncFetchPageTask(this, this);
		task.execute(MOREAPPS_APPLIST_URL + "?zoneId=" + SMAAD_ZONEID + "&type=android");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;
		// History back applies only when the page can go back. Other keys go to the default
		// handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && web.canGoBack()) {
			web.goBack();
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (helper != null) {
			// Closes the per-zone database opened in onCreate. The helper is null when no zone id
			// was given.
			helper.close();
		}
	}

	/**
	 * キーダウン処理
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK: // 戻るボタン
				// Back is always consumed here. It finishes the activity only when no page is
				// loading, so a press during a load does nothing.
				if (!isLoading) {
					finish();
				}
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/*****************************************
	 * MoreAppsに使用するメソッド
	 *****************************************/

	//正規表現にマッチするストリングを抽出
	public static String extractMatchString(String regex, String target) {
		// Returns capture group 1 of the first match, so the regex must contain at least one
		// group. Returns null when nothing matches.
		Pattern p = Pattern.compile(regex);
		Matcher match = p.matcher(target);
		if (match.find()) {
			return match.group(1);
		}
		return null;
	}

	/**
	 * エラー時のダイアログ表示
	 * @param title
	 * @param message
	 */
	private void showAlertDialog(String title, String message) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(title);
		alertDialogBuilder.setMessage(message);
		alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
		alertDialogBuilder.setPositiveButton("戻る", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				MoreAppsActivity.this.finish();
			}
		});
		// With cancel disabled, the only way out of the dialog is the button, which finishes the
		// activity.
		alertDialogBuilder.setCancelable(false);
		// ダイアログをコール
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

}
