package jp.ralravex.moreapps;

public interface SplashViewCallback {
  
	/**
	 * スプラッシュ広告のロードが完了した場合に呼ばれる
	 * @param splashView 呼び出し元のSplashView
	 */
	public void onSuccessLoadingSplashImage(SplashView splashView);
	
	/**
	 * スプラッシュ広告のロードが失敗した場合に呼ばれる
	 * @param splashView 呼び出し元のSplashView
	 */
	public void onFailLoadingWithError(SplashView splashView);
	
	/**
	 * スプラッシュ広告をタップした場合に呼ばれる
	 * @param splashView スプラッシュ呼び出し元のSplashView
	 */
	public void onTapSplashAd(SplashView splashView);
   
}
