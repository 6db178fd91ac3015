/*
 * Main activity: creating it makes it AppActivity.mainInstance and initialises WeChat login and
 * share, and each resume lets WXPayEntryActivity check on a payment left unanswered.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.os.Bundle;

import com.drarelin.fish.wxapi.WXEntryActivity;
import com.drarelin.fish.wxapi.WXPayEntryActivity;

public class AppActivity extends Activity {

	public static AppActivity mainInstance = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainInstance = this;
		WXEntryActivity.Init(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		WXPayEntryActivity.onHandleResume();
	}
}
