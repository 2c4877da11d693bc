package com.briberix.speed;

import static org.junit.Assert.assertTrue;

import com.briberix.speed.activity.MainFragmentActivity;
import com.briberix.stub.ApiServer;

import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A device (Host) and the stub API server around each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected Host host;
	protected ApiServer server;

	/** Settings of the stub server that a test changes. */
	protected Properties settings() {
		return new Properties();
	}

	protected ApiServer newServer(Properties settings) throws Exception {
		return ApiServer.start(settings);
	}

	@Before
	public void setUpDevice() throws Exception {
		server = newServer(settings());
		host = new Host();
	}

	@After
	public void tearDownDevice() throws Exception {
		host.close();
		server.stop();
	}

	/** Opens the main screen and waits until the speed tab's account check shows the user. */
	protected MainFragmentActivity openChecked() throws Exception {
		MainFragmentActivity main = host.launch(MainFragmentActivity.class);
		assertTrue(host.screenText(), host.waitForText("请记录您的用户ID:", 20000));
		return main;
	}
}
