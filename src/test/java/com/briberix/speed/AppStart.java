package com.briberix.speed;

import com.briberix.speed.activity.ApproachActivity;
import com.briberix.stub.ApiServer;

import java.io.File;
import java.util.List;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start of the app on this machine (run by ./start, not by the test suite): starts the stub
 * API server, launches the launcher activity, then taps the views named in -Dtaps in order; after
 * each step it prints the texts on the screen and saves a screenshot in target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	private Host host;
	private int toastsShown;

	@Test
	public void start() throws Exception {
		ApiServer server = ApiServer.start(new Properties());
		host = new Host();
		try {
			host.launch(ApproachActivity.class);
			show(1, "launch");
			settle();
			show(2, "wait");
			int step = 3;
			for (String id : System.getProperty("taps", "").trim().split("\\s+")) {
				if (id.isEmpty()) {
					continue;
				}
				host.tap(id);
				settle();
				show(step++, id);
			}
		} finally {
			host.close();
			server.stop();
		}
	}

	/** Lets the device run until the screen has not changed for two seconds (30 s at most). */
	private void settle() throws Exception {
		long end = System.currentTimeMillis() + 30000;
		String last = null;
		long since = System.currentTimeMillis();
		while (System.currentTimeMillis() < end) {
			host.settle(250);
			String now = host.top().getClass().getName() + host.screenText();
			if (!now.equals(last)) {
				last = now;
				since = System.currentTimeMillis();
			} else if (System.currentTimeMillis() - since >= 2000) {
				return;
			}
		}
	}

	private void show(int step, String what) throws Exception {
		File png = new File("target/screens", String.format("%02d-%s.png", step, what));
		host.screenshot(png);
		System.out.println("== " + step + ": " + what + " -> " + host.top().getClass().getSimpleName() + " ==");
		System.out.print(host.screenText());
		List<String> toasts = host.toasts();
		for (String t : toasts.subList(toastsShown, toasts.size())) {
			System.out.println("[toast] " + t);
		}
		toastsShown = toasts.size();
		System.out.println("(screenshot " + png.getPath() + ")");
	}
}
