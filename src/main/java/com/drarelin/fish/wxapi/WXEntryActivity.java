/*
 * Bridges native game code to the WeChat SDK for timeline sharing and login. Static entry points
 * lazily create and register the shared api, check that WeChat is installed and new enough, then
 * build and send a request. Images come from an asset, a private file copied to external storage,
 * or raw bytes; screenshots are shrunk by ImageCompress and all get a square thumbnail. Early
 * failures go straight to the native onShareWXResult or onLoginInResult, while WeChat's later
 * answer relaunches this activity, where onResp maps its error code to the same callbacks. Init
 * must run first, since every path reads m_mainActivity.
 */
package com.drarelin.fish.wxapi;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.cocos2dx.lua.Util;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler{
	
	//注册微信
	public static IWXAPI api = null;
	/**
	 * Edge length in pixels of the square thumbnail; every image is scaled to 110 by 110 whatever
	 * its aspect ratio.
	 */
	private static final int THUMB_SIZE = 110;
	/**
	 * Set only by Init; the static send paths use it to create the api and to open assets or the
	 * files directory, and onResp uses it as the toast context.
	 */
	private static Activity m_mainActivity = null;
	private static AssetManager am;


	/**
	 * Shares a web link to the timeline with a thumbnail taken from the asset at strPath. Codes
	 * reported here are -1 for no WeChat, -2 for a WeChat that is too old and -3 for a read or
	 * send failure; success is only reported later, through onResp.
	 */
	public static void sendLinkImageToWX(String strPath, String strUrl,String strTitle){
		
		//朋友圈
		System.out.println("sendMsgToTimeLine");
		// The api is shared with onCreate and the other senders, so whichever runs first creates
		// and registers it; these paths pass true as the third argument, onCreate passes false.
		if(api == null)
		{
			//注册微信key
			api = WXAPIFactory.createWXAPI(m_mainActivity, "YOUR_WECHAT_APP_ID" , true);
			api.registerApp("YOUR_WECHAT_APP_ID");
		}
		
		if( api.isWXAppInstalled() )
		{
			int nSupport = api.getWXAppSupportAPI();
			// WeChat builds that report an API level below this threshold are rejected with -2.
			if( nSupport >=  0x21020001){
				WXWebpageObject web = new WXWebpageObject();
				web.webpageUrl = strUrl;
				WXMediaMessage msg = new WXMediaMessage(web);
				msg.title = strTitle;
				am = m_mainActivity.getResources().getAssets();
				try {
					InputStream is = am.open(strPath);
					Bitmap bmp = BitmapFactory.decodeStream(is);
					// The full-size bitmap is recycled right away because only the thumbnail goes
					// into the message.
					Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
					bmp.recycle();
					msg.thumbData = Util.bmpToByteArray(thumbBmp, true);  // 设置缩略图

					SendMessageToWX.Req req = new SendMessageToWX.Req();
					// The transaction tag is "webpage" followed by the current milliseconds.
					req.transaction = buildTransaction("webpage");
					req.message = msg;
					req.scene = SendMessageToWX.Req.WXSceneTimeline;
					boolean result = api.sendReq(req);
					if(result){
						Log.i("sendMsgToTimeLine","sendReq Success!");
					}else{
						Log.e("sendMsgToTimeLine","sendReq fail!");
						// A false return means the request never reached WeChat, so no onResp will
						// follow and -3 must be reported here.
						onShareWXResult(-3,"启动微信失败");
					}
					is.close();

				} catch (IOException e) {
					e.printStackTrace();
					// Reached when the asset cannot be opened.
					onShareWXResult(-3,"读取图片失败");
				}

				
			}else{
				onShareWXResult(-2,"当前微信版本不支持分享");
			}
		}else{
			onShareWXResult(-1,"尚未安装微信");
		}
	}			
	
	
	/**
	 * Shares a screenshot as an image. GetScreenShotPath first copies the named file from the
	 * private files directory to external storage, then the decoded copy is compressed to under
	 * 256 KB before it is sent.
	 */
	public static void sendScreenShotFileToWX(String strImageName, String strTitle){
		System.out.println("sendScreenShotFileToWX");
		if(api == null)
		{
			//注册微信key
			api = WXAPIFactory.createWXAPI(m_mainActivity, "YOUR_WECHAT_APP_ID" , true);
			api.registerApp("YOUR_WECHAT_APP_ID");
		}
		
		if( api.isWXAppInstalled() )
		{
			int nSupport = api.getWXAppSupportAPI();
			if( nSupport >=  0x21020001){
				
				// If no file matches, the path comes back empty, decodeFile returns null, and the
				// branch below reports -3.
				String strPath = GetScreenShotPath(strImageName);
				Bitmap bmp = BitmapFactory.decodeFile(strPath);
				if(bmp == null){
					onShareWXResult(-3,"读取图片失败");
					return;
				}
				//压缩到小于256K
				Bitmap newBmp = ImageCompress(bmp, 256);
				WXImageObject imgObj = new WXImageObject(newBmp);
				WXMediaMessage msg = new WXMediaMessage();
				msg.title = strTitle;
				msg.mediaObject = imgObj;

				//定义缩略图
				Bitmap thumbBmp = Bitmap.createScaledBitmap(newBmp, THUMB_SIZE, THUMB_SIZE, true);
				bmp.recycle();
				msg.thumbData = Util.bmpToByteArray(thumbBmp, true);  // 设置缩略图。

				SendMessageToWX.Req req = new SendMessageToWX.Req();
				// Uses the same "webpage" tag prefix as the link share, even though this request
				// carries an image.
				req.transaction = buildTransaction("webpage");
				req.message = msg;
				req.scene = SendMessageToWX.Req.WXSceneTimeline;
				boolean result = api.sendReq(req);
				if(result){
					Log.i("sendScreenShotFileToWX","sendReq Success!");
				}else{
					Log.e("sendScreenShotFileToWX","sendReq fail!");
					onShareWXResult(-3,"启动微信失败");
				}
			}else{
				onShareWXResult(-2,"当前微信版本不支持分享");
			}
		}else{
			onShareWXResult(-1,"尚未安装微信");
		}
	}
	
	/**
	 * Same flow as sendScreenShotFileToWX, but the image is decoded from the whole encoded byte
	 * array. The decode happens before any WeChat check, and an empty array leaves bmp null, which
	 * ends in -3 once the install and version checks pass.
	 */
	public static void sendScreenShotDataToWX(byte[] abImage, int iImageLen, String strTitle){
		
		System.out.println("sendScreenShotDataToWX");
		Bitmap bmp = null;
		
		if( abImage.length != 0 )  
			bmp=BitmapFactory.decodeByteArray(abImage, 0,abImage.length); 
				
		if(api == null)
		{
			//注册微信key
			api = WXAPIFactory.createWXAPI(m_mainActivity, "YOUR_WECHAT_APP_ID" , true);
			api.registerApp("YOUR_WECHAT_APP_ID");
		}
		
		if( api.isWXAppInstalled() )
		{
			int nSupport = api.getWXAppSupportAPI();
			if( nSupport >=  0x21020001){
				if(bmp == null){
					onShareWXResult(-3,"读取图片失败");
					return;
				}
				//压缩到小于256K
				Bitmap newBmp = ImageCompress(bmp, 256);
				WXImageObject imgObj = new WXImageObject(newBmp);
				WXMediaMessage msg = new WXMediaMessage();
				msg.title = strTitle;
				msg.mediaObject = imgObj;

				//定义缩略图
				Bitmap thumbBmp = Bitmap.createScaledBitmap(newBmp, THUMB_SIZE, THUMB_SIZE, true);
				bmp.recycle();
				msg.thumbData = Util.bmpToByteArray(thumbBmp, true);  // 设置缩略图。

				SendMessageToWX.Req req = new SendMessageToWX.Req();
				req.transaction = buildTransaction("webpage");
				req.message = msg;
				req.scene = SendMessageToWX.Req.WXSceneTimeline;
				boolean result = api.sendReq(req);
				if(result){
					Log.i("sendScreenShotToTimeLine","sendReq Success!");
				}else{
					Log.e("sendScreenShotToTimeLine","sendReq fail!");
					onShareWXResult(-3,"启动微信失败");
				}
			}else{
				onShareWXResult(-2,"当前微信版本不支持分享");
			}
		}else{
			onShareWXResult(-1,"尚未安装微信");
		}
	}
	
	
	/**
	 * Builds a per-request tag from the type and the current epoch milliseconds, so two requests
	 * of the same type in the same millisecond get the same tag.
	 */
	private static String buildTransaction(final String type) {
		 return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	 }

	//登陆微信
	public static void WXLoginIn(){
				
		System.out.println("WXLoginIn");
		
		if(api == null)
		{
			//注册微信key
			api = WXAPIFactory.createWXAPI(m_mainActivity, "YOUR_WECHAT_APP_ID" , true);
			api.registerApp("YOUR_WECHAT_APP_ID");
		}
		if( api.isWXAppInstalled() )
		{
			int nSupport = api.getWXAppSupportAPI();
			if( nSupport >=  0x21020001){

				// Asks for user-info authorization; on success onResp passes the returned code to
				// onLoginInResult with result 2.
				SendAuth.Req req = new SendAuth.Req();
				req.scope = "snsapi_userinfo";
				req.state = "wechat_sdk_demo_test";
				boolean result = api.sendReq(req);
				
				if(result){
					Log.i("WXLoginIn","sendReq Success!");
				}else{
					Log.e("WXLoginIn","sendReq fail!");
					onLoginInResult(-3,"启动微信失败");
				}
					
			}else{
				onLoginInResult(-2,"当前微信版本不支持登录");
			}
		}else{
			onLoginInResult(-1,"尚未安装微信");
		}
	}
	
	/**
	 * Copies the file named strImageName from the private files directory to the external storage
	 * root and returns the copy's path. It returns an empty string when no file matches or the
	 * copy throws.
	 */
	private static String GetScreenShotPath(String strImageName){
		
		// The root path ends with a slash so the image name can be appended directly.
		String pathString = Environment.getExternalStorageDirectory()+"/";  
		
		File file=new File(pathString);  
		if(!file.exists()){  
			file.mkdirs();    
		}    	    
		
		String path = pathString + strImageName;
		 
		Context context = m_mainActivity;
		File[] files = context.getFilesDir().listFiles();

		// 将应用私有目录中的截图复制到外部存储
		for(int i=0; i< files.length; i++){
			String strName = files[i].getName();
			if(strName.equals(strImageName)){
				System.out.println("文件名："+files[i].getName());
				File shareFile = files[i];
				try (FileInputStream in = new FileInputStream(shareFile);
					FileOutputStream out = new FileOutputStream(path)) {
					// The buffer is as large as the whole file, so one read normally copies
					// everything and the next read returns -1 to end the loop.
					byte[] buf = new byte[(int) shareFile.length()];
					int count = -1;
					try {
						while ((count = in.read(buf)) > 0) {
							out.write(buf, 0, count);
						}
						// Returns on the first match; try-with-resources closes both streams
						// before the caller gets the path.
						return path;
					} catch (IOException e) {
						
						e.printStackTrace();
					}
					
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return "";
	}
	
	/**
	 * Scales the bitmap until its JPEG encoding at quality 85 fits within maxSize kilobytes. The
	 * first pass scales both sides by the square root of target size over current size, because
	 * encoded size roughly follows pixel area; each later pass scales by 0.9.
	 */
	private static Bitmap ImageCompress(Bitmap bitmap, int maxSize){

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(CompressFormat.JPEG,85, baos);   
		
		// Example: a 1024 KB encoding with maxSize 256 gives sqrt(0.25) = 0.5, which halves the
		// width and height. An image already under the limit gets a factor above 1 and is
		// enlarged.
		float factor = (float) Math.sqrt(((maxSize * 1024) / (float)(baos.toByteArray()).length));

		Matrix matrix = new Matrix();
		matrix.setScale(factor, factor);

		Bitmap  result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		// Resetting the stream makes each size check measure only the latest encoding.
		baos.reset();
		result.compress(CompressFormat.JPEG, 85, baos);
		  
		while (baos.toByteArray().length > (maxSize * 1024)) {  
			System.out.println(baos.toByteArray().length);
			// setScale replaces the earlier factor rather than multiplying it, so each pass keeps
			// about 81 percent of the current result's pixel area.
			matrix.setScale(0.9f, 0.9f); 
			result = Bitmap.createBitmap(result, 0, 0, result.getWidth(), result.getHeight(), matrix, true);
			baos.reset();
			result.compress(CompressFormat.JPEG, 85, baos);
		} 
		  
		return result;  
	}
	
	/**
	 * Must be called with the main activity before any static share or login method.
	 */
	public static void Init(Activity mainActivity){
		
		m_mainActivity = mainActivity;
	}
		
	/**
	 * WeChat launches this activity to deliver a result. It reuses the static api if one exists,
	 * otherwise registers one against this activity, and handleIntent dispatches the intent to
	 * onReq or onResp.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
		Log.e("WXEntryActivity","onCreate");
		super.onCreate(savedInstanceState);
        //注册微信key
		if(api == null)
		{
			api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID" , false);
	        api.registerApp("YOUR_WECHAT_APP_ID");
		}
        api.handleIntent(getIntent(), this);
    }
	
	@Override
	public void onReq(BaseReq req) {
		
		
	}


	@Override
	public void onResp(BaseResp resp) {
		
		// Share results map to 1 on success and -3 otherwise; login results map to 2, with the
		// authorization code as the message, and -4 otherwise. Every handled branch finishes the
		// activity; other response types leave it open.
		System.out.println("resp="+resp.errCode);
		
		if( resp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX ){ //分享
			switch(resp.errCode){
				case BaseResp.ErrCode.ERR_AUTH_DENIED:
					Log.e("WXEntryActivity","ERR_AUTH_DENIED");
					onShareWXResult( -3,"分享被拒");
					Toast.makeText(m_mainActivity, "分享被拒", Toast.LENGTH_LONG).show();
					finish();
				break;
				case BaseResp.ErrCode.ERR_USER_CANCEL:
					Log.e("WXEntryActivity","ERR_USER_CANCEL");
					onShareWXResult( -3,"取消分享");
				    Toast.makeText(m_mainActivity, "取消操作", Toast.LENGTH_LONG).show();
				    finish();
					break;
				case BaseResp.ErrCode.ERR_OK:
					Log.e("WXEntryActivity","ERR_OK");
					onShareWXResult( 1,"分享成功");
					finish();
					break;
				default:
					Log.e("WXEntryActivity","default");
					onShareWXResult( -3,"非成功回应" + resp.errCode);
					finish();
					break;
			}
		}else if(resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) //登录
		{
			switch(resp.errCode){
				case BaseResp.ErrCode.ERR_AUTH_DENIED:
					Log.e("WXEntryActivity","ERR_AUTH_DENIED");
					onLoginInResult( -4, "登录被拒");
					Toast.makeText(m_mainActivity, "登录被拒", Toast.LENGTH_LONG).show();
					finish();
				break;
				case BaseResp.ErrCode.ERR_USER_CANCEL:
					Log.e("WXEntryActivity","ERR_USER_CANCEL");
					onLoginInResult( -4, "取消登录");
				    Toast.makeText(m_mainActivity, "取消登录", Toast.LENGTH_LONG).show();
				    finish();
					break;
				case BaseResp.ErrCode.ERR_OK:
					Log.e("WXEntryActivity","ERR_OK");
					// The cast holds because this branch only runs for COMMAND_SENDAUTH responses.
					SendAuth.Resp authResp = (SendAuth.Resp) resp;
					String strCode = authResp.code;
					onLoginInResult( 2, strCode);
					finish();
					break;
				default:
					Log.e("WXEntryActivity","default");
					onLoginInResult( -4,"非成功回应" + resp.errCode);
					finish();
					break;
			}
		}
	}
	
	/**
	 * Implemented in native code; reached from the send methods on the caller's thread and from
	 * onResp in this activity.
	 */
	public native static void onShareWXResult( int iResult, String strMsg );
	public native static void onLoginInResult( int iResult, String strMsg );
}
