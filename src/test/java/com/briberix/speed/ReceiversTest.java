/*
 * Checks the manifest receivers by sending system broadcasts to the app and pumping the looper, so
 * each receiver runs before its effect is asserted. Preferences are first seeded with values the
 * boot receiver must reset. They also get a key named after the package's preferences file, which
 * the package-replaced receiver must remove. A null active network then makes the connectivity
 * receiver toast.
 */
package com.briberix.speed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import org.junit.Test;

/** J15: boot resets the saved state; package added/replaced toasts; network lost toasts. */
public class ReceiversTest extends AppTestBase {

	@Test
	public void manifestReceiversDoTheirWork() throws Exception {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.app);
		String replacedKey = host.app.getPackageName() + "_preferences";
		// commit writes synchronously, so the values are in place before the boot broadcast.
		prefs.edit().putBoolean("isConnected", true).putInt("count", 2).putInt("show_date_count", 2)
				.putBoolean(replacedKey, true).commit();

		host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		host.pump();
		assertFalse(prefs.getBoolean("isConnected", true));
		assertEquals(1, prefs.getInt("count", 0));
		assertEquals(1, prefs.getInt("show_date_count", 0));

		// Robolectric reads no data scheme from the manifest's filter, so the package broadcasts come without their data
		host.app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED));
		host.pump();
		assertTrue(host.toasts().contains("新应用程序安装"));

		host.app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED));
		host.pump();
		assertTrue(host.toasts().contains("应用程序覆盖安装"));
		assertFalse(prefs.contains(replacedKey));

		ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is how the shadow reports that there is no connection.
		shadowOf(cm).setActiveNetworkInfo(null);
		host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		host.pump();
		assertTrue(host.toasts().contains("网趣云加速提醒您：网络异常，请检查您的网络"));
	}
}
