/*
 * Drives the main screen against the stub API server and checks its start-up outcomes:
 * registration of a new device, VPN state shown as connected, notice dialogs, the refused-address
 * page, expiry and last-days reminders, a missing tun device and an unreachable server.
 * AppTestBase starts the server with settings() before each test.
 */
package com.briberix.speed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.briberix.speed.activity.MainFragmentActivity;
import com.briberix.speed.main.AccessFailureActivity;

import java.util.Properties;

import org.junit.Test;

/** J3 account check, J12 access refused, J7 notices, J6 expiry: the speed tab's start-up against the stub server. */
public class AccountCheckTest extends AppTestBase {

	/**
	 * Null by default, so settings() adds no refused ranges; only the refused-address test sets
	 * it, and it then restarts the server because setup already ran with empty settings.
	 */
	private String refused;

	@Override
	protected Properties settings() {
		Properties p = new Properties();
		if (refused != null) {
			p.setProperty("refused_ranges", refused);
		}
		return p;
	}

	@Test
	public void newDeviceIsRegisteredAndItsUserIdAndDaysLeftShow() throws Exception {
		openChecked();
		String name = server.userName(Host.ANDROID_ID);
		assertEquals(1, server.received("regist").size());
		assertTrue(host.screenText().contains("请记录您的用户ID:" + name + ",将在支付中使用"));
		assertTrue(host.screenText().contains("您当前还可以使用60天"));
	}

	@Test
	public void vpnStateHeldByTheServerShowsAsConnected() throws Exception {
		// 86400000 ms is one day, so the account has 30 days left.
		server.setExpiry(Host.ANDROID_ID, System.currentTimeMillis() + 30 * 86400000L);
		server.setVpnState(server.userName(Host.ANDROID_ID), 1);
		MainFragmentActivity main = openChecked();
		assertTrue(host.waitForText(main.getString(R.string.speed_connected_to_disconnected), 5000));
	}

	@Test
	public void noticeIsShownAndItsButtonClosesIt() throws Exception {
		openChecked();
		assertTrue(host.waitForText("欢迎使用加速服务", 10000));
		host.tap("inform_cancel_button");
		host.pump();
		assertTrue(host.dialogs().isEmpty());
		assertEquals(MainFragmentActivity.class, host.top().getClass());
	}

	@Test
	public void refusedAddressOpensAccessFailurePageWithAppealContacts() throws Exception {
		server.stop();
		refused = "127.0.0.0/8";
		server = newServer(settings());
		host.launch(MainFragmentActivity.class);
		assertTrue(host.waitFor(() -> host.top() instanceof AccessFailureActivity, 20000));
		host.tap("prompt_button");
		assertTrue(host.screenText().contains("support@example.com"));
	}

	@Test
	public void expiredUserSeesExpiryDialogWhosePayButtonOpensPayTab() throws Exception {
		server.setExpiry(Host.ANDROID_ID, System.currentTimeMillis() - 86400000L);
		MainFragmentActivity main = host.launch(MainFragmentActivity.class);
		assertTrue(host.waitForText("到期，请您尽快续交费用", 20000));
		assertTrue(host.screenText().contains("到期，请尽快缴费"));
		host.tap("inform_pay_button");
		// The pay button switches the pager to its second page, index 1; tapping iv_bg afterwards
		// repeats the expiry message and must send no "server" request.
		assertEquals(1, MainFragmentActivity.viewPager.getCurrentItem());

		host.tap("iv_bg");
		assertTrue(host.screenText().contains("到期，请您尽快续交费用"));
		assertTrue(server.received("server").isEmpty());
	}

	@Test
	public void reminderOfTheLastDaysShowsOnlyOnce() throws Exception {
		// Expiry is a minute short of three days: 3 × 86,400,000 − 60,000 = 259,140,000 ms, and
		// the expected text still reads three days. Reopening after closing must not show the
		// reminder again.
		server.setExpiry(Host.ANDROID_ID, System.currentTimeMillis() + 3 * 86400000L - 60000);
		openChecked();
		assertTrue(host.waitForText("您当前还可以使用3天", 10000));
		host.tap("inform_pay_cancel_button");
		host.top().finish();
		host.pump();
		openChecked();
		host.settle(3000);
		assertTrue(!host.screenText().contains("为了不影响您的正常使用"));
	}

	@Test
	public void missingTunDeviceShowsAlertThatClosesTheApp() throws Exception {
		host.removeTun();
		MainFragmentActivity main = host.launch(MainFragmentActivity.class);
		host.pump();
		host.tap("cancel_button");
		assertTrue(main.isFinishing());
		// The alert's cancel button closes the activity before any "userinfo" request goes out.
		assertTrue(server.received("userinfo").isEmpty());
	}

	@Test
	public void unreachableServerShowsFailureToastAndAlert() throws Exception {
		server.stop();
		host.launch(MainFragmentActivity.class);
		assertTrue(host.waitForText("连接服务器失败", 30000));
		assertTrue(host.toasts().toString(), host.toasts().contains(host.app.getString(R.string.server_connection_failure)));
	}
}
