package jp.ralravex.moreapps;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.util.LruCache;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.Random;

public class IconAdView extends RelativeLayout implements AdDataManagerCallback, ImageContainerCallback, View.OnClickListener {
	
	/**
	 * Maximum icon buttons added for one ad-data response.
	 */
	private static final int iconCount = 1;
	
	private static final int AD_DATA_CACHE_SIZE = 1024 * 1024;

	private RunEnvironment runEnv;
	
	private Context context;
	
	private String zoneid;
	
	private String[] adsArr;
	
	private IconAdViewCallback callback;
	
	/**
	 * The size limit counts bytes of each value in the default charset, so the 1024 * 1024 budget
	 * bounds the comma-joined id list rather than the number of entries.
	 */
	private LruCache<String, String> readDataCache = new LruCache<String, String>(AD_DATA_CACHE_SIZE) {//Cache
		@Override
		protected int sizeOf(String key, String value) {
			int size;
			
			try {
				size = value.getBytes().length;
			} catch (Exception e) {
				e.printStackTrace();
				size = 0;
			}
			return size;
		}
	};

	/**
	 * Constructor
	 * @param context
	 */
	public IconAdView(Context context) {
		super(context);
		this.context = context;
		runEnv = new RunEnvironment();
	}
	
	/**
	 * Constructor
	 * @param context
	 * @param attrs
	 */
	public IconAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		runEnv = new RunEnvironment();
		
		//Transparent background color
		this.setBackgroundColor(Color.TRANSPARENT);
	}
	
	/**
	 * Set the background color.
	 */
	public void setBackgroundColor(Color color) {
		setBackgroundColor(color.toArgb());
	}
	
	/**
	 * Set the IconAdViewCallback callback.
	 * @param callback
	 */
	public void setCallback(IconAdViewCallback callback) {
		this.callback = callback;
	}

	/**
	 * Activate IconAdView
	 * @param zoneid
	 */
	public void activateIconAdView(String zoneid) {
		//Save Zone id
		this.zoneid = zoneid;
		
		//Network check
		NetworkUtil networkUtil = new NetworkUtil(context);
		// Without network nothing is requested, so no callback ever fires.
		if (!networkUtil.isNetworkActivated()) {
			//Network is not activated
			//Show nothing
			removeSubview();
			
		} else {
			//Network is activated
			//Start requesting ad data from server
			AdDataManager adDataManager = new AdDataManager(context);
			adDataManager.setCallback(this);
			adDataManager.execute(runEnv.iconAdURL, zoneid);
		}
	}
	
	/**
	 * Load Icon Image Bitmap.
	 * @param adid
	 * @param imgUrl
	 */
	private void loadIconImage(String adid, String imgUrl) {
		ImageContainer imgContainer = new ImageContainer(adid);
		imgContainer.setCallback(this);
		imgContainer.execute(imgUrl);
	}
	
	/**
	 * Go to each ad url.
	 * @param adid
	 */
	private void moveToAdUrl(String adid) {
		try {
			//Ad url.
			String adUrlStr = "";
			
			//Search ad url from cached string data using adid.
			for (int i = 0; i < adsArr.length; i++) {
				//##Caution : eg. Ads data format
				//id,name,url,imgurl
				
				String ad = adsArr[i];
				String[] adComponents = ad.split(",");
				String adComponentAdid = adComponents[0];
				
				// Only the first line with a matching id is used. Field 2 is the click target.
				if (adid.equals(adComponentAdid)) {
					//Get a ad url string.
					
					//Set the url information except for IMEI of key 'di' to AdUrlStr
					adUrlStr = adComponents[2];
					
					//Access PhoneState is permitted or not?
					AndroidPermission perm = new AndroidPermission(context, context.getPackageName());
					// The "&di=" suffix is added only with phone-state permission and a non-empty
					// IMEI. The '&' expects the url to already have a query part.
					if (perm.isPermittedToAccessPhoneState()) {
						//Permitted.
						
						//Get IMEI
						String imei = AndroidIdentifier.getIMEI(context);
						
						//Encode the IMEI
						EncodeManager encodeManager = new EncodeManager();
						
						//If device has IMEI
						if (imei.length() != 0) {
							//Make final adUrl string
							adUrlStr += ("&di=" + Uri.encode(encodeManager.encryptString(imei)));
						}
					}
					//Not permitted.
					//Don't add IMEI
					break;
				}
			}
			
			//Check a string has data?
			if (adUrlStr == null || adUrlStr.length() == 0) {
				// No matching ad, or an empty url field, opens nothing.
				return;
			}
			
			//Create url.
			Uri uri = Uri.parse(adUrlStr);
			
			//Create intent
			Intent i = new Intent(Intent.ACTION_VIEW, uri);
			
			//Execute intent!!
			context.startActivity(i);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Init IconAd.
	 * @param adid
	 */
	private void initIconAd(Integer adid) {
		//imageButton
		ImageButton imageButton = new ImageButton(context);
		
		//Set the background color with clear color to dissolve the inter space between image and button.
		imageButton.setBackgroundColor(Color.TRANSPARENT);
		// The ad id becomes the button's view id, so ids must parse as integers.
		imageButton.setId(adid);
		// Stays hidden until a bitmap arrives. Bitmaps fill the first still-invisible child, so
		// they are matched by arrival order, not by adid.
		imageButton.setVisibility(INVISIBLE);
		imageButton.setOnClickListener(this);
		imageButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageButton.setPadding(0, 0, 0, 0);
		
		//Param for a imageButton
		LayoutParams btnParam = new LayoutParams(RunEnvironment.MP, RunEnvironment.MP);
		imageButton.setLayoutParams(btnParam);
		
		//Add to this container view.
		this.addView(imageButton);
	}
	
	/**
	 * Remove any subviews.
	 */
	private void removeSubview() {
		for (int i = this.getChildCount() - 1; i >= 0; i--) {
			//Get a subview.
			View subview = getChildAt(i);
			this.removeView(subview);
		}
	}
	
	/**
	 * Get a duplicated view with id.
	 * @param id
	 * @return
	 */
	private View getDuplicatedViewWithId(Integer id) {
		try {
			//Get Parent view.
			ViewGroup parentViewGroup = (ViewGroup)this.getParent();
			
			// A null or non-ViewGroup parent throws, is caught, and yields null, so the ad is not
			// counted as a duplicate.
			for (int i = 0; i < parentViewGroup.getChildCount(); i++) {
				//Check all the child view.
				View view = parentViewGroup.getChildAt(i);
				
				if (view instanceof IconAdView) {//View is IconAdView
					if (id == view.getId()) {//Already have same a view
						return view;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	@Override
	public void onCompleteLoadingAdData(String adDataStr) {
		try {
			//Store the data.
			adsArr = adDataStr.split("\n");
			
			//Counter for count total ad views
			int adViewCounter = 0;
			
			//Pick ads at random.
			for (int i = 0; i < adsArr.length-2; i++) {
				
				//Create random object.
				Random rand = new Random();
				
				//Get index
				int index = rand.nextInt(adsArr.length);
				
				if (index == adsArr.length) {
					continue;
				}
				
				//Read ad data at once.
				String line = adsArr[index];
				
				//portion read data
				String[] readLineData = line.split(",");
				
				// Lines without a comma, such as a trailing blank one, are skipped. A line with
				// fewer than four fields throws at readLineData[3], which ends the whole pick
				// through the catch.
				if (readLineData.length == 1) {
					continue;
				}
				
				//Partial data
				String tmpAdIdStr = readLineData[0];
				
				//Check read count(if an aditional data is already read?)
				String readIdData = this.readDataCache.get(RunEnvironment.readDataKey);
				
				if (readIdData != null) {//Already read data.
					String[] readIdDataArr = {readIdData};
					
					if (readIdData.indexOf(",") != -1) {//Has sepalated data...
						readIdDataArr = readIdData.split(",");
					}
					
					//An extra item flag
					boolean readExtraItem = false;
					
					//Check to each components.
					for (int j = 0; j < readIdDataArr.length; j++) {
						String read = readIdDataArr[j];
						
						//Extra item
						if (read.equals(tmpAdIdStr)) {//Already read data
							readExtraItem = true;
							break;
						}
						
						readExtraItem = false;
					}

					//Check display status from IconAdViews
					View alreadyIconAdView = getDuplicatedViewWithId(Integer.valueOf(tmpAdIdStr));
					
					// An ad whose id matches a sibling IconAdView's id is treated as already shown
					// and skipped.
					if (alreadyIconAdView != null) {
						readExtraItem = true;
					}
					
					//Extra item is found
					if (readExtraItem) {//should continue...
						continue;
					}
				}
				
				//Saving that read data is already read.
				if (readIdData == null) {//Isn't saved to cache...
					this.readDataCache.put(RunEnvironment.readDataKey, tmpAdIdStr);
				} else {//Has saved already
					this.readDataCache.put(RunEnvironment.readDataKey, (readIdData + "," + tmpAdIdStr));
				}
				
				//Count adViewCounter
				adViewCounter++;
				
				//Init IconAd
				initIconAd(Integer.valueOf(tmpAdIdStr));
				
				//Load image...
				String tmpUrlStr = readLineData[3];
				loadIconImage(tmpAdIdStr, tmpUrlStr);
				
				// iconCount caps the buttons added per response. With 1, the first accepted ad
				// ends the loop.
				if (adViewCounter == iconCount) {//Already added at Limit
					//Escape from for loop.
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onErrorLoadingAdData() {
		for (int i = getChildCount() - 1; i >= 0; i--) {
			View view = getChildAt(i);
			if (view instanceof ImageButton) {//Is imageButton
				this.removeView(view);
			}
		}
	}

	@Override
	public void onCompleteLoadingImageBitmap(Bitmap bitmap, String adid, String imageUrl) {
		
		if (callback != null) {
			// Fires before the bitmap is placed on a button.
			callback.onSuccessLoadingIconAdImage(this);
		}
		
		for (int i = 0; i < this.getChildCount(); i++) {
			// The cast holds only while initIconAd is the sole source of children.
			ImageButton button = (ImageButton) this.getChildAt(i);
	
			if (button.getVisibility() == INVISIBLE) {//Bitmap Visible is Invisibled...
	
				//Set bitmap
				button.setVisibility(VISIBLE);
				button.setImageBitmap(bitmap);
				// onClick reads the adid back from this tag to find the link.
				button.setTag(adid);
				
				//Impression
				ImpressionManager imp = new ImpressionManager();
				imp.execute(zoneid, adid);
				break;
			}
		}
	}

	@Override
	public void onErrorLoadingImageBitmap(String tag) {
		if (callback != null) {
			callback.onFailLoadingWithError(this);
		}
		
		try {
			for (int i = 0; i < this.getChildCount(); i++) {
				View view = this.getChildAt(i);
				if (view instanceof ImageButton) {//Is imageButton, its id is the adid
					// A non-numeric tag throws here and is caught after the callback has run.
					if (view.getId() == Integer.valueOf(tag)) {//The id is as same as tag
						this.removeView(view);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCancelLoadingAdData() {
		//Nothing to do
	}

	@Override
	public void onCancelLoadingImageBitmap() {
		//Nothing to do
	}

	@Override
	public void onClick(View view) {
		if (callback != null) {
			callback.onTapIconAd(this);
		}
		// The tap callback fires even when no url is found and nothing opens.
		moveToAdUrl((String) view.getTag());
	}
}
