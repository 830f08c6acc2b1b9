/*
 * Downloads one image URL on a background thread and decodes it to a Bitmap. The result is
 * reported on the main thread through the callback, tagged with the ad id given to the
 * constructor. A non-200 status, an exception or a stream that won't decode all end as null and go
 * to onErrorLoadingImageBitmap.
 */
package jp.ralravex.moreapps;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * <PRE>
 * 広告画像をDLしてBitmapにするAsyncTask
 * </PRE>
 */
public class ImageContainer extends AsyncTask<String, Void, Bitmap> {
	private final String adid;
	private String imageUrl;
	private ImageContainerCallback callback;

	public ImageContainer(String adid) {
		this.adid = adid;
	}

	/**
	 * Set this before execute, because onPostExecute and onCancelled call the callback without a
	 * null check.
	 */
	public void setCallback(ImageContainerCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		// Kept in a field so that onPostExecute can hand the URL back together with the bitmap.
		imageUrl = params[0];
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(imageUrl).openConnection();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if (bitmap == null) {
			callback.onErrorLoadingImageBitmap(adid);
		} else {
			callback.onCompleteLoadingImageBitmap(bitmap, adid, imageUrl);
		}
	}

	@Override
	protected void onCancelled() {
		callback.onCancelLoadingImageBitmap();
	}
}
