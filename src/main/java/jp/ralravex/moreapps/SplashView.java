/*
 * Shows an interstitial ad inside a Dialog built when the view is constructed: an image with "開く"
 * and "閉じる" buttons, stacked in portrait and side by side in landscape.
 * activateSplashView(identifier) takes the ad list text from the in-memory cache, or fetches it
 * through AdDataManager, whose callback returns here. activateSplashWithAdData picks a random
 * entry not shown before, records its id and hands the image URL to ImageContainer. Once the
 * bitmap arrives, the dialog is shown, an impression is sent and the SplashViewCallback is told.
 * No network, a failed download or a button tap clears the views and dismisses the dialog; tapping
 * the image or "開く" opens the ad URL. Set the callback before activateSplashView so no
 * notification is missed.
 */
package jp.ralravex.moreapps;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v4.util.LruCache;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;

import java.util.Random;

public class SplashView extends LinearLayout implements
								View.OnClickListener,
							 	AdDataManagerCallback,
							 	ImageContainerCallback{

	
	
	/**
	 * The total cache budget in bytes (1 MiB), measured by sizeOf below.
	 */
	private final static int AD_DATA_CACHE_SIZE = 1024 * 1024;
	/**
	 * Accepts only http, https or ftp URLs followed by "://" and at least one allowed URL
	 * character; image URLs that fail it are never loaded.
	 */
	private final static String URL_PATTERN = "^(https?|ftp)(:\\/\\/[-_.!~*\\'()a-zA-Z0-9;\\/?:\\@&=+\\$,%#]+)$";
	
	private Context context;
	private LinearLayout linearLayout;
	private ImageView imageView;
	private RunEnvironment runEnv;
	private String[] adsArr;
	private SplashViewCallback callback;
	private String adUrl;
	private ImageContainer imageContainer;
	private AdDataManager adDataManager;
	private Dialog dialog;
	private String zoneid;
	private String impAdId;
	
	/**
	 * Holds the ad list text and the comma-joined list of ad ids already shown, both as strings
	 * keyed by RunEnvironment keys.
	 */
	private LruCache<String, String> adDataCache = new LruCache<String, String>(AD_DATA_CACHE_SIZE){
		// モアアプリデータをアプリのメモリ上に保持する方法を取る。
		@Override
    protected int sizeOf(String key, String value) {
			int imgSize = 0;
			try {
				// Each entry is weighed by its byte length in the platform charset; for example
				// "a,b" counts 3 bytes against the 1 MiB budget.
				imgSize = value.getBytes().length;
			} catch (Exception e) {
				e.printStackTrace();
			}
      return imgSize;
    }
	};
	
	/*---------------------------------------------------------------
	 *
	 * 										INITIALIZATION
	 * 
	 *--------------------------------------------------------------*/

	// ---------- Constructor -------- //
	
	public SplashView(Context context) {
		super(context);
		this.context = context;
		linearLayout = new LinearLayout(this.context);
		runEnv = new RunEnvironment();
		// Building the dialog here keeps dialog non-null for removeSubview, onClick and
		// onDetachedFromWindow. The layout follows the orientation at construction time only.
		setDeviceOrientation();
	}

	public SplashView(Context context, AttributeSet attr) {
		super(context, attr);
		this.context = context;
		linearLayout = new LinearLayout(this.context);
		runEnv = new RunEnvironment();
		setDeviceOrientation();
	}
	

	// ------- setter -------- //
	
	public void setCallback(SplashViewCallback callback) {
		this.callback = callback;
	}


	
	/*---------------------------------------------------------------
	 *
	 * 										PROCESSOR
	 * 
	 *--------------------------------------------------------------*/

	/**
	 * デバイスの向きを設定し適したスプラッシュビューを表示
	 */
	private void setDeviceOrientation() {
		try {
			// Cancels any ad-list or image download still running before the layout is rebuilt.
			if (adDataManager != null) {
				adDataManager.cancel(false);
			}
			if (imageContainer != null) {
				imageContainer.cancel(false);
			}
			Configuration config = context.getResources().getConfiguration();
			// Undefined and unknown orientations fall back to the portrait layout.
			switch (config.orientation) {
			case Configuration.ORIENTATION_UNDEFINED:
				showPortraitSplashView();
				break;
			case Configuration.ORIENTATION_PORTRAIT:
				showPortraitSplashView();
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				showLandscapeSplashView();
				break;
			default:
				showPortraitSplashView();
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * LinearLayout.LayoutParamsを生成
	 */
	private LinearLayout.LayoutParams createParam(int w, int h) {
		return new LinearLayout.LayoutParams(w, h);
	}


	/**
	 * keyをファイル名として画像をDLし表示する
	 */
	private void loadSplashImageWithKey(String key, String url) {
		NetworkUtil networkUtil = new NetworkUtil(context);
		// Without a network the ad is abandoned at once, and no callback is notified on this path.
		if (!networkUtil.isNetworkActivated()) {
			removeSubview();
		} else {
			// Drwableを取得
			imageContainer = new ImageContainer(key);
			imageContainer.setCallback(this);
			imageContainer.execute(url);
		}
	}

	/**
	 * スプラッシュビュー内の画像をタップした場合に広告先ページに遷移する。<br>
	 * String adUrlはactivateSplashWithAdDataで設定する。
	 */
	private void moveToAdUrl(String url) {
		try {
			String adUrlStr;
			AndroidPermission permission = new AndroidPermission(context, context.getPackageName());
			// The encrypted, URI-encoded IMEI is added only when phone-state access is granted and
			// the IMEI is non-empty. It is joined with "&", so the ad URL is expected to carry a
			// query already.
			if (permission.isPermittedToAccessPhoneState()) {
				String imeiStr = AndroidIdentifier.getIMEI(context);
				EncodeManager encodeManager = new EncodeManager();
				if (imeiStr.length() != 0) {
					adUrlStr = url + "&di=" + Uri.encode(encodeManager.encryptString(imeiStr)); 
				} else {
					adUrlStr = url;
				}
			} else {
				adUrlStr = url;
			}
			Uri uri = Uri.parse(adUrlStr);
			Intent i = new Intent(Intent.ACTION_VIEW, uri);
			// Starting an activity from a context that may not be an Activity requires
			// FLAG_ACTIVITY_NEW_TASK.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * スプラッシュビューを取り除く
	 */
	private void removeSubview() {
		// Removes children from the last index down, so indexes not yet visited stay valid after
		// each removal.
		for (int i = linearLayout.getChildCount() - 1; i >= 0; i--) {
			View childView = linearLayout.getChildAt(i);
			linearLayout.removeView(childView);
		}
		dialog.dismiss();
	}

	/**
	 * スプラッシュ広告からImageViewの画像をDLした場合に広告を画面に表示する
	 */
	private void activateSplashAd(Bitmap bitmap) {
		imageView.setImageBitmap(bitmap);
		imageView.setOnClickListener(this);
    // The dialog appears only after the image has loaded, so a failed download never shows an
    // empty frame.
    dialog.show();
	};

	/**
	 * スプラッシュ広告の表示準備をする
	 */
	public void activateSplashView(String identifier) {
		// The zone id is kept for the impression sent after the image loads.
		zoneid = identifier;
		NetworkUtil networkUtil = new NetworkUtil(context);
		if (!networkUtil.isNetworkActivated()) {
			removeSubview();
		} else {
			// A cache hit skips the network fetch. On a miss, AdDataManager reports back through
			// onCompleteLoadingAdData or onErrorLoadingAdData.
			String dataStr = adDataCache.get(RunEnvironment.adDataKey);
			if (dataStr != null){
				activateSplashWithAdData(dataStr);
			} else {
				adDataManager = new AdDataManager(context);
				adDataManager.setCallback(this);
				adDataManager.execute(runEnv.interstitialAdURL, zoneid);	
			}
		}
	}
	
	/**
	 * スプラッシュ広告を表示
	 */
	private void activateSplashWithAdData(String dataStr) {
		// Normalises CRLF to LF so each line holds one ad entry.
		adsArr = dataStr.replaceAll("\r\n","\n").split("\n");
		boolean alreadyRead = false;
		// Makes up to adsArr.length random draws, with replacement, and stops at the first entry
		// not yet shown. With 3 lines and ids "a,b" already recorded, each draw has a 1 in 3
		// chance of reaching the third ad. If no draw succeeds, nothing loads and the dialog stays
		// hidden.
		for (int i = 0; i < adsArr.length; i++) {
			Random random = new Random();
			int randomNumber = random.nextInt(adsArr.length);
			// Lines without a comma are skipped. Fields 0, 2 and 3 are used as the ad id, the link
			// URL and the image URL.
			int containCommaIndex = adsArr[randomNumber].indexOf(",");
			if (containCommaIndex != -1) {
				String[] adContent = adsArr[randomNumber].split(",");
				String adId = adContent[0];
				String readIdData = adDataCache.get(RunEnvironment.readDataKey);
				if (readIdData != null) {
					// alreadyRead becomes true at the first matching id and stops the scan.
					// Otherwise it ends false.
					String[] readIds = readIdData.split(",");
					for (int j = 0; j < readIds.length; j++) {
						String readId = readIds[j];
						if (readId.equals(adId)) {
							alreadyRead = true;
							break;
						} else {
							alreadyRead = false;
						}
					}
				}
				if (!alreadyRead) {
					if (readIdData == null) {
						// The id is recorded as shown before the image URL is checked.
						adDataCache.put(RunEnvironment.readDataKey, adId);
					}else {
						adDataCache.put(RunEnvironment.readDataKey, readIdData + "," + adId);
					}
					String imgUrl = adContent[3];
					if (imgUrl.matches(URL_PATTERN)) {
						this.impAdId = adId;
						this.adUrl = adContent[2];
						loadSplashImageWithKey(adId, imgUrl);
					}
					// The loop ends once an unread ad is found, even if its image URL failed the
					// pattern and nothing was loaded.
					break;
				}
			}
		}
	}

	
	
	/*---------------------------------------------------------------
	 *
	 * 										DRAWING
	 * 
	 *--------------------------------------------------------------*/

	/**
	 * 縦向きの場合のスプラッシュビューを表示
	 */
	private void showPortraitSplashView() {
		LinearLayout.LayoutParams param;
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		
		// スプラッシュ画像を表示するImageView
		imageView = new ImageView(context);
		imageView.setId(0);
		imageView.setAdjustViewBounds(true);
		imageView.setScaleType(ScaleType.FIT_CENTER);
		// スプラッシュ画像を表示するImageViewのサイズは、縦幅はデバイス横幅 * 3 / 4、横幅はデバイス横幅と同じ。
		// それに伴って下部に配置されたボタンが見える位置に表示される
		int width = context.getResources().getDisplayMetrics().widthPixels;
		// The image height is three quarters of the screen width: at 1080 px wide it is 810 px.
		// This leaves room for the buttons below it.
		int height = width * 3 / 4;
		param = createParam(width, height);
		param.gravity = Gravity.CENTER_HORIZONTAL;
		imageView.setLayoutParams(param);
		linearLayout.addView(imageView);

		// 画像下に表示するボタンをセットする
		LinearLayout baseLayout = new LinearLayout(context);
		param = createParam(RunEnvironment.MP,RunEnvironment.WC);
		baseLayout.setLayoutParams(param);
		linearLayout.addView(baseLayout);
		// The margin is a tenth of the width, 108 px at 1080, and each button uses half of it, 54
		// px.
		int margin = width / 10;
		// 「閉じる」ボタン
		Button closeButton = new Button(context);
		closeButton.setText("閉じる");
		closeButton.setId(1);
		closeButton.setOnClickListener(this);
		// Equal weights of 1.0 split the row evenly between the two buttons.
		param = new LinearLayout.LayoutParams(RunEnvironment.WC,RunEnvironment.WC, 1.0f); // 画面に対して半分の幅
		param.setMargins(margin / 2, margin / 2, 0, 0);
		closeButton.setLayoutParams(param);
		baseLayout.addView(closeButton);

		// 「開く」ボタン
		Button openButton = new Button(context);
		openButton.setText("開く");
		openButton.setId(2);
		openButton.setOnClickListener(this);
		param = new LinearLayout.LayoutParams(RunEnvironment.WC,RunEnvironment.WC, 1.0f); // 画面に対して半分の幅
		param.setMargins(0, margin / 2, margin / 2, 0);
		openButton.setLayoutParams(param);
		baseLayout.addView(openButton);

		// ------ Dialog ------- //
		dialog = new Dialog(context);
    // requestFeature must be called before setContentView, or the framework throws.
    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    dialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
    dialog.getWindow().setLayout(RunEnvironment.WC, RunEnvironment.WC);
    dialog.setContentView(linearLayout);
	}

	/**
	 * 横向きの場合のスプラッシュビューを表示
	 */
	private void showLandscapeSplashView() {
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		// スプラッシュ画像を表示するImageView
		imageView = new ImageView(context);
		imageView.setId(0);
		imageView.setScaleType(ScaleType.FIT_XY);
		imageView.setAdjustViewBounds(true);
		// 横幅はデバイスの横サイズ / 2
		int width = context.getResources().getDisplayMetrics().widthPixels / 2;
		int height = width * 3 / 4;
		LinearLayout.LayoutParams param = createParam(width, height);
		imageView.setLayoutParams(param);
		linearLayout.addView(imageView);

		// 画像横に表示するボタンをセットする
		LinearLayout baseboardLayout = new LinearLayout(context);
		baseboardLayout.setOrientation(LinearLayout.VERTICAL);
		param = new LinearLayout.LayoutParams(RunEnvironment.WC, RunEnvironment.MP);
		// A weight of 1 lets the button column fill the width the image leaves free.
		param.weight = 1;
		baseboardLayout.setGravity(Gravity.CENTER);
		baseboardLayout.setLayoutParams(param);
		
		LinearLayout innerBaseboardLayout = new LinearLayout(context);
		innerBaseboardLayout.setOrientation(LinearLayout.VERTICAL);
		param = new LinearLayout.LayoutParams(RunEnvironment.WC, RunEnvironment.WC);
		innerBaseboardLayout.setGravity(Gravity.CENTER);
		innerBaseboardLayout.setLayoutParams(param);
		
		//「開く」ボタン
		Button openButton = new Button(context);
		openButton.setText("開く");
		openButton.setId(2);
		openButton.setOnClickListener(this);
		param = createParam(RunEnvironment.MP, RunEnvironment.WC);
		openButton.setLayoutParams(param);
	
		innerBaseboardLayout.addView(openButton);
		
		// 「閉じる」ボタン
		Button closeButton = new Button(context);
		closeButton.setText("閉じる");
		closeButton.setId(1);
		closeButton.setOnClickListener(this);
		param = createParam(RunEnvironment.MP, RunEnvironment.WC);
		closeButton.setLayoutParams(param);
		innerBaseboardLayout.addView(closeButton);

		
		baseboardLayout.addView(innerBaseboardLayout);
		linearLayout.addView(baseboardLayout);
    
		// ------ Dialog ------- //
		dialog = new Dialog(context);
    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    // Full-screen flags hide the status bar while the landscape ad is shown.
    dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    dialog.getWindow().setLayout(RunEnvironment.MP, RunEnvironment.MP);
    dialog.setContentView(linearLayout);	
	}
	
	
	
	
	/*---------------------------------------------------------------
	 *
	 * 										EVENT LISTENER
	 * 
	 *--------------------------------------------------------------*/
	
	/**
	 * Viewがデタッチした際に呼び出される
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		try{
			// Closes the dialog when this view leaves its window, so the dialog does not stay open
			// after the view is gone. Any exception is printed and ignored.
			if (dialog.isShowing()){
				dialog.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
  /**
   * スプラッシュ広告のボタンをクリックしたときに呼ばれる。
   * @param v クリックイベントが発生したView
   */
	@Override
	public void onClick(View v) {

		// Ids 0, 1 and 2 are the image, "閉じる" and "開く", as set when the layout is built. Only the
		// image and "開く" report a tap and open adUrl.
		switch (v.getId()) {
		case 0:
			if (adUrl != null) {
				if (callback != null) {
					callback.onTapSplashAd(this);
				}
				moveToAdUrl(adUrl);
			}
			break;
		case 1:
			break;
		case 2:
			if (adUrl != null) {
				if (callback != null) {
					callback.onTapSplashAd(this);
				}
				moveToAdUrl(adUrl);
			}
			break;
		} 
		// Every tap, on any of the three views, ends the ad by dismissing the dialog and clearing
		// the layout.
		dialog.dismiss();
		removeSubview();
	}



	/**
	 * 広告データがアプリのキャッシュに存在せずDLを行い、データの取得に成功した場合にDL側からのコールバックで呼ばれる
	 * @param adDataStr 取得した広告データ
	 */
	@Override
	public void onCompleteLoadingAdData(String adDataStr) {
		// Text fetched over the network goes through the same selection path as cached text.
		activateSplashWithAdData(adDataStr);
	}



	/**
	 * 広告データの取得に失敗した場合にDL側からのコールバックで呼ばれる
	 */
	@Override
	public void onErrorLoadingAdData() {
		// A failed ad-list fetch clears the views without notifying the callback.
		removeSubview();
	}



	/**
	 * スプラッシュ画像に設定されるイメージビットマップの取得に成功した場合にDL側からのコールバックで呼ばれる
	 * @param bitmap イメージビットマップ
	 * @param key 広告ID
	 * @param url イメージ画像のパス
	 */
	@Override
	public void onCompleteLoadingImageBitmap(Bitmap bitmap, String key,
			String url) {
		try {
			// The impression is sent and success reported only after the bitmap is set and the
			// dialog shown. An exception there is printed, and the later steps are skipped.
			activateSplashAd(bitmap);
			ImpressionManager imp = new ImpressionManager();
    	imp.execute(zoneid, impAdId);
			if (callback != null) {
				callback.onSuccessLoadingSplashImage(this);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}



	/**
	 * スプラッシュ画像に設定されるイメージビットマップの取得に失敗した場合にDL側からのコールバックで呼ばれる
	 * @param key 広告ID
	 */
	@Override
	public void onErrorLoadingImageBitmap(String key) {
		// Unlike a failed ad-list fetch, a failed image download notifies the callback through
		// onFailLoadingWithError.
		removeSubview();
		if (callback != null) {
			callback.onFailLoadingWithError(this);
		}
	}



	/**
	 * A cancel comes from the cancel(false) calls in setDeviceOrientation and needs no cleanup
	 * here.
	 */
	@Override
	public void onCancelLoadingAdData() {
	}



	@Override
	public void onCancelLoadingImageBitmap() {
	}

}
