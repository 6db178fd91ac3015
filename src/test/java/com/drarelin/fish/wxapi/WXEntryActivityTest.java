/*
 * Tests WeChat login and sharing through WXEntryActivity's static calls, made as the game makes
 * them. Each test installs WeChat at a chosen support level and makes a call. It then runs
 * launchStarted, which opens the WXEntryActivity that WeChat started with its answer, so the
 * result reaches the game. Two static lists carry the results: WXAPIFactory.sent holds what WeChat
 * was sent, and received holds the game's callbacks as "name code message" lines. These lists,
 * WeChat's set answer and WXEntryActivity.api are all static, so startGame resets them before
 * every test.
 */
package com.drarelin.fish.wxapi;

import static org.cocos2dx.lua.GameStart.installWeChat;
import static org.cocos2dx.lua.GameStart.launchStarted;
import static org.cocos2dx.lua.ShadowWXEntryActivity.received;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.cocos2dx.lua.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

	/**
	 * Created fresh in startGame; the screenshot file share looks files up by name in this
	 * activity's files directory.
	 */
	private AppActivity app;

	@Before
	public void startGame() {
		received.clear();
		WXAPIFactory.sent.clear();
		WXAPIFactory.answerWith(null);
		// api is static, so it is cleared here to keep a WeChat API built in an earlier test out
		// of this one.
		WXEntryActivity.api = null;
		// setup runs onCreate, so this activity becomes mainInstance and WXEntryActivity.Init runs
		// before any call a test makes.
		app = Robolectric.buildActivity(AppActivity.class).setup().get();
	}

	/**
	 * Builds a size by size opaque image of random colours from a fixed seed, so every run gets
	 * the same pixels. Noise barely compresses: noise(700) as PNG is about 700*700*3 = 1,470,000
	 * bytes and noise(300) about 270,000, both above the 262,144 byte share limit.
	 */
	private static Bitmap noise(int size) {
		int[] pixels = new int[size * size];
		Random random = new Random(1);
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = 0xff000000 | random.nextInt();
		}
		return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
	}

	/** Checks the last share WeChat got, and that the game was told it succeeded. */
	private static SendMessageToWX.Req assertShared(String title) {
		SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.sent.get(WXAPIFactory.sent.size() - 1);
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
		assertEquals(title, req.message.title);
		// The thumbnail must decode to exactly 110 by 110 pixels, whatever the size of the source
		// image.
		Bitmap thumb = BitmapFactory.decodeByteArray(req.message.thumbData, 0, req.message.thumbData.length);
		assertEquals(110, thumb.getWidth());
		assertEquals(110, thumb.getHeight());
		// received must hold just this one success line, so a share sends no other callback to the
		// game.
		assertEquals(Arrays.asList("onShareWXResult 1 分享成功"), received);
		return req;
	}

	@Test
	public void loginGivesAFreshCodeEachTime() throws Exception {
		// 0x21020001 is one above 0x21020000, which absentOrOldWeChatIsReported shows is too old
		// for login and share.
		installWeChat(0x21020001);
		WXEntryActivity.WXLoginIn();
		// Opens the WXEntryActivity that WeChat started with its answer; only then does the login
		// result reach the game.
		launchStarted();
		WXEntryActivity.WXLoginIn();
		launchStarted();

		assertEquals(2, received.size());
		// The code is the wx_code extra, a new random UUID for each request: 36 hex digits and
		// dashes. So two logins give different codes.
		assertTrue(received.get(0).matches("onLoginInResult 2 [0-9a-f-]{36}"));
		assertTrue(received.get(1).startsWith("onLoginInResult 2 "));
		assertNotEquals(received.get(0), received.get(1));
	}

	@Test
	public void linkShareSendsUrlTitleAndThumbnail() throws Exception {
		installWeChat(0x21020001);
		WXEntryActivity.sendLinkImageToWX("share_icon.png", "https://fish.example/invite", "Come fishing");
		launchStarted();

		SendMessageToWX.Req req = assertShared("Come fishing");
		// The link travels as a WXWebpageObject whose webpageUrl is the url passed in.
		assertEquals("https://fish.example/invite", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
	}

	@Test
	public void screenshotFileShareCopiesItAndSendsUnder256K() throws Exception {
		installWeChat(0x21020001);
		File shot = new File(app.getFilesDir(), "shot.png");
		try (FileOutputStream out = new FileOutputStream(shot)) {
			noise(700).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		WXEntryActivity.sendScreenShotFileToWX("shot.png", "My catch");
		launchStarted();

		// The screenshot must also be copied byte for byte, under the same name, to the root of
		// external storage.
		File copy = new File(Environment.getExternalStorageDirectory(), "shot.png");
		assertArrayEquals(Files.readAllBytes(shot.toPath()), Files.readAllBytes(copy.toPath()));
		// The image sent must be at most 256 * 1024 = 262,144 bytes, although the 700 pixel source
		// is far larger.
		assertTrue(((WXImageObject) assertShared("My catch").message.mediaObject).imageData.length <= 256 * 1024);
	}

	@Test
	public void screenshotDataShareSucceeds() throws Exception {
		installWeChat(0x21020001);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		noise(300).compress(Bitmap.CompressFormat.PNG, 100, png);
		// The byte count is passed as well as the array; here it covers the whole PNG.
		WXEntryActivity.sendScreenShotDataToWX(png.toByteArray(), png.size(), "My catch");
		launchStarted();

		assertTrue(((WXImageObject) assertShared("My catch").message.mediaObject).imageData.length <= 256 * 1024);
	}

	@Test
	public void unreadableScreenshotIsReported() {
		installWeChat(0x21020001);
		// An empty array of length 0 and a name missing from the files directory both fail to
		// load. Each is reported as -3 at once, with no launchStarted, and nothing is sent to
		// WeChat.
		WXEntryActivity.sendScreenShotDataToWX(new byte[0], 0, "t");
		WXEntryActivity.sendScreenShotFileToWX("missing.png", "t");

		assertEquals(Arrays.asList("onShareWXResult -3 读取图片失败", "onShareWXResult -3 读取图片失败"), received);
		assertTrue(WXAPIFactory.sent.isEmpty());
	}

	@Test
	public void absentOrOldWeChatIsReported() {
		// WeChat is not installed yet, so both calls report -1.
		WXEntryActivity.WXLoginIn();
		WXEntryActivity.sendLinkImageToWX("share_icon.png", "https://fish.example", "t");
		// One below the level the other tests use: login and share each report -2, each with its
		// own message.
		installWeChat(0x21020000);
		WXEntryActivity.WXLoginIn();
		WXEntryActivity.sendLinkImageToWX("share_icon.png", "https://fish.example", "t");

		assertEquals(Arrays.asList(
				"onLoginInResult -1 尚未安装微信", "onShareWXResult -1 尚未安装微信",
				"onLoginInResult -2 当前微信版本不支持登录", "onShareWXResult -2 当前微信版本不支持分享"), received);
		assertTrue(WXAPIFactory.sent.isEmpty());
	}

	@Test
	public void cancelOrDenialIsReported() throws Exception {
		installWeChat(0x21020001);
		// -5 has no name in ErrCode, so this round checks the fallback that puts the raw code into
		// the message.
		for (int errCode : new int[] { BaseResp.ErrCode.ERR_USER_CANCEL, BaseResp.ErrCode.ERR_AUTH_DENIED, -5 }) {
			// The set answer holds for every request until it is changed, so login and share in
			// one round both get it.
			WXAPIFactory.answerWith(errCode);
			WXEntryActivity.WXLoginIn();
			launchStarted();
			WXEntryActivity.sendLinkImageToWX("share_icon.png", "https://fish.example", "t");
			launchStarted();
		}

		// Login failures always come back as -4 and share failures as -3; only the message tells
		// cancel, denial and other codes apart.
		List<String> expected = Arrays.asList(
				"onLoginInResult -4 取消登录", "onShareWXResult -3 取消分享",
				"onLoginInResult -4 登录被拒", "onShareWXResult -3 分享被拒",
				"onLoginInResult -4 非成功回应-5", "onShareWXResult -3 非成功回应-5");
		assertEquals(expected, received);
	}
}
