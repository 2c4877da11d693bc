/*
 * Runs the VPN flows against the stub server and the host's VPN state service. connect drives the
 * UI from the checked account to a connected state, probing the two configured servers.
 * connectUnusable skips the UI and the cert fetch to provoke authentication errors, which must be
 * toasted and reported to the server's log endpoint. Other tests pin the cert-size rule in
 * Utils.checkCert and the low-SDK choice of LowerVpn with its state callbacks.
 */
package com.briberix.speed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.briberix.speed.activity.MainFragmentActivity;
import com.briberix.speed.untity.UserInfo;
import com.briberix.speed.user.userVpn;
import com.briberix.speed.vpn.LowerVpn;
import com.briberix.speed.vpn.Vpn;
import com.briberix.speed.vpn.VpnFactory;
import com.briberix.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.strongswan.android.logic.VpnStateService;

/** J4 connect, J5 disconnect, J14 VPN error report, J16 old-Android VPN, and the rules they rest on. */
public class VpnTest extends AppTestBase {

	@Override
	protected Properties settings() {
		Properties p = new Properties();
		// 127.0.0.2 serves no probe file: the second, reachable server must win
		p.setProperty("vpn_servers", "127.0.0.2,127.0.0.1");
		return p;
	}

	private MainFragmentActivity connect() throws Exception {
		MainFragmentActivity main = openChecked();
		// The welcome dialog must be dismissed before the connect button is tapped.
		assertTrue(host.waitForText("欢迎使用加速服务", 10000));
		host.tap("inform_cancel_button");
		host.tap("iv_bg");
		// The screen text serves as the failure message, and 20 seconds covers probing, the cert
		// fetch and connecting.
		assertTrue(host.screenText(), host.waitForText(main.getString(R.string.speed_connected), 20000));
		return main;
	}

	@Test
	public void connectProbesServersPicksTheFastestFetchesCertAndConnects() throws Exception {
		connect();
		assertEquals(VpnStateService.State.CONNECTED, host.vpnState.getState());
		assertEquals("127.0.0.1", Constants.USER_VPN.getServerIp());
		// 860 bytes is the size of the fetched CA cert file, the same size checkCert accepts
		// further down.
		assertEquals(860, new File(host.app.getFilesDir(), "caCert.der").length());
		assertTrue(host.waitFor(() -> server.received("speedtest").size() == 1, 5000));
		JSONArray probes = new JSONArray(server.received("speedtest").get(0).getString("result"));
		assertEquals(0, probes.getJSONObject(0).getDouble("speed"), 0);
		assertTrue(probes.getJSONObject(1).getDouble("speed") > 0);
	}

	@Test
	public void tappingAgainDisconnects() throws Exception {
		MainFragmentActivity main = connect();
		host.tap("iv_bg");
		assertTrue(host.waitForText(main.getString(R.string.speed_disconnected), 5000));
		assertEquals(VpnStateService.State.DISABLED, host.vpnState.getState());
	}

	/** Connects the main screen's VPN to this machine with the given password, no CA cert fetched. */
	private void connectUnusable(MainFragmentActivity main, String password) {
		Constants.USER_VPN = new userVpn();
		Constants.USER_VPN.setServerIp("127.0.0.1");
		Constants.USER_INFOS.setUserPwd(password);
		main.vpn.connectVpn();
	}

	@Test
	public void vpnErrorIsShownAndReportedWithCharonLog() throws Exception {
		MainFragmentActivity main = openChecked();
		// Keeping the real password with no CA cert makes peer authentication fail, and the log
		// report carries the charon log, which mentions something missing or empty.
		connectUnusable(main, Constants.USER_INFOS.getUserPwd());
		String message = main.getString(R.string.error_info_peer_auth_failed);
		assertTrue(host.waitFor(() -> !server.received("log").isEmpty(), 10000));
		assertTrue(host.toasts().contains(message));
		JSONObject report = server.received("log").get(0);
		assertEquals(message, report.getString("title"));
		assertEquals(Constants.userName, report.getString("username"));
		assertTrue(report.getString("content").contains("missing or empty"));
	}

	@Test
	public void profileWithoutPasswordGivesAuthenticationError() throws Exception {
		MainFragmentActivity main = openChecked();
		// A zeroed 860-byte file passes the size check, so the failure comes from the empty
		// password rather than the cert.
		new FileOutputStream(new File(main.getFilesDir(), "caCert.der")).write(new byte[860]);
		connectUnusable(main, "");
		assertTrue(host.waitFor(() -> !server.received("log").isEmpty(), 10000));
		assertTrue(host.toasts().contains(main.getString(R.string.error_info_auth_failed)));
	}

	@Test
	public void certThatCannotBeFetchedShowsAlertAndLeavesTheButtonReady() throws Exception {
		server.stop();
		Properties p = settings();
		// Pointing cert_file at a missing file makes the cert download fail.
		p.setProperty("cert_file", "stubs/server/data/missing.der");
		server = newServer(p);
		MainFragmentActivity main = openChecked();
		assertTrue(host.waitForText("欢迎使用加速服务", 10000));
		host.tap("inform_cancel_button");
		host.tap("iv_bg");
		assertTrue(host.waitForText(main.getString(R.string.error_cert_not_exist), 20000));
		assertTrue(host.screenText().contains(main.getString(R.string.speed_disconnected)));
		// The connect button is enabled again after the failure.
		assertTrue(host.find("iv_bg").isEnabled());
	}

	@Test
	public void certOfTheExpectedSizeIsNotFetchedAgain() throws Exception {
		File cert = new File(host.app.getFilesDir(), "caCert.der");
		userVpn vpn = new userVpn();
		// Port 1 on loopback is unreachable, so a true result proves no download was tried.
		vpn.setServerCertUrl("http://127.0.0.1:1/unreachable");
		new FileOutputStream(cert).write(new byte[860]);
		assertTrue(Utils.checkCert(host.app, vpn));
		new FileOutputStream(cert).write(new byte[10]);
		// A file of the wrong size triggers a fetch, which fails against the unreachable URL.
		assertFalse(Utils.checkCert(host.app, vpn));
		vpn.setServerCertUrl(server.baseUrl() + "cert/caCert.der");
		assertTrue(Utils.checkCert(host.app, vpn));
		// The fetched file replaces the 10-byte one.
		assertEquals(860, cert.length());
	}

	@Test
	public void oldAndroidGetsLowerVpnWhichConnectsDisconnectsAndReportsErrors() throws Exception {
		// SDK_INT 10 selects LowerVpn. The finally block restores 35 even if the factory throws,
		// so later code sees a current level.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 10);
		Vpn vpn;
		try {
			vpn = VpnFactory.vpnBySystem(host.app);
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
		}
		assertTrue(vpn instanceof LowerVpn);
		// Records each listener callback in the order it arrives.
		final List<String> states = new ArrayList<String>();
		vpn.setOnVpnStateChangedListener(new Vpn.OnVpnStateChangedListener() {
			public void onConnected() { states.add("connected"); }
			public void onConnecting() { states.add("connecting"); }
			public void onDisconnecting() { states.add("disconnecting"); }
			public void onDisabled() { states.add("disabled"); }
		});
		UserInfo user = new UserInfo();
		user.setUsername("user");
		user.setPassword("secret");
		vpn.init("127.0.0.1", user);
		vpn.connectVpn();
		host.pump();
		vpn.disconnectVpn();
		host.pump();
		assertEquals("[connecting, connected, disconnecting, disabled]", states.toString());

		// An empty password makes the same profile fail authentication, which shows as a toast.
		user.setPassword("");
		vpn.connectVpn();
		host.pump();
		assertTrue(host.toasts().contains("账户认证失败"));
	}
}
