// Stand-in for the host and the game's Lua, which are not here: it installs WeChat, launches the app as
// Android does and makes the game's calls on the user's files. Run it with the README's start command.
package org.cocos2dx.lua;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.drarelin.fish.wxapi.WXEntryActivity;
import com.drarelin.fish.wxapi.WXPayEntryActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GameStart {

	public static void installWeChat(int supportApi) {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.tencent.mm";
		info.setLongVersionCode(supportApi);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/** Launches each activity that was started, as Android would, until none is left. */
	public static void launchStarted() throws ClassNotFoundException {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
		}
	}

	@Test
	public void start() throws Exception {
		File shot = new File(System.getProperty("shot"));
		String title = System.getProperty("title");
		installWeChat(0x22000001);
		ActivityController<AppActivity> app = Robolectric.buildActivity(AppActivity.class).setup();

		WXEntryActivity.WXLoginIn();
		launchStarted();
		WXEntryActivity.sendLinkImageToWX("share_icon.png", System.getProperty("url"), title);
		launchStarted();
		Files.copy(shot.toPath(), new File(app.get().getFilesDir(), shot.getName()).toPath());
		WXEntryActivity.sendScreenShotFileToWX(shot.getName(), title);
		launchStarted();
		byte[] bytes = Files.readAllBytes(shot.toPath());
		WXEntryActivity.sendScreenShotDataToWX(bytes, bytes.length, title);
		launchStarted();
		WXPayEntryActivity.Pay(new String(Files.readAllBytes(new File(System.getProperty("order")).toPath()), StandardCharsets.UTF_8));
		launchStarted();

		app.pause().resume();
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
	}
}
