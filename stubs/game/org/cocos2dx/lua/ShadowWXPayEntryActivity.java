// Stand-in for the game's native library: it takes WXPayEntryActivity's native callback (see ShadowWXEntryActivity).
package org.cocos2dx.lua;

import com.drarelin.fish.wxapi.WXPayEntryActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(WXPayEntryActivity.class)
public class ShadowWXPayEntryActivity extends ShadowActivity {

	@Implementation
	protected static void OnWXPayResult(int nResult, String strMsg) {
		ShadowWXEntryActivity.receive("OnWXPayResult", nResult, strMsg);
	}
}
