/*
 * With the stub server offering version code 2 and release notes, launching the main screen must
 * open the upgrade page. Accepting downloads an APK that the app rejects for its signature. That
 * returns to main with an error toast and no outgoing intent, and the page is then offered again.
 * Cancelling instead returns to the speed tab's account check.
 */
package com.briberix.speed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.briberix.speed.activity.MainFragmentActivity;
import com.briberix.upgrade.UpgradeActivity;

import java.util.Properties;

import org.junit.Test;

/** J11: a newer version on the server opens the upgrade page; a download not signed like the app fails and is offered again. */
public class UpgradeTest extends AppTestBase {

	@Override
	protected Properties settings() {
		Properties p = new Properties();
		p.setProperty("version_code", "2");
		p.setProperty("version_content", "修复了若干问题");
		return p;
	}

	private void openUpgradePage() throws Exception {
		host.launch(MainFragmentActivity.class);
		assertTrue(host.waitFor(() -> host.top() instanceof UpgradeActivity, 20000));
	}

	@Test
	public void newerVersionOpensUpgradePageAndUnsignedDownloadFailsThenIsOfferedAgain() throws Exception {
		openUpgradePage();
		assertTrue(host.screenText().contains("修复了若干问题"));
		host.tap("btn_upgrade_ok");
		assertTrue(host.waitFor(() -> host.top() instanceof MainFragmentActivity, 10000));
		assertTrue(host.toasts().contains(host.app.getString(R.string.error_download)));
		assertEquals(1, App.apk_load);
		// No install intent leaves the app, so the rejected file is never handed on.
		assertTrue(host.otherIntents.isEmpty());

		assertTrue(host.waitFor(() -> host.top() instanceof UpgradeActivity, 5000));
		assertTrue(host.screenText().contains("下载失败"));
		host.tap("btn_upgrade_ok");
		// The second attempt shows up as a request to the server's versionbackup endpoint.
		assertTrue(host.waitFor(() -> !server.received("versionbackup").isEmpty(), 10000));
	}

	@Test
	public void cancelReturnsToTheSpeedTabWhichGoesOnWithTheAccountCheck() throws Exception {
		openUpgradePage();
		host.tap("btn_upgrade_cancel");
		assertTrue(host.waitForText("请记录您的用户ID:", 20000));
		assertEquals(MainFragmentActivity.class, host.top().getClass());
	}
}
