/*
 * Downloads a page with an HTTP GET on a background thread while a spinner dialog is shown, then
 * passes the body text or a failure to a callback. The constructor prepares the dialog,
 * onPreExecute shows it, and onPostExecute dismisses it before calling back, so the context given
 * must be able to show a dialog.
 */
package jp.ralravex.moreapps;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * <PRE>
 * WEBページ取得用AsyncTaskクラス
 * </PRE>
 *
 */

public class AsyncFetchPageTask extends AsyncTask<String,Void,String>{
	/**
	 * コールバック登録用
	 */
	private AsyncFetchPageTaskCallback callback;

	/**
	 * プログレス表示用ダイアログ
	 */
	private ProgressDialog progressDialog;

	
	/**
	 * Constructor
	 *
	 * @param context	呼び出し元のViewかContextを渡しておく
	 * @param callback	コールバック登録用
	 */
	public AsyncFetchPageTask(Context context, AsyncFetchPageTaskCallback callback) {
		this.callback	  = callback;
        this.progressDialog = new ProgressDialog(context);
		this.progressDialog.setMessage("ネットワーク接続中...");
		this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Because the dialog is not cancelable, the user cannot close the spinner; it goes away
		// only in onPostExecute.
		this.progressDialog.setCancelable(false);
	}
	
	
	/**
	 * AsyncTask実行前処理
	 */
	@Override
	public void onPreExecute() {
		progressDialog.show();
	}
	
	
	/**
	 * 進捗通知
	 * 
	 * @param params
	 */
	@Override
	public void onProgressUpdate(Void... params) {
	}
	

	/**
	 * AsyncTask実行後処理
	 * 
	 * @param data
	 */
	@Override
	protected void onPostExecute(String data) {
		
		progressDialog.dismiss();
		
		// A null result covers missing params, a malformed URL and any I/O failure; an empty body
		// still counts as success.
		if (data == null) {
			callback.onFailedFetchPage();
		}
		else {
			callback.onSuccessFetchPage(data);
		}
	}
	

	/**
	 * AsyncTask本体
	 * 
	 * @param params 0番にURLを持っておく
	 * @return
	 */
	@Override
	protected String doInBackground(String... params) {
	
		if (params == null || params.length < 1) {
			return null;
		}
		
		URL url;
		try {
			url = new URL(params[0]);
		} catch (MalformedURLException e) {
			Log.d("MoreApps", "invalid URL : " + params[0], e);
			return null;
		}
		
		
		HttpURLConnection conn = null;
		
		try {
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Connection", "close");
			
            conn.connect();

            int responseCode = conn.getResponseCode();
            Log.d("MoreApps", "Responce code : " + responseCode);
            
   			// A non-200 status is only logged, and the body is still read. For codes of 400 and
   			// above, getInputStream throws, so those requests end as null.
   			if (responseCode != 200) {
   				Log.e("MoreApps", "HTTP GET Error : code=" + responseCode);
   			}
   			// new String decodes with the platform default charset, whatever charset the server
   			// declares.
   			return new String(readContent(conn));
		} 
		catch (IOException e) {
			Log.d("MoreApps", "Failed to get content : " + url, e);
		}
		finally {
			// The finally block runs on every path, including after the return above, so the
			// connection is always released.
			if (conn != null) {
				try {
					conn.disconnect();
				} catch (Exception e) {
				}
			}
		}

		return null;
	}

	
	/**
	 * 取得データの読み出し処理
	 * 
	 * @param conn
	 * @return
	 * @throws IOException
	 */
	private byte[] readContent(HttpURLConnection conn) throws IOException {
		BufferedInputStream inputStream = new BufferedInputStream(conn.getInputStream());
		
		int contentLength = conn.getContentLength();
		ByteArrayOutputStream	outputStream;
		// Presizes the buffer when the server sends a Content-Length; an unknown length (-1) falls
		// back to the default capacity.
		if (contentLength > 0) {
			outputStream = new ByteArrayOutputStream(contentLength);
		}
		else {
			outputStream = new ByteArrayOutputStream();
		}

		byte[]	tmp	 = new byte[10240];
		
		while (true) {
			int readLen = inputStream.read(tmp);
			
			if (readLen == -1) {
				break;
			}
			if (readLen > 0) {
				outputStream.write(tmp, 0, readLen);
			}
		}
		
		return outputStream.toByteArray();
	}

}
