/*
 * Tests WeChat pay through WXPayEntryActivity.Pay, which takes the order as a JSON string. Most
 * tests install WeChat, call Pay and launch what was started. They then check the PayReq WeChat
 * got and the OnWXPayResult lines the game received. The last test launches the pay activity by
 * hand and drops WeChat's answer, to check what happens on resume when no answer ever comes.
 */
package com.drarelin.fish.wxapi;

import static org.cocos2dx.lua.GameStart.installWeChat;
import static org.cocos2dx.lua.GameStart.launchStarted;
import static org.cocos2dx.lua.ShadowWXEntryActivity.received;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.lua.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WXPayEntryActivityTest {

	/**
	 * Pay copies partnerid, prepayid, noncestr, timestamp, package and sign into the PayReq;
	 * orderNum, here F42, is what a successful payment reports back.
	 */
	public static final String ORDER = "{\"appid\":\"wx1\",\"noncestr\":\"n1\",\"package\":\"Sign=WXPay\",\"partnerid\":\"p1\","
			+ "\"prepayid\":\"pp1\",\"sign\":\"s1\",\"timestamp\":\"1700000000\",\"orderNum\":\"F42\"}";

	private ActivityController<AppActivity> app;

	@Before
	public void startGame() {
		received.clear();
		WXAPIFactory.sent.clear();
		WXAPIFactory.answerWith(null);
		app = Robolectric.buildActivity(AppActivity.class).setup();
	}

	@Test
	public void payIsSentWithTheOrderAndLeftUnpaid() throws Exception {
		// 0x22000001 is new enough to pay; 0x21020001, which is enough for login and share, is
		// rejected as too old.
		installWeChat(0x22000001);
		WXPayEntryActivity.Pay(ORDER);
		launchStarted();

		PayReq req = (PayReq) WXAPIFactory.sent.get(0);
		assertEquals(Arrays.asList("p1", "pp1", "n1", "1700000000", "Sign=WXPay", "s1"),
				Arrays.asList(req.partnerId, req.prepayId, req.nonceStr, req.timeStamp, req.packageValue, req.sign));
		// With no answer set, WeChat answers a payment with ERR_USER_CANCEL, which reaches the
		// game as -3.
		assertEquals(Arrays.asList("OnWXPayResult -3 支付已取消"), received);
	}

	@Test
	public void paidGivesTheOrderNumber() throws Exception {
		installWeChat(0x22000001);
		WXAPIFactory.answerWith(BaseResp.ErrCode.ERR_OK);
		WXPayEntryActivity.Pay(ORDER);
		launchStarted();

		assertEquals(Arrays.asList("OnWXPayResult 1 F42"), received);
	}

	@Test
	public void deniedOrOtherAnswersAreReported() throws Exception {
		installWeChat(0x22000001);
		for (int errCode : new int[] { BaseResp.ErrCode.ERR_AUTH_DENIED, -5 }) {
			WXAPIFactory.answerWith(errCode);
			WXPayEntryActivity.Pay(ORDER);
			launchStarted();
		}

		// Unlike the login and share messages, the pay message for -5 does not include the code.
		assertEquals(Arrays.asList("OnWXPayResult -3 支付被拒", "OnWXPayResult -3 非成功回应"), received);
	}

	@Test
	public void absentOrOldWeChatIsReported() throws Exception {
		WXPayEntryActivity.Pay(ORDER);
		launchStarted();
		installWeChat(0x21020001);
		WXPayEntryActivity.Pay(ORDER);
		launchStarted();

		assertEquals(Arrays.asList("OnWXPayResult -1 尚未安装微信", "OnWXPayResult -2 微信版本过低,不支持支付"), received);
		assertTrue(WXAPIFactory.sent.isEmpty());
	}

	@Test
	public void orderMissingAKeyStartsNothing() {
		// With the sign key renamed, Pay starts no activity at all.
		WXPayEntryActivity.Pay(ORDER.replace("\"sign\"", "\"signature\""));

		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void missingAnswerIsLoggedFourSecondsAfterResume() throws Exception {
		installWeChat(0x22000001);
		WXPayEntryActivity.Pay(ORDER);
		// Pay has started WXPayEntryActivity; setting it up sends the PayReq, which queues
		// WeChat's answer as another started activity.
		Robolectric.buildActivity(WXPayEntryActivity.class, shadowOf(app.get()).getNextStartedActivity()).setup();
		// Dropping that answer leaves the payment open with no result.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(log, true, "UTF-8"));
		try {
			app.pause().resume();
			// At 3.9 s after resume nothing is logged yet; 0.1 s more reaches 4 s, and the log
			// line must then appear.
			ShadowLooper.idleMainLooper(3900, TimeUnit.MILLISECONDS);
			assertFalse(log.toString("UTF-8").contains("@log WXSafePay once"));
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		} finally {
			System.setOut(out);
		}
		assertTrue(log.toString("UTF-8").contains("@log WXSafePay once"));
		// A missing answer is only logged; the game gets no callback.
		assertTrue(received.isEmpty());
	}
}
