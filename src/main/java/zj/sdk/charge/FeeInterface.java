/*
 * Picks a carrier payment SDK from the SIM's IMSI, loads a charge table for it, and runs per-item
 * payments through that SDK. initializeApp must come first: it sets ZJSDK.SMS_Type, keeps the
 * activity in a single FeeInterface instance, reads wxt_config.xml and then the carrier's config
 * file into chargeTable through Util, and sets up the mobile or unicom SDK. sendSMS then looks up
 * the item's code, name and price in chargeTable, starts the chosen payment, and maps the SDK
 * result onto the callback's success or fail method. The result listeners report the static
 * feeIndex, which any later sendSMS call replaces.
 */
package zj.sdk.charge;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import cn.egame.terminal.smspay.EgamePay;
import cn.egame.terminal.smspay.EgamePayListener;

import com.unicom.dcLoader.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;

import mm.sms.purchasesdk.OnSMSPurchaseListener;
import mm.sms.purchasesdk.SMSPurchase;

import zj.sdk.ZJSDK;

public class FeeInterface 
{
	/**
	 * 费用接口对象变量
	 * 只能有一个对象
	 * */
	private static FeeInterface feeInterface;
	//中国移动计费对象定义
	public static SMSPurchase purchase;
	/**
	 * 初始化结束变量
	 */
	private static boolean initOver = false;
	
	public static String feeIndex = null;
	private static String feeName = null;
	public static String feeCode = null;
	//增加支持回调
	public static BillingCallback curCallback=null;
	/**
	 * 费用表
	 * */
	public static Hashtable<String, ChargeInfo> chargeTable = null;
	
	public static boolean hasFeeContent;
	//游戏接口
	private Activity activity =null;
	
	/**
	 * Only initializeApp creates an instance, and sendSMS reads just its activity.
	 */
	private FeeInterface (Activity activity)
	{
		this.activity = activity;
	}
	//退出应用
	public static void  FeeExit(Context context)
	{
		int smsType = ZJSDK.SMS_Type;
		if(smsType==0)
		{
			 
			
		}else if(smsType==1){
			 
			
		}else if(smsType==2)
		{
			 
			
		}
	}
	
	//初始化
	public static void  initializeApp(Activity activity)
	{
		ZJSDK.initialize(activity);
		System.out.println("-------------------1");
		TelephonyManager telManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		System.out.println("---------------2");
		// getSubscriberId returns null when no subscriber ID is available.
		String imsi = telManager.getSubscriberId();//imsi
		System.out.println("-------------------3");
		// When the IMSI is null or matches none of the prefixes, SMS_Type keeps whatever value it
		// already had.
		if( null != imsi )
		{
			if(imsi.startsWith("46000")||imsi.startsWith("46002")) {    //中国移动
				ZJSDK.SMS_Type = 0; 
			}else if (imsi.startsWith("46001")) {			//中国联通
				ZJSDK.SMS_Type =  2;
			}else if (imsi.startsWith("46003")) {			//中国电信
				ZJSDK.SMS_Type = 1;
			}
		}
		
		feeInterface = new FeeInterface(activity);
		
		// The wxt file is read before the carrier file, and both go through getfeeId.
		readConfig_WXT(activity);//读取物信通配置文件
		
		readConfigXML(activity);
		
		// Type 1 needs no setup here; type 0 with useYD sets up SMSPurchase; every other case,
		// including type 0 without useYD, initializes the Utils SDK.
		int smsType = ZJSDK.SMS_Type;
		
		//初始化所有渠道
		if(smsType==1)
		{}
		else if(smsType==0&&ZJSDK.useYD)
		{
			//初始化移动
			purchase = SMSPurchase.getInstance();
			purchase.setAppInfo(ZJSDK.APPID, ZJSDK.APPKEY,ZJSDK.skin);
		}else
		{
			//其余情况统一初始化联通支付
			Utils.getInstances().init(activity, ZJSDK.lt_appid, ZJSDK.lt_cpCode, ZJSDK.lt_cpId, ZJSDK.lt_companyName, ZJSDK.lt_telphone, ZJSDK.lt_appName,		ZJSDK.lt_uid, new PayResultListener());
		}
		
	}
	
	/**
	 * 支付
	 * */
	public static boolean sendSMS(final String name,boolean isCanContine,boolean isCanExit,final BillingCallback billingcallback)
	{
		// The listeners below call the billingcallback parameter directly, not this static copy.
		curCallback=billingcallback;
		
		feeIndex=name;
		int smsType = ZJSDK.SMS_Type;
		if(smsType==1&&ZJSDK.useDX)//电信一键支付方式
		{
			feeCode = getFeeCode(name);
			feeName = getFeename(name);
			if(feeName == null)feeName = name;
			Log.v("SIM","电信计费");
			
			feeName = getFeename(name);
			feeCode = getFeeCode(name);
			getFeeContent(name);
			getFeeSuccTip(name);
			Log.v("SIM","电信计费");
			// Both cancel and failure from EgamePay map to onBillingFail.
			EgamePay.pay(feeInterface.activity, feeCode, ZJSDK.DX_CPID, new EgamePayListener(){

				@Override
				public void payCancel(String msgString) {
					Log.v("Cancel",msgString);
					billingcallback.onBillingFail(feeIndex);
				}

				@Override
				public void payFailed(String msgString, int errCode) {
					Log.v("payFailed",msgString+":"+errCode);
					billingcallback.onBillingFail(feeIndex);
				}

				@Override
				public void paySuccess(String msgString) {
					billingcallback.onBillingSuccess(feeIndex);
				}});
		
		}
		else if(smsType==0&&ZJSDK.useYD)//移动一键支付方式
		{
			
			feeCode = getFeeCode(name);
			
			feeName = getFeename(name);
				
			if(feeName == null)feeName = name;
			purchase.smsOrder(feeInterface.activity, feeCode, new OnSMSPurchaseListener(){
				@Override
				public void onBillingFinish (int resultCode, HashMap purchareResult)
				{
					Log.v("订购结果:",resultCode+"");
					// Result codes 1001 and 1214 count as success; any other code is a failure.
					if(resultCode != 1001 && resultCode != 1214)
					{
						//订购失败
						SMSPurchase.getReason(resultCode);
						
						//支持回调
						billingcallback.onBillingFail(feeIndex);
					}
					else 
					{	//订购成功
						//支持回调
						billingcallback.onBillingSuccess(feeIndex);
					}
				}
				@Override
				public void onInitFinish(int resultCode) {
					// Only 1001 counts as success here.
					if(resultCode == 1001)
					{
						//支持回调
						billingcallback.onBillingSuccess(feeIndex);
					}
					else
					{
						String result=SMSPurchase.getReason(resultCode);
						//支持回调
						billingcallback.onBillingFail(feeIndex);
						Log.v("订购结果:", result);
					}
				}});
			Log.v("SIM","移动计费");
		}else if(smsType==2&&ZJSDK.useLT)//联通一键支付方式
		{
			
			feeCode = getFeeCode(name);
			feeName = getFeename(name);
			if(feeName == null)feeName = name;
			
			String price = getMoney(name);
			String orderId = feeCode;
			// The order ID is the fee code followed by a 14-digit timestamp, fixed at 24
			// characters: an 8-character code gives 22, padded with two "0"; a 12-character code
			// gives 26, cut to 24, which drops the last two timestamp digits.
			SimpleDateFormat dfe=new   SimpleDateFormat("yyyyMMddHHmmss");
			orderId+=dfe.format(new Date());
			// 订单号固定为24位，不足补0
			while( orderId.length() < 24){
				orderId += "0";
			}
			if( orderId.length() > 24){
				orderId = orderId.substring(0, 24);
			}
			Utils.getInstances().setBaseInfo(feeInterface.activity, false, isCanContine, ""); 
			Utils.getInstances().pay(feeInterface.activity, feeCode,"", feeName, price, orderId,new Utils.UnipayPayResultListener(){
								@Override
								public void PayResult(String paycode, int resultcode,String tip) {
									// Code 9 is success and codes 2 and 3 are failures; any other
									// code produces no callback.
									switch(resultcode)
									{
										case 9:
											//支持回调
											billingcallback.onBillingSuccess(feeIndex);
											break;
										case 2:
											//支持回调
											billingcallback.onBillingFail(feeIndex);
											break;
										case 3:
											billingcallback.onBillingFail(feeIndex);
											break;
									}

								}
							});
			
			return true;
			
		}else if(smsType==0&&!ZJSDK.useYD||smsType==2&&!ZJSDK.useLT||smsType==1&&!ZJSDK.useDX)
		{
			// && binds tighter than ||, so this fires only when the type matches but that carrier
			// is disabled; a type outside 0 to 2 gets no callback at all.
			billingcallback.onBillingFail(feeIndex);
		}
		// sendSMS returns true on every path, so callers learn the outcome only through the
		// callback.
		return true;
		
	}
	
	
	
	public static void setInitOver(boolean isOver)
	{
		initOver = isOver;
	}
	public static boolean isInitOver()
	{
		return initOver;
	}
	
	/**
	 * 读移动联通电信支付配置文件
	 * 
	 * */
	private static void readConfigXML(Context context)
	{
		// Exactly one carrier file is read per type, and none when the type is outside 0 to 2.
		if(ZJSDK.SMS_Type == 1)//电信
		{
			Log.v("Util","开始加载dx_config.xml");
			getfeeId(context, "dx_config.xml");
			Log.v("Util","加载dx_config.xml完成");
			
		}else if(ZJSDK.SMS_Type == 0)//移动
		{
			Log.v("Util","开始加载mm_config.xml");
			getfeeId(context, "mm_config.xml");
			Log.v("Util","加载mm_config.xml完成");
		}else if(ZJSDK.SMS_Type == 2)//联通
		{
			Log.v("Util","开始加载lt_config.xml");
			getfeeId(context, "lt_config.xml");
			Log.v("Util","加载lt_config.xml完成");
		}
		if(chargeTable == null)
		{
			Log.v("Util","chargeTable == null");
		}
	}
	/**
	 * 读物信通配置文件
	 * 
	 * */
	private static void readConfig_WXT(Context context)
	{
			Log.v("Util","开始加载wxt_config.xml");
			getfeeId(context, "wxt_config.xml");
			Log.v("Util","加载wxt_config.xml完成");
			
	}
	/**
	 * 解密配置文件
	 * **/
	private static void getfeeId(Context context,String fileName){
			// A null result or a parse error throws inside the try, is printed, and is swallowed,
			// so chargeTable can stay null.
			String str =Util.readFile(context,fileName);
			
			try {
				// Every ampersand is escaped, including ones that are already escaped: "&amp;"
				// becomes "&amp;amp;".
				str = str.replace("&", "&amp;");
				Util.getfeeIdFromXml(context, str);
					
			} catch (Exception e) {
				e.printStackTrace();
			}
	}
	
	//查询费用群文本信息
	private static String getFeeContent(String feeIndex)
	{
		// These lookups go through getChargeInfo, so an unknown key yields null and calling the
		// getter then throws NullPointerException.
		ChargeInfo temp = getChargeInfo(feeIndex);
		return temp.getTfeeTip();
	}
	//查询返回的成功提示文本信息
	private static String getFeeSuccTip(String feeIndex)
	{
		ChargeInfo temp = getChargeInfo(feeIndex);
		return temp.gettip_suc();
	}
	//查询费用名称
	private static String getFeename(String feeIndex)
	{
		ChargeInfo temp = getChargeInfo(feeIndex);
		return temp.getName();
	}
	
	//查询费用金额
	private static String getMoney(String feeIndex)
	{
		ChargeInfo temp = getChargeInfo(feeIndex);
		return temp.getMoney();
	}
	
	private static String getFeeCode(String feeIndex)
	{
		Log.v("Util",feeIndex);
		// feeIndex must be present in chargeTable; otherwise temp is null and getCode throws.
		ChargeInfo temp = chargeTable.get(feeIndex);
		return temp.getCode();
	}
	
	public static ChargeInfo getChargeInfo(String feeIndex)
	{
		// Hashtable.get returns null for a missing key and throws on a null key; a null
		// chargeTable throws as well.
		ChargeInfo temp = chargeTable.get(feeIndex);
		return temp;
	}

}
