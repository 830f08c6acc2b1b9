package jp.ralravex.moreapps;

/**
 * <PRE>
 * AdDataManager制御用コールバック
 * 
 * AdDataManagerクラスの実行・終了をクラス間で通知するためのインターフェース
 * </PRE>
 *
 */
public interface AdDataManagerCallback {
	/**
	 * AdDataManagerのAsyncTask処理の実行完了時
	 * @param message
	 */
	public void onCompleteLoadingAdData(String message);
	/**
	 * AdDataManagerのAsyncTaskの処理の中断エラー発生時
	 */
	public void onErrorLoadingAdData();
	/**
	 * AdDataManagerのAsyncTaskの処理のキャンセル時
	 */
	public void onCancelLoadingAdData();
}
