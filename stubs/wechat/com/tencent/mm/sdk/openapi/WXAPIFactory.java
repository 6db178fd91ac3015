// Stand-in for WeChat's SDK (com.tencent.mm.sdk), which no registry serves; see README.
// It acts as the WeChat app would: installed when the package com.tencent.mm is, it answers each
// request by starting the app's wxapi activity with the answer in the intent's extras.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelpay.PayReq;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class WXAPIFactory {

	/** What WeChat was sent, oldest first. */
	public static final List<BaseReq> sent = new ArrayList<>();

	private static Integer answer = null;

	/** Makes WeChat answer every request with errCode; null: share and login succeed, pay is left unpaid. */
	public static void answerWith(Integer errCode) {
		answer = errCode;
	}

	public static IWXAPI createWXAPI(Context context, String appId) {
		return createWXAPI(context, appId, false);
	}

	/**
	 * appId and checkSignature are ignored here, and registerApp only reports whether WeChat is
	 * installed. The SDK registers the app id with WeChat and, with checkSignature set, verifies
	 * WeChat's signature.
	 */
	public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			private PackageInfo weChat() {
				try {
					return context.getPackageManager().getPackageInfo("com.tencent.mm", 0);
				} catch (PackageManager.NameNotFoundException e) {
					return null;
				}
			}

			public boolean registerApp(String appId) {
				return isWXAppInstalled();
			}

			public boolean isWXAppInstalled() {
				return weChat() != null;
			}

			public int getWXAppSupportAPI() {
				PackageInfo info = weChat();
				return info == null ? 0 : (int) info.getLongVersionCode();
			}

			public boolean sendReq(BaseReq req) {
				if (!isWXAppInstalled()) {
					return false;
				}
				System.out.println("WeChat got " + req.getClass().getName() + " " + req.transaction);
				sent.add(req);
				boolean pay = req instanceof PayReq;
				// In the SDK the user's action in WeChat decides the answer. Here answerWith fixes
				// it, or with none set, pay gets ERR_USER_CANCEL and all else gets ERR_OK.
				int errCode = answer != null ? answer : pay ? BaseResp.ErrCode.ERR_USER_CANCEL : BaseResp.ErrCode.ERR_OK;
				Intent intent = new Intent()
						.setClassName(context, context.getPackageName() + (pay ? ".wxapi.WXPayEntryActivity" : ".wxapi.WXEntryActivity"))
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
						.putExtra("wx_type", req.getType())
						.putExtra("wx_transaction", req.transaction)
						.putExtra("wx_errCode", errCode);
				if (req instanceof SendAuth.Req) {
					intent.putExtra("wx_code", UUID.randomUUID().toString());
				}
				context.startActivity(intent);
				return true;
			}

			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				if (!intent.hasExtra("wx_errCode")) {
					return false;
				}
				final int type = intent.getIntExtra("wx_type", 0);
				BaseResp resp;
				if (type == ConstantsAPI.COMMAND_SENDAUTH) {
					SendAuth.Resp auth = new SendAuth.Resp();
					auth.code = intent.getStringExtra("wx_code");
					resp = auth;
				} else {
					resp = new BaseResp() {
						public int getType() {
							return type;
						}
					};
				}
				resp.errCode = intent.getIntExtra("wx_errCode", 0);
				resp.transaction = intent.getStringExtra("wx_transaction");
				handler.onResp(resp);
				return true;
			}
		};
	}
}
