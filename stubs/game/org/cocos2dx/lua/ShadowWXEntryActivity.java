// Stand-in for the game's native library (cocos2d-x running the game's Lua), which is not rebuilt:
// it takes the native callbacks of WXEntryActivity, prints each as the game receives it and keeps it.
package org.cocos2dx.lua;

import com.drarelin.fish.wxapi.WXEntryActivity;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(WXEntryActivity.class)
public class ShadowWXEntryActivity extends ShadowActivity {

	/** What the game received, oldest first: "onLoginInResult 2 <code>". */
	public static final List<String> received = new ArrayList<>();

	static void receive(String call, int iResult, String strMsg) {
		String line = call + " " + iResult + " " + strMsg;
		System.out.println(line);
		received.add(line);
	}

	@Implementation
	protected static void onShareWXResult(int iResult, String strMsg) {
		receive("onShareWXResult", iResult, strMsg);
	}

	@Implementation
	protected static void onLoginInResult(int iResult, String strMsg) {
		receive("onLoginInResult", iResult, strMsg);
	}
}
