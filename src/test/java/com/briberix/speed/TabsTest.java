/*
 * Covers the main screen's tab pager and the pages behind it. The pager and bottom bar are read
 * through MainFragmentActivity's static fields. The bar's background is identified by the drawable
 * resource it was created from. The speed-tab tests change the stub server between leaving the tab
 * and returning to it, so what shows on return depends on a fresh user fetch.
 */
package com.briberix.speed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.briberix.speed.activity.MainFragmentActivity;

import java.util.Properties;

import org.junit.Test;

/** J2 tabs by button and by swiping, and the speed tab's return, J9/J10 the help and contacts pages. */
public class TabsTest extends AppTestBase {

	private int bottomBackground() {
		// The shadow records the resource id the background drawable came from, so the check needs
		// no pixel comparison.
		return shadowOf(MainFragmentActivity.btnBackground.getBackground()).getCreatedFromResId();
	}

	@Test
	public void bottomButtonsAndSwipingSwitchPagesAndBottomBackground() throws Exception {
		host.launch(MainFragmentActivity.class);
		host.tap("pay_btn");
		// Tab indices are home 0, pay 1, help 2 and contacts 3.
		assertEquals(1, MainFragmentActivity.viewPager.getCurrentItem());
		assertEquals(R.drawable.daopay, bottomBackground());
		host.tap("contact_btn");
		assertEquals(3, MainFragmentActivity.viewPager.getCurrentItem());
		assertEquals(R.drawable.daocontact, bottomBackground());

		// Setting the pager item stands for a swipe; pump lets the page-change handling update the
		// bar.
		MainFragmentActivity.viewPager.setCurrentItem(2);
		host.pump();
		assertEquals(R.drawable.daohelp, bottomBackground());
		MainFragmentActivity.viewPager.setCurrentItem(0);
		host.pump();
		assertEquals(R.drawable.daohome, bottomBackground());
	}

	@Test
	public void helpAndContactsPagesShowTheirTexts() throws Exception {
		MainFragmentActivity main = host.launch(MainFragmentActivity.class);
		host.tap("help_btn");
		host.settle(500);
		assertTrue(host.screenText().contains(main.getString(R.string.introduction1)));
		host.tap("contact_btn");
		host.settle(500);
		assertTrue(host.screenText().contains(main.getString(R.string.qq_number)));
		assertTrue(host.screenText().contains(main.getString(R.string.mail_address)));
	}

	@Test
	public void returningToTheSpeedTabFetchesTheUserAgain() throws Exception {
		openChecked();
		assertTrue(host.waitForText("欢迎使用加速服务", 10000));
		host.tap("inform_cancel_button");
		int asked = server.received("userinfo").size();
		// Sets the expiry one minute short of 30 days from now, which the page is expected to show
		// as 30 days.
		server.setExpiry(Host.ANDROID_ID, System.currentTimeMillis() + 30 * 86400000L - 60000);
		host.tap("pay_btn");
		host.tap("speed_btn");
		assertTrue(host.waitForText("您当前还可以使用30天", 10000));
		host.settle(500);
		// Returning to the speed tab adds exactly one userinfo request.
		assertEquals(asked + 1, server.received("userinfo").size());
		assertTrue(host.screenText().contains("请记录您的用户ID:" + server.userName(Host.ANDROID_ID) + ","));
		assertTrue(host.dialogs().isEmpty());
	}

	@Test
	public void returningWhenTheServerRefusesToRegisterTheDeviceShowsItsMessage() throws Exception {
		openChecked();
		host.tap("pay_btn");
		server.stop();
		Properties p = new Properties();
		p.setProperty("regist_open", "false");
		// The new server refuses to register new devices.
		server = newServer(p);
		host.tap("speed_btn");
		assertTrue(host.waitForText("暂停新用户注册", 10000));
	}
}
