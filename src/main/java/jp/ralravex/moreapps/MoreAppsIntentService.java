/*
 * Runs in the background when MoreAppsActivity restarts, working through the click rows that
 * activity stored for one zone. It first removes rows older than 60 days. It then promotes
 * status-1 rows whose package is now installed to status 2, immediately for type "1" and after a
 * 15-minute timelog wait for other types. Finally it reports each status-2 row with an HTTP GET
 * and deletes the row once the server answers 200.
 */
package jp.ralravex.moreapps;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

@SuppressLint("SimpleDateFormat")
public class MoreAppsIntentService extends IntentService {
	/*****************************************
	 * 広告サーバー設定
	 *****************************************/
	/** 完了報酬報告URL */
	static final String SMAAD_CV_REPORT_URL = "https://ad.adnetwork.example/ping/moreapps";

	/** DBテーブル名 */
	static final String MOREAPPS_DB_TABLE = "clickstatus";

	/*****************************************
	 * クラス変数
	 *****************************************/
	// DB
	public static SQLiteDatabase db;
	/**
	 * Reopened for each intent, because one service instance may handle several intents and the
	 * zone, and with it the database, can differ.
	 */
	private MoreAppsDatabaseHelper helper;

	private String zoneid;

	//--------------------------------------------------------------------
	// コンストラクタ
	//--------------------------------------------------------------------
	public MoreAppsIntentService(String name) {
		super(name);
	}

	public MoreAppsIntentService() {
		super("MoreAppsIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// An intent without a zone id is ignored.
		zoneid = intent.getStringExtra("MoreAppsZoneId");
		if (zoneid != null && !zoneid.isEmpty()) {
			// DB作成（前のインテントのDBは閉じる）
			if (helper != null) {
				helper.close();
			}
			helper = new MoreAppsDatabaseHelper(this, "moreapps_" + zoneid);
			db = helper.getWritableDatabase();

			Log.d("MOREAPPS", "SERVICE START");

			// 機器にインストールされたアプリをリスト化
			List<ApplicationInfo> appList = getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);

			Log.d("MOREAPPS", "INSTALLED APPS: " + appList.size());

			// インストール済アプリをDB(moreapps)と照らし合わせる
			Log.d("MOREAPPS", "CHECK_PING START");
			try {
				// If the install check throws, the run stops before sendCv, so no conversion is
				// reported on that pass.
				checkPing(appList);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			Log.d("MOREAPPS", "CHECK_PING END");

			// 完了報酬発行処理
			Log.d("MOREAPPS", "SEND_CV START");
			try {
				// A failure here ends the reporting loop. Rows not yet reported keep status 2 and
				// are retried on the next run.
				sendCv();
			} catch (Exception e) {
				e.printStackTrace();
			}
			Log.d("MOREAPPS", "SEND_CV END");

			Log.d("MOREAPPS", "SERVICE END");
		}
	}

	/**
	 *** インストールされたアプリをチェックする処理
	 **/
	public int checkPing(List<ApplicationInfo> appList) throws Exception {
		String type;
		String clickTime;
		String nowTime;
		ContentValues val;

		String w;
		String where;
		String[] wa;
		String[] selectionArgs = new String[1];

		// 現在から60日前の日時を作成
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// 60 days is 5,184,000,000 ms. The trailing L makes the last multiplication long, because
		// that product does not fit in an int.
		Date clickDeleteDate = new Date(System.currentTimeMillis() - (60 * 60 * 24 * 60 * 1000L));
		String clickDeleteDay = sdf1.format(clickDeleteDate);

		// 60日前のログを削除（status関係なく）
		where = "clicklog < ?";
		selectionArgs[0] = clickDeleteDay;
		// The yyyy-MM-dd HH:mm:ss text sorts in time order, so a string comparison selects the
		// older rows.
		db.delete(MOREAPPS_DB_TABLE, where, selectionArgs);

		Log.d("MOREAPPS", "CLICKLOG DELETED BEFORE: " + clickDeleteDay);

		// ここでstatus=1のクリックログを取得
		w = "status = ?";
		wa = new String[] { "1" };
		// Only rows written by MoreAppsActivity on an ad click, at status 1, are checked for an
		// install.
		Cursor c = db.query(MOREAPPS_DB_TABLE, null, w, wa, null, null, null);

		// 現在から15分前の日時を作成
		Date backDate = new Date(System.currentTimeMillis() - (1000 * 60 * 15L));
		// 15 minutes is 900,000 ms. The result is in the same format as the stored times so they
		// can be compared as strings.
		String backTime = sdf1.format(backDate);

		String DBpackageName;

		// Columns are read by position, so the table's column order must match. Position 0 is the
		// package id, 3 is the type and 4 is the time tested against the 15-minute cut-off.
		if (c.moveToFirst()) {
			do {
				// DBのレコード内容を取得（4列目はtimelog）
				DBpackageName = c.getString(0);
				type = c.getString(3);
				clickTime = c.getString(4);
				for (int i = 0; i < appList.size(); i++) {
					if (DBpackageName.equals(appList.get(i).packageName)) {
						// 無料アプリでインストールされた場合は完了報酬ログステータスに変更
						if (type.equals("1")) {
							// CV
							where = "id = ?";
							// Type "1" becomes status 2 as soon as the package is found installed.
							selectionArgs[0] = DBpackageName;
							val = new ContentValues();
							val.put("status", 2);
							db.update(MOREAPPS_DB_TABLE, val, where, selectionArgs);
						}
						// timelogが無い場合はここで挿入
						else if (clickTime == null) {
							// Other types are first stamped with the current time when the install
							// is seen. They are promoted on a later run.
							val = new ContentValues();
							nowTime = sdf1.format(new Date());
							where = "id = ?";
							selectionArgs[0] = DBpackageName;
							val.put("timelog", nowTime);
							db.update(MOREAPPS_DB_TABLE, val, where, selectionArgs);
						}
						// timelogから15分以上経過している場合は完了報酬ログステータスに変更
						else if (clickTime.compareTo(backTime) < 0) {
							where = "id = ?";
							// For example, a stamp of 10:00:00 checked at 10:20:00 is before the
							// 10:05:00 cut-off, so the row becomes status 2.
							selectionArgs[0] = DBpackageName;
							val = new ContentValues();
							val.put("status", 2);
							db.update(MOREAPPS_DB_TABLE, val, where, selectionArgs);
						}
					}
				}
			} while (c.moveToNext());
			c.close();
			// Both paths return 1, and the caller ignores the value.
			return 1;
		}
		c.close();
		return 1;
	}

	/**
	 * 完了報酬発行処理
	 */
	private void sendCv() throws Exception {
		// CVログ(status=2)を検索
		String w = "status=?";
		String[] wa = { "2" };
		// Status 2 rows are those checkPing marked as converted.
		Cursor c = db.query(MOREAPPS_DB_TABLE, null, w, wa, null, null, null);
		// レコードが無ければ終了
		if (c.moveToFirst()) {
			do {
				String DBpackageName = c.getString(0);
				int DBadId = c.getInt(1);
				String DBclickTime = c.getString(5);
				String DBtoken = c.getString(6);
				// ------------------------------------------------------------
				// cvパラメータの URL を作成してcvを発行
				// ------------------------------------------------------------
				StringBuffer tmp = new StringBuffer(SMAAD_CV_REPORT_URL);
				// Column 5 holds a date-time with a space, so it is URL-encoded. The token from
				// column 6 and the zone id are appended as they are.
				String click = URLEncoder.encode(DBclickTime, "utf-8");
				tmp.append("?adid=");
				tmp.append(DBadId);
				tmp.append("&zoneid=");
				tmp.append(zoneid);
				tmp.append("&u=");
				tmp.append(DBtoken);
				tmp.append("&click=");
				tmp.append(click);
				// HttpUrlConnectionを作成
				URL url = new URL(tmp.toString());
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				// HTTPメソッド設定
				connection.setRequestMethod("GET");
				// レスポンス受け取り
				int responseCode = connection.getResponseCode();
				// Only a 200 response deletes the row. Any other code leaves it at status 2 to be
				// sent again on the next run.
				if (responseCode == HttpURLConnection.HTTP_OK) {
					Log.d("MOREAPPS", "RPS OK: " + url.toString());
					// DBから削除
					String where;
					String[] selectionArgs = new String[1];
					where = "id = ?";
					selectionArgs[0] = DBpackageName;
					db.delete(MOREAPPS_DB_TABLE, where, selectionArgs);
				}
			} while (c.moveToNext());
		}
		c.close();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// DBをクローズ
		if (helper != null) {
			// Closes the database opened by the last handled intent.
			helper.close();
		}
	}

}
