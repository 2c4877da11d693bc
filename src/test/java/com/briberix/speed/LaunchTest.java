/*
 * Drives the launch flow through the host harness. The first launch must show the splash with
 * "1.0" and move on by itself to the help page within five seconds. Tapping the help page must
 * reach the main screen. Finishing and relaunching then checks that first-run state persisted,
 * whether the user left at the main screen or at the help page.
 */
package com.briberix.speed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.briberix.speed.activity.ApproachActivity;
import com.briberix.speed.activity.HelpHomeActivity;
import com.briberix.speed.activity.MainFragmentActivity;

import org.junit.Test;

/** J1: first run shows the splash with the version, then the help page, then main; later runs go straight to main. */
public class LaunchTest extends AppTestBase {

	@Test
	public void firstRunShowsSplashThenHelpThenMain_laterRunGoesStraightToMain() throws Exception {
		host.launch(ApproachActivity.class);
		assertTrue(host.screenText().contains("1.0"));
		assertTrue(host.waitFor(() -> host.top() instanceof HelpHomeActivity, 5000));
		host.tap("helphome");
		assertTrue(host.waitFor(() -> host.top() instanceof MainFragmentActivity, 2000));

		// Finishing the top activity and pumping the looper lets it close before the relaunch, so
		// the next launch reads the saved first-run state.
		host.top().finish();
		host.pump();
		host.launch(ApproachActivity.class);
		host.pump();
		assertEquals(MainFragmentActivity.class, host.top().getClass());
	}

	@Test
	public void quittingAtTheHelpPageStillSkipsTheSplashNextRun() throws Exception {
		host.launch(ApproachActivity.class);
		assertTrue(host.waitFor(() -> host.top() instanceof HelpHomeActivity, 5000));
		host.top().finish();
		host.pump();
		host.launch(ApproachActivity.class);
		host.pump();
		assertEquals(MainFragmentActivity.class, host.top().getClass());
	}
}
