/*
 * Checks that a launched AppActivity becomes AppActivity.mainInstance and that Pay starts
 * WXPayEntryActivity from that very activity.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import com.drarelin.fish.wxapi.WXPayEntryActivity;
import com.drarelin.fish.wxapi.WXPayEntryActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

	@Test
	public void launchedAppIsTheMainInstanceThatPayStartsFrom() {
		AppActivity app = Robolectric.buildActivity(AppActivity.class).setup().get();
		assertSame(app, AppActivity.mainInstance);

		WXPayEntryActivity.Pay(WXPayEntryActivityTest.ORDER);

		// WeChat is not installed here, yet Pay still starts the pay activity; the install check
		// is only reported once that activity runs.
		assertEquals(WXPayEntryActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
