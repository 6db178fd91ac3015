/*
 * Starts a WeChat payment from an order JSON and reports the outcome to native code. Pay parses
 * the order, stores its fields in static state through IniWeiXinVacInfo and launches this
 * activity; onCreate consumes that state once, sends a PayReq and finishes. WeChat's answer comes
 * back through handleIntent to onResp, which calls OnWXPayResult and WXSafePay.PayResult. If no
 * answer arrives, the first resume after Pay starts a four-second timer that logs the missing
 * notice.
 */
package com.drarelin.fish.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.cocos2dx.lua.AppActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler
{
	/**
	 * Per-instance api created in onCreate; onNewIntent depends on it already being set.
	 */
	private IWXAPI api;
	
	/**
	 * Order fields stored by IniWeiXinVacInfo for the next onCreate. They are never cleared, so
	 * mStrOrderNum is still there when onResp reports success.
	 */
	private static String mSrNoncestr = "";
	private static String mStrPackage = "";
	private static String mStrPartenerID = "";
	private static String mStrPrePayID = "";
	private static String mStrSign = "";
	private static String mStrTimestamp = "";
	private static String mStrOrderNum = "";
	/**
	 * Set by Pay and cleared by onHandleResume, so only the first resume after a Pay starts the
	 * timeout check.
	 */
	private static boolean m_bFixWxFirstLoginBug = false;
	/**
	 * Ensures a stored order is sent at most once: it is set when the fields are stored and
	 * cleared just before the PayReq is built.
	 */
	private static boolean bNeedSendReq = false;
	
	/**
	 * Tracks a payment that is waiting for its result. PayStart raises m_bSafePay and increments
	 * m_iPayTime as a sequence number, and PayResult clears the flag; a PayResult with no PayStart
	 * since the last one is logged as an error.
	 */
	public static class WXSafePay{
		private static int m_iPayTime = 0;
		private static boolean m_bSafePay = false;
		public static void PayStart(){
			m_bSafePay = true;
			m_iPayTime++;
		}
		
		public static void PayResult(int iResult, String strMsg){
			
			if( m_bSafePay ){ //成功或者失败
				System.out.println ("@log WXSafePay once time=" + m_iPayTime);
			}else{ //重复收到，错误
				System.out.println ("@log WXSafePay err time=" + m_iPayTime);
			}
			m_bSafePay = false;
		}
		public static void WXPayBugHandle() {
			
			if( m_bSafePay ){ //取消和未收到，进行弥补
				// Captures the sequence number so the timer can tell whether another payment
				// started during the wait.
				final int iTag = m_iPayTime;
				System.out.println ("@log WXSafePay.OnResume iTag=" + iTag);
				
				
				Handler timer = new Handler(Looper.getMainLooper()){
					public void handleMessage(Message msg){
						if(msg.what==1){
							// The missing notice is recorded only if no new Pay started within the
							// four seconds; if PayResult already ran, the flag is false and this
							// call lands in the error log branch.
							if( iTag == m_iPayTime ){
								WXSafePay.PayResult(-1, "没有收到通知");
							}
							
							System.out.println ("@log WXSafePay.OnResume iTag=" + iTag + "; m_iLoginTime=" + m_iPayTime);
						}
					}
				};
				timer.sendEmptyMessageDelayed(1, 4000);
			}
		}
	}

	/**
	 * A missing key makes getString throw JSONException, which is only printed, so the activity is
	 * not started and no result is reported.
	 */
	public static void Pay(String strOrderJson)
	{
		m_bFixWxFirstLoginBug = true;
		System.out.println("WXPayEntryActivity  Pay ----- " + strOrderJson);
		
		String strAppID = "";
		String strNoncestr = "";
		String strPackage = "";
		String strPartenerID = "";
		String strPrePayID = "";
		String strSign = "";
		String strTimestamp = "";
		String strOrderNum = "";
		JSONObject payJsonInfo;
		
		try
		{
			payJsonInfo = new JSONObject(strOrderJson);
			strAppID = payJsonInfo.getString("appid");
			strNoncestr = payJsonInfo.getString("noncestr");
			strPackage = payJsonInfo.getString("package");
			strPartenerID = payJsonInfo.getString("partnerid");
			strPrePayID = payJsonInfo.getString("prepayid");
			strSign = payJsonInfo.getString("sign");
			strTimestamp = payJsonInfo.getString("timestamp");
			strOrderNum = payJsonInfo.getString("orderNum");
				
			System.out.println("WeiXinVac strAppID="+strAppID+",strNoncestr="+strNoncestr+",strPackage="+strPackage
					+",strPartenerID="+strPartenerID+",strPrePayID="+strPrePayID+",strSign="+strSign
					+",strTimestamp="+strTimestamp);
		
			IniWeiXinVacInfo(strAppID, strNoncestr, strPackage, strPartenerID,strPrePayID,
					strSign, strTimestamp, strOrderNum);
						
			Intent intent = new Intent(AppActivity.mainInstance,WXPayEntryActivity.class);
			AppActivity.mainInstance.startActivity(intent);
			
			// Reached only when parsing succeeded and the activity launch was requested.
			WXSafePay.PayStart();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Starts the missing-result check only on the first call after Pay, then stays off until the
	 * next Pay.
	 */
	public static void onHandleResume(){
		System.out.println("@log SdkLogic.onResume:");
		if(m_bFixWxFirstLoginBug){
			System.out.println ("@log SdkLogic.onResume In");
			WXSafePay.WXPayBugHandle();
		}
		m_bFixWxFirstLoginBug = false;
	}
		
	public static void IniWeiXinVacInfo(String strAppID, String strNoncestr, String strPackage,
			String strPartenerID, String strPrePayID,String strSign,String strTimestamp, String strOrderNum){
		
		bNeedSendReq = true;
		mSrNoncestr = strNoncestr;
		mStrPackage = strPackage;
		mStrPartenerID = strPartenerID;
		mStrPrePayID = strPrePayID;
		mStrSign = strSign;
		mStrTimestamp = strTimestamp;
		mStrOrderNum = strOrderNum;
	}
	
	/**
	 * Also runs when WeChat launches this activity to return a result; bNeedSendReq is false by
	 * then, so only handleIntent acts.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		System.out.println("WXPayEntryActivity  api.registerApp=YOUR_WECHAT_APP_ID");
		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID" );
		boolean b = api.registerApp("YOUR_WECHAT_APP_ID");	
		
		System.out.println("WXPayEntryActivity  b= "+b);
		
		api.handleIntent(getIntent(), this);
		
		if ( api.isWXAppInstalled() )
		{	
			int sdkVersion=api.getWXAppSupportAPI();
			// Payment requires a higher WeChat API level than sharing and login do.
			if (sdkVersion >= 0x22000001)
			{
				if(bNeedSendReq)
				{
					bNeedSendReq = false;
					//微信支付
					PayReq req = new PayReq();
					req.appId = "YOUR_WECHAT_APP_ID";
					req.partnerId = mStrPartenerID;
					req.prepayId = mStrPrePayID;
					req.nonceStr = mSrNoncestr;
					req.timeStamp = mStrTimestamp;
					req.packageValue = mStrPackage;
					req.sign = mStrSign;
					
					
					
					System.out.println("WXPayEntryActivity sendReq:appId="+req.appId+",partnerId="+req.partnerId+",prepayId="+req.prepayId+",nonceStr="+req.nonceStr
							+",timeStamp="+req.timeStamp+",packageValue="+req.packageValue+",sign="+req.sign);

					// The activity finishes right after sending; the payment result arrives
					// through a new launch or onNewIntent and is handled in onResp.
					api.sendReq(req);
					Toast.makeText(getApplicationContext(), "打开微信成功", Toast.LENGTH_LONG).show();
					finish();
				}
				
				System.out.println("WXVacActivity  out----- ");	
			}
			else
			{
				OnWXPayResult(-2,"微信版本过低,不支持支付");
				Toast.makeText(getApplicationContext(), "微信版本过低,不支持支付", Toast.LENGTH_LONG).show();
				finish();
			}
		}
		else
		{
			OnWXPayResult(-1,"尚未安装微信");
			Toast.makeText(getApplicationContext(), "尚未安装微信", Toast.LENGTH_LONG).show();
			finish();
		}		
	}
	
	/**
	 * Handles a result delivered while an instance is still alive, using the api that instance
	 * created in onCreate.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		setIntent(intent);		
		api.handleIntent(intent, this);
	}
	
	@Override
	public void onReq(BaseReq req) {
		
		switch (req.getType()) {
			case ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX:{
				System.out.println("WXPayEntryActivity  COMMAND_GETMESSAGE_FROM_WX-----");
				break;
			}
			case ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX:{
				System.out.println("WXPayEntryActivity  COMMAND_SHOWMESSAGE_FROM_WX-----");
			break;
			}
			default:{
				System.out.println("WXPayEntryActivity  onReq(BaseReq req)  unknow type -----"+req.getType());
				break;
			}
		}
	}

	/**
	 * Success reports 1 with the stored order number as the message; cancel, denial and other
	 * codes report -3. The activity finishes for every response type.
	 */
	@Override
	public void onResp(BaseResp resp) {
		System.out.println("WXPayEntryActivity onResp, errCode = " + resp.errCode+",type="+resp.getType());
		//微信支付
		if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
			switch(resp.errCode){
			case BaseResp.ErrCode.ERR_OK:
				OnWXPayResult(1,mStrOrderNum);
				WXSafePay.PayResult(1, "支付成功");
				break;
			case BaseResp.ErrCode.ERR_USER_CANCEL:
				Toast.makeText(WXPayEntryActivity.this, "支付已取消", Toast.LENGTH_LONG).show();
				OnWXPayResult(-3,"支付已取消");
				WXSafePay.PayResult(-3, "支付已取消");
				break;
			case BaseResp.ErrCode.ERR_AUTH_DENIED:
				Toast.makeText(WXPayEntryActivity.this, "支付被拒", Toast.LENGTH_LONG).show();
				OnWXPayResult(-3,"支付被拒");
				WXSafePay.PayResult(-3, "支付被拒");
				break;
			default:
				Toast.makeText(WXPayEntryActivity.this, "非成功回应:" + resp.errCode, Toast.LENGTH_LONG).show();
				OnWXPayResult(-3,"非成功回应");
				WXSafePay.PayResult(-3, "非成功回应" + resp.errCode);
				break;
			}
		}
		finish();
	}
	
	
	/**
	 * Implemented in native code; called from onCreate and onResp.
	 */
	public native static void OnWXPayResult(int nResult,String strMsg);
	
}
