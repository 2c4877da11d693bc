/*
 * Makes an uncaught exception happen on a worker thread and checks that the crash handler uploads
 * a report to the stub server and shows its answer, or keeps the report locally when the upload
 * fails.
 */
package com.briberix.speed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.briberix.util.crash.CrashShp;

import android.os.Environment;

import java.io.File;
import java.security.Permission;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

/** J13: an uncaught exception is reported to the server and its answer shown; a failed upload is kept. */
public class CrashTest extends AppTestBase {

	private volatile boolean exitAsked;

	/** Crashes a worker thread of the app and lets the crash handler run; only the process exit is refused. */
	@SuppressWarnings("removal")
	private void crash() throws Exception {
		SecurityManager before = System.getSecurityManager();
		// The replacement security manager allows every permission but refuses System.exit,
		// recording the attempt so the JVM survives the handler; the previous manager is restored
		// in finally.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				exitAsked = true;
				throw new SecurityException("the test keeps the process");
			}
		});
		try {
			Thread worker = new Thread() {
				@Override
				public void run() {
					throw new IllegalStateException("boom");
				}
			};
			worker.start();
			// Waits up to 15 s for the worker to die; the uncaught-exception handler runs on the
			// dying thread, so it has finished by then.
			assertTrue(host.waitFor(() -> !worker.isAlive(), 15000));
		} finally {
			System.setSecurityManager(before);
		}
	}

	@Test
	public void crashIsUploadedAndTheServersMessageShown() throws Exception {
		openChecked();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		crash();
		assertFalse(new File(Environment.getExternalStorageDirectory(), "SpeedLog.txt").exists());
		JSONObject report = server.received("log").get(0);
		assertEquals("boom", report.getString("title"));
		assertTrue(report.getString("content").contains("IllegalStateException"));
		assertTrue(host.waitForText("错误报告已提交", 5000));
		assertTrue(exitAsked);
	}

	@Test
	public void failedUploadKeepsTheReportThroughALaterUpload() throws Exception {
		openChecked();
		server.stop();
		crash();
		assertTrue(new CrashShp(host.app).readError().contains("boom"));
		// After the failed upload the report stays stored; with a new server, the next crash sends
		// one log request and the store then holds one report.
		server = newServer(settings());
		crash();
		assertEquals(1, server.received("log").size());
		assertEquals(1, new JSONArray(new CrashShp(host.app).readError()).length());
	}
}
