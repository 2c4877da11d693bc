/*
 * Calls the utility classes directly, plus one round trip to the stub server.
 */
package com.briberix.speed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;
import android.util.Base64;

import com.briberix.upgrade.UpgradeInfo;
import com.briberix.util.HashUtil;
import com.briberix.util.HttpUtils;
import com.briberix.util.MD5;
import com.briberix.util.Rc4;
import com.briberix.util.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

/** J17: the utility calls that carry rules, the API's envelope, and the version info parsing. */
public class UtilsTest extends AppTestBase {

	/**
	 * Key passed to Rc4.HloveyRC4 to decrypt the envelope's data field.
	 */
	private static final String KEY = "RC4_KEY_PLACEHOLDER";

	@Test
	public void urlHashIsThePjwHashOfTheUrlWithoutSeparators() {
		assertEquals("a=1&b=2&xm=178268578", HashUtil.urlWithHash("a=1&b=2"));
		// The hashes of the URL with and without '&' are equal, so separators are dropped before
		// hashing.
		assertEquals(HashUtil.ELFHash("a=1b=2"), HashUtil.ELFHash("a=1&b=2"));
		assertEquals("u?a=1&xm=179856494", HashUtil.urlWithHash("u?a=1", "token"));
		// An empty URL or a null token gives null rather than a URL.
		assertNull(HashUtil.urlWithHash(""));
		assertNull(HashUtil.urlWithHash("u", null));
	}

	@Test
	public void uniqueCodeIsTheFirstSixDigitsOfTheDeviceId() {
		assertEquals("382194", Utils.uniqueCode(host.app));
		Settings.Secure.putString(host.app.getContentResolver(), Settings.Secure.ANDROID_ID, "ab1cdef2");
		// With "ab1cdef2" only the digits 1 and 2 exist, so fewer than six come back.
		assertEquals("12", Utils.uniqueCode(host.app));
	}

	@Test
	public void envelopeRoundTripsAndCarriesAPostToTheServer() throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("username", "tester");
		String data = HttpUtils.md5Params(params).get("data");
		String plain = new String(Rc4.HloveyRC4(Base64.decode(data, Base64.DEFAULT), KEY));
		// The decrypted text is "01", six digits, the JSON, then the 32-character MD5 of that
		// JSON; this slice keeps only the JSON.
		String json = plain.substring(8, plain.length() - 32);
		assertTrue(plain.matches("01\\d{6}.*"));
		assertEquals("tester", new JSONObject(json).getString("username"));
		assertEquals(MD5.getMD5ofStr(json), plain.substring(plain.length() - 32));

		Map<String, String> pay = new HashMap<String, String>();
		pay.put("username", "tester");
		// 45 is the season price this test's server answers with.
		assertEquals("45", new JSONObject(HttpUtils.sendPostRequest_bf("getpay", pay)).getString("season_price"));
	}

	@Test
	public void versionInfoParsingRefusesBadInputAndKeepsTheLastGoodOne() {
		UpgradeInfo good = UpgradeInfo.parse("{\"versionCode\":3,\"apkUrl\":\"http://127.0.0.1/a.apk\",\"name\":\"n\"}");
		assertEquals(3, good.getVersionCode());
		assertNull(UpgradeInfo.parse("not json"));
		// A version code without an apkUrl is refused.
		assertNull(UpgradeInfo.parse("{\"versionCode\":4}"));
		assertNull(UpgradeInfo.parse(null));
		// Failed parses leave the stored info untouched, so get still returns the good one.
		assertEquals(good, UpgradeInfo.get());
	}
}
