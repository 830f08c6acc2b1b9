package jp.ralravex.moreapps;

/**
 * <PRE>
 * AsyncFetchPageTask用のコールバッククラス
 * </PRE>
 *
 */
public interface AsyncFetchPageTaskCallback {
	/**
	 * WEBページ取得成功時のコールバック
	 * 
	 * @param page  取得したWEBページのソース
	 */
	public void onSuccessFetchPage(String page);

	/**
	 * WEBページ取得失敗時のコールバック
	 */
	public void onFailedFetchPage();

}
