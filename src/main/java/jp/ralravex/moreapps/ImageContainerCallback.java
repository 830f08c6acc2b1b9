/*
 * Reports how an icon image load ends: a bitmap with ad id and URL, an error tag, or cancel.
 */
package jp.ralravex.moreapps;

import android.graphics.Bitmap;

public interface ImageContainerCallback {
	public abstract void onCompleteLoadingImageBitmap(Bitmap bmp, String adid, String imageUrl);
	public abstract void onErrorLoadingImageBitmap(String tag);
	public abstract void onCancelLoadingImageBitmap();
}
