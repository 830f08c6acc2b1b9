/*
 * Events an IconAdView raises on image load, tap, and image failure.
 */
package jp.ralravex.moreapps;

public interface IconAdViewCallback {
	public void onSuccessLoadingIconAdImage(IconAdView iconAdView);
	public void onTapIconAd(IconAdView iconAdView);
	public void onFailLoadingWithError(IconAdView iconAdView);
}
