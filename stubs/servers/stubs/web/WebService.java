/*
 * Stand-in for the app's web service: every URL that the app names (hosts under .example, http on
 * ports 80 and 8031, https on 443; stubs/hosts maps them all to 127.0.0.1). It keeps accounts,
 * sessions, devices, SIM boxes, orders, addresses, bookings, bills and data use in memory and
 * answers each path (Routes) with the JSON fields its callers read. The reference data it starts
 * with (countries, areas, currencies, products, cities ...) is read from stubs/web-data.json.
 * Two static calls stand in for parties outside the app: notifyPaid (a payment provider's notice
 * that an order was paid) and recordUse (a device's report of the data it carried).
 */
package stubs.web;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class WebService {
	static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
	static final long DAY = 24L * 3600 * 1000, MB = 1024L * 1024;
	static final Object LOCK = new Object();
	static final Random RND = new Random();
	private static final Pattern SID = Pattern.compile("JSESSIONID=([0-9a-f]+)");
	private static boolean started;

	static JsonObject data;
	static final List<User> users = new ArrayList<User>();
	static final Map<String, User> sessions = new HashMap<String, User>(); // null: not logged in
	static final Map<String, String> codes = new HashMap<String, String>();
	static final Map<String, Long> mailSent = new HashMap<String, Long>();
	static final List<Map<String, Object>> orders = new ArrayList<Map<String, Object>>();
	static final Set<String> cleartext = new TreeSet<String>();
	static int ids = 1000;

	static final class User {
		int id = ++ids, sex, vip;
		String auth = token(), phone = "", email = "", pwd = "", seq = "", speed = "limit";
		String nameBefore = "", nameAfter = "", contact = "", addr = "", selfCode = "";
		BigDecimal money = BigDecimal.ZERO;
		final List<Map<String, Object>> addrs = new ArrayList<Map<String, Object>>(),
				packs = new ArrayList<Map<String, Object>>(), bills = new ArrayList<Map<String, Object>>(),
				uses = new ArrayList<Map<String, Object>>(), preorders = new ArrayList<Map<String, Object>>(),
				yuding = new ArrayList<Map<String, Object>>(), boxes = new ArrayList<Map<String, Object>>();
	}

	interface H {
		Object run(Req r) throws Exception;
	}

	static final class Req {
		final String path, sid;
		final Map<String, String> p;
		User user;

		Req(String path, Map<String, String> p, String sid) {
			this.path = path;
			this.p = p;
			this.sid = sid;
		}

		String s(String k) {
			String v = p.get(k);
			return v == null ? "" : v.trim();
		}

		int i(String k) {
			try {
				return Integer.parseInt(s(k));
			} catch (NumberFormatException e) {
				return 0;
			}
		}

		long l(String k) {
			try {
				return Long.parseLong(s(k));
			} catch (NumberFormatException e) {
				return 0;
			}
		}
	}

	/** Starts the service once per JVM on 127.0.0.1:80 and :8031 (http) and :443 (https). */
	public static synchronized void start() {
		if (started) {
			return;
		}
		try {
			data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(
					System.getProperty("stubs.webdata", "stubs/web-data.json"))), StandardCharsets.UTF_8))
					.getAsJsonObject();
			listen(HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0));
			listen(HttpServer.create(new InetSocketAddress("127.0.0.1", 8031), 0));
			File ks = new File(System.getProperty("stubs.keystore", "target/stubs.jks"));
			char[] pw = "changeit".toCharArray();
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(KeyStore.getInstance(ks, pw), pw);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			listen(https);
			started = true;
		} catch (Exception e) {
			throw new IllegalStateException("web service stand-in could not start", e);
		}
	}

	private static void listen(HttpServer server) {
		server.createContext("/", WebService::serve);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stub-web");
			t.setDaemon(true);
			return t;
		}));
		server.start();
	}

	/**
	 * The paths that came over plain http with a session cookie, an authorize_id or a password, or
	 * that tell where the newest app or firmware is to be downloaded.
	 */
	public static Set<String> cleartext() {
		synchronized (LOCK) {
			return new TreeSet<String>(cleartext);
		}
	}

	/** The last code sent to a phone number or e-mail address (register, reset), or null. */
	public static String lastCode(String account) {
		synchronized (LOCK) {
			return codes.get(account);
		}
	}

	/** The payment provider's notice: the order (its order_id or id) is paid. False if unknown or not open. */
	public static boolean notifyPaid(String order) {
		synchronized (LOCK) {
			for (Map<String, Object> o : orders) {
				if (order.equals(o.get("order_id")) || order.equals(String.valueOf(o.get("id")))) {
					return settle(o);
				}
			}
			return false;
		}
	}

	/** The order_id of the account's newest order, as the provider that was handed it knows it; null if none. */
	public static String lastOrder(String account) {
		synchronized (LOCK) {
			User u = byAccount(account);
			for (Map<String, Object> o : orders) {
				if (u != null && o.get("uid").equals(u.id)) {
					return (String) o.get("order_id");
				}
			}
			return null;
		}
	}

	/** The device's report: SN seq carried bytes on network plmn (MCC+MNC) between begin and end (ms). */
	public static boolean recordUse(String seq, String plmn, long bytes, long begin, long end) {
		synchronized (LOCK) {
			User u = bySeq(seq);
			if (u == null) {
				return false;
			}
			JsonObject c = find("countries", "id", plmn.length() >= 3 ? plmn.substring(0, 3) : plmn);
			if (c == null) {
				c = arr("countries").get(0).getAsJsonObject();
			}
			long over = consume(u, bytes);
			BigDecimal fee = new BigDecimal(str(c, "mb_price")).multiply(BigDecimal.valueOf(over))
					.divide(BigDecimal.valueOf(MB), 2, RoundingMode.HALF_UP);
			if (fee.signum() > 0) {
				u.money = u.money.subtract(fee);
				bill(u, 1, str(c, "zh_name"), "流量费用", fee);
			}
			u.uses.add(J("ops", str(c, "id"), "z_country", str(c, "zh_name"), "e_country", str(c, "en_name"),
					"date_begin", begin, "date_end", end, "size", "" + bytes, "money", m(fee)));
			return true;
		}
	}

	public static boolean recordUse(String seq, String plmn, long bytes) {
		long now = System.currentTimeMillis();
		return recordUse(seq, plmn, bytes, now - 600000, now);
	}

	// ---- HTTP ----

	private static void serve(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
			Map<String, String> p = new HashMap<String, String>();
			form(ex.getRequestURI().getRawQuery(), p);
			form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
			String cookie = ex.getRequestHeaders().getFirst("Cookie");
			Matcher sm = SID.matcher(cookie == null ? "" : cookie);
			String sid = sm.find() ? sm.group(1) : null;
			Object out;
			synchronized (LOCK) {
				if (sid == null || !sessions.containsKey(sid)) {
					sid = token();
					sessions.put(sid, null);
					ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + sid + "; Path=/");
				}
				if (!(ex instanceof HttpsExchange) && (cookie != null || p.containsKey("authorize_id")
						|| p.containsKey("passwd") || p.containsKey("pwd") || path.equals("androidappversion")
						|| path.startsWith("firmware/"))) {
					cleartext.add(path);
				}
				Req r = new Req(path, p, sid);
				r.user = byAuth(r.s("authorize_id"));
				if (r.user == null) {
					r.user = sessions.get(sid);
				} else if (sessions.get(sid) == null) {
					sessions.put(sid, r.user);
				}
				H h = Routes.T.get(path);
				if (h == null) {
					out = Routes.file(path);
				} else if (path.startsWith("app/") && r.user == null) {
					out = err(403);
				} else {
					out = h.run(r);
				}
			}
			byte[] b;
			String type;
			if (out instanceof byte[]) {
				b = (byte[]) out;
				type = path.endsWith(".png") ? "image/png" : "application/octet-stream";
			} else if (out instanceof String) {
				b = ((String) out).getBytes(StandardCharsets.UTF_8);
				type = (((String) out).startsWith("<") ? "text/html" : "text/plain") + "; charset=utf-8";
			} else {
				b = GSON.toJson(out == null ? J("code", 404, "message", "no such path: " + path) : out)
						.getBytes(StandardCharsets.UTF_8);
				type = "application/json; charset=utf-8";
			}
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(out == null ? 404 : 200, b.length);
			OutputStream os = ex.getResponseBody();
			os.write(b);
			os.close();
		} catch (Exception e) {
			e.printStackTrace();
			try {
				ex.sendResponseHeaders(500, -1);
			} catch (Exception ignored) {
			}
		} finally {
			ex.close();
		}
	}

	private static void form(String s, Map<String, String> p) throws Exception {
		if (s == null) {
			return;
		}
		for (String kv : s.split("&")) {
			int e = kv.indexOf('=');
			if (kv.isEmpty() || e == 0) {
				continue;
			}
			String k = e < 0 ? kv : kv.substring(0, e), v = e < 0 ? "" : kv.substring(e + 1);
			p.put(decode(k), decode(v));
		}
	}

	private static String decode(String s) throws Exception {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (IllegalArgumentException e) {
			return s; // a value the app did not encode
		}
	}

	// ---- JSON helpers ----

	static Map<String, Object> J(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i + 1 < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	static Map<String, Object> ok(Object response) {
		return J("code", 200, "response", response);
	}

	static Map<String, Object> err(Object message) {
		return J("code", 500, "message", message);
	}

	static JsonArray arr(String key) {
		return data.getAsJsonArray(key);
	}

	static JsonObject find(String key, String field, String value) {
		for (JsonElement e : arr(key)) {
			if (e.getAsJsonObject().has(field) && e.getAsJsonObject().get(field).getAsString().equals(value)) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	static String str(JsonObject o, String f) {
		return o.has(f) ? o.get(f).getAsString() : "";
	}

	static <T> List<T> page(List<T> all, int page) {
		page = Math.max(0, page);
		return new ArrayList<T>(all.subList(Math.min(all.size(), page * 20), Math.min(all.size(), page * 20 + 20)));
	}

	static String m(BigDecimal v) {
		return v.setScale(2, RoundingMode.HALF_UP).toPlainString();
	}

	static String token() {
		return Long.toHexString(RND.nextLong() & Long.MAX_VALUE) + Long.toHexString(System.nanoTime());
	}

	static String md5(String s) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	// ---- state helpers ----

	static User byAuth(String auth) {
		for (User u : users) {
			if (!auth.isEmpty() && u.auth.equals(auth)) {
				return u;
			}
		}
		return null;
	}

	static User bySeq(String seq) {
		for (User u : users) {
			if (!seq.isEmpty() && u.seq.equalsIgnoreCase(seq)) {
				return u;
			}
		}
		return null;
	}

	/** The data-speed setting of an account: "limit", "auto" or "auto:begin-end" (ms); null if unknown. */
	public static String speed(String account) {
		synchronized (LOCK) {
			User u = byAccount(account);
			return u == null ? null : u.speed;
		}
	}

	static User byAccount(String name) {
		for (User u : users) {
			if (!name.isEmpty() && (name.equals(u.phone) || name.equalsIgnoreCase(u.email) || name.equals(u.nameAfter))) {
				return u;
			}
		}
		return null;
	}

	static User byId(Object id) {
		for (User u : users) {
			if (String.valueOf(u.id).equals(String.valueOf(id))) {
				return u;
			}
		}
		return null;
	}

	static Map<String, Object> byKey(List<Map<String, Object>> list, String key, Object v) {
		for (Map<String, Object> o : list) {
			if (String.valueOf(o.get(key)).equals(String.valueOf(v))) {
				return o;
			}
		}
		return null;
	}

	static String newCode(String account) {
		String c = String.format("%06d", RND.nextInt(1000000));
		codes.put(account, c);
		return c;
	}

	static void bill(User u, int flag, String ops, String title, BigDecimal num) {
		long now = System.currentTimeMillis();
		u.bills.add(0, J("ops", ops, "flag", flag, "ch_time", now, "num", m(num), "title", title, "ops_time", now));
	}

	static void addPack(User u, String title, long mb, int days) {
		long now = System.currentTimeMillis();
		u.packs.add(J("type", title, "active_time", now, "end_time", now + days * DAY, "size", mb + "MB",
				"used", "0.00MB", "active", "1", "size_b", mb * MB, "used_b", 0L));
	}

	static long remaining(User u) {
		long left = 0, now = System.currentTimeMillis();
		for (Map<String, Object> p : u.packs) {
			if ((Long) p.get("end_time") > now) {
				left += (Long) p.get("size_b") - (Long) p.get("used_b");
			}
		}
		return left;
	}

	/** Takes bytes from the live packages; returns what they could not cover. */
	static long consume(User u, long bytes) {
		long now = System.currentTimeMillis();
		for (Map<String, Object> p : u.packs) {
			long used = (Long) p.get("used_b"), take = Math.min(bytes, (Long) p.get("size_b") - used);
			if ((Long) p.get("end_time") > now && take > 0) {
				p.put("used_b", used + take);
				p.put("used", String.format("%.2fMB", (used + take) / (double) MB));
				bytes -= take;
			}
		}
		return bytes;
	}

	static Map<String, Object> userData(User u) {
		return J("id", u.id, "authorize_id", u.auth, "name", u.nameAfter.isEmpty() ? u.phone + u.email : u.nameAfter,
				"phone", u.phone.isEmpty() ? u.email : u.phone, "email", u.email, "money", m(u.money),
				"is_vip", u.vip, "seq", u.seq, "flow", String.format("%.2fMB", remaining(u) / (double) MB),
				"packages_info", u.packs);
	}

	// ---- orders and payment ----

	static Map<String, Object> order(User u, String kind, String title, BigDecimal money, Object... extra) {
		Map<String, Object> o = J("id", ++ids, "order_id", "IM" + System.currentTimeMillis() + ids, "kind", kind,
				"uid", u.id, "title", title, "model", title, "money", m(money), "time", System.currentTimeMillis(),
				"flag", 0, "num", 1);
		for (int i = 0; i + 1 < extra.length; i += 2) {
			o.put((String) extra[i], extra[i + 1]);
		}
		orders.add(0, o);
		return o;
	}

	/** Marks an open order paid and gives what was bought. */
	static boolean settle(Map<String, Object> o) {
		if (!Integer.valueOf(0).equals(o.get("flag"))) {
			return false;
		}
		o.put("flag", 1);
		User u = byId(o.get("uid"));
		BigDecimal money = new BigDecimal((String) o.get("money"));
		String kind = (String) o.get("kind");
		if (kind.equals("recharge")) {
			u.money = u.money.add(money);
			bill(u, 0, "", (String) o.get("title"), money);
			return true;
		}
		if (kind.equals("package") || kind.equals("vip")) {
			addPack(u, (String) o.get("title"), ((Number) o.get("size_mb")).longValue(), (Integer) o.get("days"));
			if (kind.equals("vip")) {
				u.vip = 1;
			}
		} else if (kind.equals("preorder")) {
			Map<String, Object> p = byKey(u.preorders, "id", o.get("ref"));
			if (p != null) {
				p.put("flag", 1);
			}
		}
		bill(u, 1, "", (String) o.get("title"), money);
		return true;
	}

	static boolean payFromBalance(User u, Map<String, Object> o) {
		BigDecimal money = new BigDecimal((String) o.get("money"));
		if (u.money.compareTo(money) < 0) {
			return false;
		}
		u.money = u.money.subtract(money);
		return settle(o);
	}

	/** What a payment method needs to pay an order: 0 Alipay order text, 1 WeChat request, 2 PayPal amount. */
	static Object payInfo(Map<String, Object> o, int type, String coin, boolean wxAsText) throws Exception {
		String no = (String) o.get("order_id");
		if (type == 0) {
			return "partner=\"imifi\"&out_trade_no=\"" + no + "\"&subject=\"" + o.get("title") + "\"&total_fee=\""
					+ o.get("money") + "\"&service=\"mobile.securitypay.pay\"&sign=\"" + md5(no + o.get("money")) + "\"";
		}
		if (type == 1) {
			Map<String, Object> wx = J("appId", "wximifi", "partnerId", "imifi", "prepayId", "wx" + no,
					"nonce_str", token(), "timeStamp", System.currentTimeMillis() / 1000, "sign", md5(no + o.get("money")));
			return wxAsText ? GSON.toJson(wx) : wx;
		}
		JsonObject rate = find("currencies", "currency", coin);
		if (rate == null) {
			rate = find("currencies", "currency", "CNY");
		}
		BigDecimal v = new BigDecimal((String) o.get("money")).multiply(new BigDecimal(str(rate, "exchange_rate")))
				.setScale(rate.get("digit").getAsInt(), RoundingMode.HALF_UP);
		return J("order_id", no, "money", v.toPlainString(), "currency", str(rate, "currency"));
	}
}
