// Stand-in for the app's API server (for tests and the local start); not part of the app.
package com.briberix.stub;

import com.briberix.util.Rc4;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stand-in for the app's API server: a small working replacement on 127.0.0.1 for tests and the
 * local start.
 * <ul>
 * <li>API on port 8082: every endpoint is {@code POST /api/<name>} with the envelope of
 * {@code HttpUtils} (form field {@code data} = Base64(RC4("01" + 6 digits + JSON + MD5 hex of the
 * JSON))); answers are Base64(RC4(6 random digits + JSON)). A bad envelope gets HTTP 400, an unknown
 * endpoint 404. Also {@code GET /api/download/app.apk} (an unsigned APK built in memory) and
 * {@code GET /api/cert/caCert.der} (the file {@code data/caCert.der}, or the one setting
 * {@code cert_file} names; 404 when it is missing).</li>
 * <li>Speed probe on port 8080: {@code GET /test.file} (256 KiB).</li>
 * <li>Settings: {@code stubs/server/data/settings.properties} (relative to the working directory,
 * the project root), then the overrides given to the constructor. Notices come from
 * {@code data/notices.json} (setting {@code notices_file} names another file).</li>
 * <li>State (users, fingerprints, VPN states, used card codes, received requests) lives in memory
 * for the life of one instance.</li>
 * </ul>
 * Use: {@code ApiServer s = ApiServer.start(overrides); ... s.stop();}. To let card codes pass,
 * a test overrides the billing decision:
 * <pre>
 * ApiServer s = new ApiServer(overrides) {
 * 	protected boolean chargeAccepted(String userName, String chargeCode) { return true; }
 * }.startServer();
 * </pre>
 * {@code main} runs it until killed; its arguments {@code key=value} override settings.
 */
public class ApiServer {

	/** The protocol key, the same as {@code HttpUtils.key}. */
	static final String KEY = "RC4_KEY_PLACEHOLDER";
	static final String HOST = "127.0.0.1";
	static final int API_PORT = 8082;
	static final int PROBE_PORT = 8080;
	static final Path DATA = Paths.get("stubs", "server", "data");
	static final long DAY = 24L * 60 * 60 * 1000;
	static final int PROBE_SIZE = 256 * 1024;
	static final Set<String> ENDPOINTS = Set.of("null", "ip", "version", "versionbackup", "regist",
			"userinfo", "device", "server", "vpnstate", "notice", "getpay", "charge", "log", "speedtest");
	static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd")
			.withZone(ZoneId.systemDefault());

	private static final class User {
		final String mobileUid;
		final String name;
		final String password;
		String type = "free";
		long expiry;

		User(String mobileUid, String name, String password, long expiry) {
			this.mobileUid = mobileUid;
			this.name = name;
			this.password = password;
			this.expiry = expiry;
		}
	}

	private final Properties settings = new Properties();
	private final SecureRandom random = new SecureRandom();
	// guarded by this
	private final Map<String, User> users = new HashMap<>();
	private final Map<String, String> fingerprints = new HashMap<>();
	private final Map<String, Integer> vpnStates = new HashMap<>();
	private final Set<String> usedCodes = new HashSet<>();
	private final Map<String, List<JSONObject>> received = new HashMap<>();

	private HttpServer api;
	private HttpServer probe;
	private ExecutorService executor;
	private boolean verbose;

	/** Reads the settings file, then applies {@code overrides} (may be null). Does not bind yet. */
	public ApiServer(Properties overrides) {
		Path file = DATA.resolve("settings.properties");
		if (Files.exists(file)) {
			try (Reader reader = Files.newBufferedReader(file, UTF_8)) {
				settings.load(reader);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		if (overrides != null) {
			settings.putAll(overrides);
		}
	}

	/** A new server with these setting overrides, already listening. */
	public static ApiServer start(Properties overrides) {
		return new ApiServer(overrides).startServer();
	}

	/** Binds both ports and starts serving; returns this. */
	public ApiServer startServer() {
		if (api != null) {
			throw new IllegalStateException("already started");
		}
		executor = Executors.newFixedThreadPool(4, r -> {
			Thread t = new Thread(r, "api-stub");
			t.setDaemon(true);
			return t;
		});
		try {
			api = HttpServer.create(new InetSocketAddress(HOST, API_PORT), 0);
			api.createContext("/api/", this::serveApi);
			api.setExecutor(executor);
			probe = HttpServer.create(new InetSocketAddress(HOST, PROBE_PORT), 0);
			probe.createContext("/", this::serveProbe);
			probe.setExecutor(executor);
		} catch (IOException e) {
			stop();
			throw new UncheckedIOException(e);
		}
		api.start();
		probe.start();
		return this;
	}

	/** Closes both ports at once; the instance cannot be started again. */
	public void stop() {
		if (api != null) {
			api.stop(0);
		}
		if (probe != null) {
			probe.stop(0);
		}
		if (executor != null) {
			executor.shutdownNow();
		}
	}

	public String baseUrl() {
		return "http://" + HOST + ":" + API_PORT + "/api/";
	}

	/** The billing service's verdict on a card code; nothing is paid here, tests override it. */
	protected boolean chargeAccepted(String userName, String chargeCode) {
		return false;
	}

	/** The state {@code vpnstate} answers for this user (0 until set). */
	public synchronized void setVpnState(String userName, int state) {
		vpnStates.put(userName, state);
	}

	/** Sets the expiry of the device's user, registering the device first when it is unknown. */
	public synchronized void setExpiry(String mobileUid, long epochMillis) {
		User user = users.get(mobileUid);
		if (user == null) {
			addUser(mobileUid, epochMillis);
		} else {
			user.expiry = epochMillis;
		}
	}

	/** The user name registered for this device, or null. */
	public synchronized String userName(String mobileUid) {
		User user = users.get(mobileUid);
		return user == null ? null : user.name;
	}

	/** Copies of the decoded params of every accepted request to this endpoint, oldest first. */
	public synchronized List<JSONObject> received(String endpoint) {
		List<JSONObject> copies = new ArrayList<>();
		for (JSONObject params : received.getOrDefault(endpoint, List.of())) {
			try {
				copies.add(new JSONObject(params.toString()));
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
		return copies;
	}

	private void serveApi(HttpExchange ex) throws IOException {
		try {
			String name = ex.getRequestURI().getPath().substring("/api/".length());
			String method = ex.getRequestMethod();
			boolean get = method.equals("GET") || method.equals("HEAD");
			byte[] body = ex.getRequestBody().readAllBytes();
			if (get && name.equals("download/app.apk")) {
				send(ex, 200, "application/vnd.android.package-archive", buildApk());
			} else if (get && name.equals("cert/caCert.der")) {
				Path cert = Paths.get(setting("cert_file", DATA.resolve("caCert.der").toString()));
				send(ex, Files.exists(cert) ? 200 : 404, "application/x-x509-ca-cert",
						Files.exists(cert) ? Files.readAllBytes(cert) : null);
			} else if (name.equals("crash") && method.equals("POST")) {
				// CrashUploader.upload: plain reports, a JSON array in the form field data, answered in plain JSON
				JSONArray reports = new JSONArray(formField(new String(body, US_ASCII), "data"));
				synchronized (this) {
					for (int i = 0; i < reports.length(); i++) {
						received.computeIfAbsent(name, k -> new ArrayList<>()).add(reports.getJSONObject(i));
					}
				}
				send(ex, 200, "application/json; charset=utf-8", status(200).toString().getBytes(UTF_8));
			} else if (!ENDPOINTS.contains(name)) {
				send(ex, 404, null, null);
			} else if (!method.equals("POST")) {
				send(ex, 405, null, null);
			} else {
				JSONObject params = openEnvelope(new String(body, US_ASCII));
				if (params == null) {
					send(ex, 400, null, null);
				} else {
					JSONObject answer;
					synchronized (this) {
						received.computeIfAbsent(name, k -> new ArrayList<>()).add(params);
						answer = answer(name, params, ex.getRemoteAddress().getAddress());
					}
					send(ex, 200, "text/plain; charset=utf-8", seal(answer).getBytes(US_ASCII));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (ex.getResponseCode() == -1) {
				send(ex, 500, null, null);
			}
		} finally {
			if (verbose) {
				System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + ex.getResponseCode());
			}
			ex.close();
		}
	}

	private void serveProbe(HttpExchange ex) throws IOException {
		try {
			boolean get = ex.getRequestMethod().equals("GET") || ex.getRequestMethod().equals("HEAD");
			if (get && ex.getRequestURI().getPath().equals("/test.file")) {
				byte[] file = new byte[PROBE_SIZE];
				for (int i = 0; i < file.length; i++) {
					file[i] = (byte) i;
				}
				send(ex, 200, "application/octet-stream", file);
			} else {
				send(ex, 404, null, null);
			}
		} finally {
			ex.close();
		}
	}

	private JSONObject answer(String name, JSONObject p, InetAddress caller) throws IOException, JSONException {
		return switch (name) {
			case "null" -> status(0);
			case "ip" -> status(refused(caller) ? 1 : 0);
			case "version", "versionbackup" -> version();
			case "regist" -> regist(p);
			case "userinfo" -> userinfo(p);
			case "device" -> device(p);
			case "server" -> server(p);
			case "vpnstate" -> status(vpnStates.getOrDefault(str(p, "username"), 0));
			case "notice" -> notice();
			case "getpay" -> new JSONObject().put("season_price", setting("season_price", "45"))
					.put("year_price", setting("year_price", "150"));
			case "charge" -> charge(p);
			case "log" -> message(0, "错误报告已提交");
			case "speedtest" -> message(0, "ok");
			default -> throw new IllegalArgumentException(name);
		};
	}

	private JSONObject version() throws IOException, JSONException {
		String size = setting("version_size", "");
		if (size.isEmpty()) {
			size = String.format("%.1fKB", buildApk().length / 1024.0);
		}
		String date = setting("version_date", "");
		return new JSONObject()
				.put("versionCode", intSetting("version_code", 1))
				.put("versionName", setting("version_name", "1.0"))
				.put("name", setting("app_name", ""))
				.put("date", date.isEmpty() ? LocalDate.now().toString() : date)
				.put("size", size)
				.put("content", setting("version_content", ""))
				.put("apkUrl", baseUrl() + "download/app.apk");
	}

	private JSONObject regist(JSONObject p) throws JSONException {
		String uid = str(p, "mobileUid");
		if (uid.isEmpty()) {
			return message(-1, "注册失败：缺少设备标识");
		}
		if (users.containsKey(uid)) {
			return message(1, "该设备已注册");
		}
		if (!Boolean.parseBoolean(setting("regist_open", "true"))) {
			return message(-1, "暂停新用户注册");
		}
		int days = parseInt(str(p, "freeUseDay"), -1);
		if (days < 0) {
			days = intSetting("free_use_days", 60);
		}
		addUser(uid, System.currentTimeMillis() + days * DAY);
		return message(1, "注册成功");
	}

	private JSONObject userinfo(JSONObject p) throws JSONException {
		User user = users.get(str(p, "mobileUid"));
		if (user == null) {
			return status(0);
		}
		long now = System.currentTimeMillis();
		return status(1)
				.put("userType", user.type)
				.put("expireDate", DATE.format(Instant.ofEpochMilli(user.expiry)))
				.put("validTime", String.valueOf(daysLeft(user, now)))
				.put("userName", user.name)
				.put("userPwd", user.password)
				.put("expire_timestamp", String.valueOf(user.expiry / 1000))
				.put("now_timestamp", String.valueOf(now / 1000))
				.put("fingerprint", fingerprints.getOrDefault(user.mobileUid, ""));
	}

	/** The report has no mobileUid: the app puts it into the info as Android_id. */
	private JSONObject device(JSONObject p) throws JSONException {
		JSONObject info;
		try {
			info = new JSONObject(str(p, "info"));
		} catch (JSONException e) {
			return message(-1, "设备信息格式错误");
		}
		String uid = info.optString("Android_id");
		if (!uid.isEmpty() && info.has("Fingerprint")) {
			fingerprints.put(uid, info.optString("Fingerprint"));
		}
		return message(0, "ok");
	}

	private JSONObject server(JSONObject p) throws JSONException {
		User user = byName(str(p, "username"));
		if (user == null) {
			return message(-1, "用户不存在");
		}
		if (daysLeft(user, System.currentTimeMillis()) <= 0) {
			return message(-2, "您的账户已到期，请充值");
		}
		JSONArray ips = new JSONArray();
		for (String ip : list("vpn_servers", "127.0.0.1")) {
			ips.put(ip);
		}
		return message(1, "ok")
				.put("serverIp", ips.toString())
				.put("serverCertUrl", baseUrl() + "cert/caCert.der");
	}

	private JSONObject notice() throws IOException, JSONException {
		Path file = Paths.get(setting("notices_file", DATA.resolve("notices.json").toString()));
		JSONArray items = new JSONArray();
		JSONArray all = Files.exists(file) ? new JSONObject(Files.readString(file, UTF_8)).optJSONArray("items") : null;
		for (int i = 0; all != null && i < all.length(); i++) {
			JSONObject item = all.getJSONObject(i);
			items.put(new JSONObject()
					.put("title", item.optString("title"))
					.put("content", item.optString("content"))
					.put("next", item.optInt("next", 1)));
		}
		return new JSONObject().put("notice", items.length()).put("items", items);
	}

	private JSONObject charge(JSONObject p) throws JSONException {
		String name = str(p, "username");
		String code = str(p, "chargeCode");
		User user = byName(name);
		if (user == null) {
			return message(0, "用户不存在");
		}
		if (code.isEmpty()) {
			return message(0, "充值卡号为空");
		}
		if (usedCodes.contains(code)) {
			return message(0, "该充值卡已使用");
		}
		if (!chargeAccepted(name, code)) {
			return message(0, "充值卡无效或未付款");
		}
		usedCodes.add(code);
		user.expiry = Math.max(user.expiry, System.currentTimeMillis()) + intSetting("charge_days", 90) * DAY;
		user.type = "vip";
		return message(1, "充值成功");
	}

	private boolean refused(InetAddress caller) {
		for (String range : list("refused_ranges", "198.51.100.0/24")) {
			if (inRange(caller, range)) {
				return true;
			}
		}
		return false;
	}

	/** Whether the address lies in the CIDR range ("a.b.c.d/n"; a bare address is one host). */
	static boolean inRange(InetAddress address, String cidr) {
		String[] parts = cidr.split("/", 2);
		try {
			byte[] net = InetAddress.getByName(parts[0].trim()).getAddress();
			byte[] a = address.getAddress();
			int bits = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : net.length * 8;
			if (net.length != a.length) {
				return false;
			}
			for (int i = 0; i < net.length; i++) {
				int n = Math.max(0, Math.min(8, bits - i * 8));
				if (((net[i] ^ a[i]) & (0xff00 >> n) & 0xff) != 0) {
					return false;
				}
			}
			return true;
		} catch (IOException | NumberFormatException e) {
			System.err.println("ApiServer: bad range in refused_ranges: " + cidr);
			return false;
		}
	}

	private User addUser(String mobileUid, long expiry) {
		String name;
		do {
			name = String.valueOf(10_000_000 + random.nextInt(90_000_000));
		} while (byName(name) != null);
		byte[] secret = new byte[4];
		random.nextBytes(secret);
		String password = HexFormat.of().formatHex(secret);
		User user = new User(mobileUid, name, password, expiry);
		users.put(mobileUid, user);
		return user;
	}

	private User byName(String name) {
		for (User user : users.values()) {
			if (user.name.equals(name)) {
				return user;
			}
		}
		return null;
	}

	/** Whole days left, rounded up; 0 once expired. */
	static long daysLeft(User user, long now) {
		long left = user.expiry - now;
		return left <= 0 ? 0 : (left + DAY - 1) / DAY;
	}

	/** An unsigned APK: a zip with a text manifest and a placeholder classes.dex. */
	private byte[] buildApk() throws IOException {
		String manifest = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
				+ "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\"\n"
				+ "\tpackage=\"com.briberix.speed\"\n"
				+ "\tandroid:versionCode=\"" + intSetting("version_code", 1) + "\"\n"
				+ "\tandroid:versionName=\"" + setting("version_name", "1.0") + "\" />\n";
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
			zip.write(manifest.getBytes(UTF_8));
			zip.putNextEntry(new ZipEntry("classes.dex"));
			zip.write("dex\n035\0".getBytes(US_ASCII));
		}
		return bytes.toByteArray();
	}

	/**
	 * The params of a request body, {} for an empty body, null for a bad envelope. The MD5 is
	 * checked over the bytes the app hashed, whatever its default charset.
	 */
	static JSONObject openEnvelope(String body) {
		if (body.isBlank()) {
			return new JSONObject();
		}
		try {
			String data = formField(body, "data");
			if (data == null) {
				return null;
			}
			byte[] plain = Rc4.HloveyRC4(Base64.getMimeDecoder().decode(data), KEY);
			int n = plain == null ? 0 : plain.length;
			if (n < 8 + 2 + 32 || !new String(plain, 0, 8, US_ASCII).matches("01[0-9]{6}")) {
				return null;
			}
			byte[] json = Arrays.copyOfRange(plain, 8, n - 32);
			String sum = new String(plain, n - 32, 32, US_ASCII);
			if (!sum.equalsIgnoreCase(HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(json)))) {
				return null;
			}
			return new JSONObject(new String(json, UTF_8));
		} catch (Exception e) { // Base64, RC4 output, MD5 or JSON: a bad envelope
			return null;
		}
	}

	/** The answer envelope: Base64 of RC4(6 random digits + JSON). */
	private String seal(JSONObject answer) {
		String plain = String.format("%06d", random.nextInt(1_000_000)) + answer;
		return Base64.getEncoder().encodeToString(Rc4.HloveyRC4(plain.getBytes(UTF_8), KEY));
	}

	static String formField(String body, String name) {
		for (String pair : body.trim().split("&")) {
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8);
			if (key.equals(name)) {
				return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8);
			}
		}
		return null;
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		if (type != null) {
			ex.getResponseHeaders().set("Content-Type", type);
		}
		if (body != null && ex.getRequestMethod().equals("HEAD")) {
			ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
			body = null;
		}
		boolean empty = body == null || body.length == 0;
		ex.sendResponseHeaders(code, empty ? -1 : body.length);
		if (!empty) {
			ex.getResponseBody().write(body);
		}
	}

	private static JSONObject status(int status) throws JSONException {
		return new JSONObject().put("status", status);
	}

	private static JSONObject message(int status, String message) throws JSONException {
		return status(status).put("message", message);
	}

	/** A param as text; missing and JSON null read as "". */
	private static String str(JSONObject p, String key) {
		Object value = p.opt(key);
		return value == null || JSONObject.NULL.equals(value) ? "" : value.toString().trim();
	}

	private static int parseInt(String text, int fallback) {
		try {
			return Integer.parseInt(text.trim());
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	private String setting(String key, String fallback) {
		return settings.getProperty(key, fallback).trim();
	}

	private int intSetting(String key, int fallback) {
		return parseInt(setting(key, String.valueOf(fallback)), fallback);
	}

	private List<String> list(String key, String fallback) {
		List<String> items = new ArrayList<>();
		for (String item : setting(key, fallback).split(",")) {
			if (!item.isBlank()) {
				items.add(item.trim());
			}
		}
		return items;
	}

	public static void main(String[] args) {
		Properties overrides = new Properties();
		for (String arg : args) {
			int eq = arg.indexOf('=');
			if (eq > 0) {
				overrides.setProperty(arg.substring(0, eq), arg.substring(eq + 1));
			}
		}
		ApiServer server = new ApiServer(overrides);
		server.verbose = true;
		server.startServer();
		Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
		System.out.println("API server stand-in: " + server.baseUrl() + " and http://localhost:" + API_PORT + "/api/");
		System.out.println("Speed probe: http://" + HOST + ":" + PROBE_PORT + "/test.file");
	}
}
