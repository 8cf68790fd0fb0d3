// Stand-in replacement of the app's API server, for the tests and the start command: a JDK
// HttpsServer on port 443 of the address the hosts file gives m.api-host.example (127.0.0.1), answering https://{m.api-host,m.service,m.driver-app}.example/api/data.php
// (form field "type") and the web pages get_web names, from in-memory state. No canned answers:
// every reply is computed from the request and the state. Java 17, JDK only, no Android classes.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

	static final String API = "https://m.api-host.example";
	static final String WEB = "https://m.service.example";
	static final long CODE_LIFE = 5 * 60 * 1000L; // 验证码有效期

	static HttpsServer server;
	static final Random random = new Random();

	// 状态: 每条记录是一个 Map, 直接按 JSON 写出
	static Map<String, Map<String, Object>> users = new LinkedHashMap<>(); // mobile -> user
	/**
	 * These static maps are the server's whole state: it is held only in memory, nothing is
	 * written to disk, and it is lost when the JVM exits or reset() is called.
	 */
	static Map<String, Map<String, Object>> tokens = new HashMap<>(); // token -> user
	static Map<String, String> codes = new HashMap<>(); // mobile -> code
	static Map<String, Long> codeTimes = new HashMap<>(); // mobile -> sent at
	static Map<Integer, List<Map<String, Object>>> templates = new HashMap<>(); // user id -> templates
	static Map<Integer, List<Map<String, Object>>> customers = new HashMap<>(); // user id -> customers
	static Map<Integer, Map<String, Object>> orders = new LinkedHashMap<>(); // id -> order
	static List<byte[]> uploads = new ArrayList<>();
	static int seq; // ids of users, templates, customers and orders
	static String latestVersion; // null: the version the app reports is the latest
	static int nextStatus; // 测试钩子: 下一个 API 请求的 HTTP 状态, 0 = 正常回答
	static String nextBody;
	static String nextType; // 钩子只对这个 type 的请求, null = 任何请求

	/** Starts the server once; later calls do nothing. The key store is the trust store the JVM was given. */
	public static synchronized void start() throws Exception {
		if (server != null)
			return;
		String jks = System.getProperty("javax.net.ssl.trustStore", "target/server.jks");
		char[] pw = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
		KeyStore ks = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(jks)) {
			ks.load(in, pw);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pw);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("m.api-host.example"), 443), 0);
		s.setHttpsConfigurator(new HttpsConfigurator(ssl));
		s.createContext("/", StubServer::handle);
		s.start();
		server = s;
		System.out.println("stub server: https://" + s.getAddress().getAddress().getHostAddress() + ":443 (" + jks + ")");
	}

	/** Forgets every user, token, code, template, customer, order and upload. */
	public static synchronized void reset() {
		users.clear();
		tokens.clear();
		codes.clear();
		codeTimes.clear();
		templates.clear();
		customers.clear();
		orders.clear();
		uploads.clear();
		seq = 0;
		latestVersion = null;
		nextStatus = 0;
		nextType = null;
	}

	/** The last SMS code sent to mobile, or null. */
	public static synchronized String lastCode(String mobile) {
		return codes.get(mobile);
	}

	/** A copy of the user record (with the server's own keys: owner_id, yongjin, audit_status), or null. */
	public static synchronized Map<String, Object> user(String mobile) {
		Map<String, Object> u = users.get(mobile);
		return u == null ? null : new LinkedHashMap<>(u);
	}

	/** A copy of the order record (status, can_cancel, push_type, driver, the booking fields), or null. */
	public static synchronized Map<String, Object> order(int id) {
		Map<String, Object> o = orders.get(id);
		return o == null ? null : new LinkedHashMap<>(o);
	}

	/** What the driver side does: COMING with the driver's mobile, BAO when done, CANCEL. */
	public static synchronized void setOrderStatus(int id, String status, String driverMobile) {
		Map<String, Object> o = orders.get(id);
		setStatus(o, status);
		if (driverMobile != null)
			o.put("driver", driverMobile);
	}

	/** Test hook: the order's create_time (seconds), e.g. to put it on another day. */
	public static synchronized void setOrderTime(int id, long createTime) {
		orders.get(id).put("create_time", createTime);
	}

	/** The version update_version offers; null: the version the app reports. */
	public static synchronized void setLatestVersion(String version) {
		latestVersion = version;
	}

	/** Test hook: the next API request gets this HTTP status and body instead of its answer, once. */
	public static synchronized void nextReply(int status, String body) {
		nextReply(null, status, body);
	}

	/** Test hook: the next API request of this type gets this HTTP status and body instead of its answer, once. */
	public static synchronized void nextReply(String type, int status, String body) {
		nextType = type;
		nextStatus = status;
		nextBody = body;
	}

	/** Test hook: stops the server (no connection) until start() is called again. */
	public static synchronized void stop() {
		server.stop(0);
		server = null;
	}

	public static void main(String[] args) throws Exception {
		start();
	}

	// ---- HTTP ----

	static void handle(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getPath();
			byte[] body = ex.getRequestBody().readAllBytes();
			String ctype = ex.getRequestHeaders().getFirst("Content-Type");
			Map<String, String> p = new LinkedHashMap<>();
			Map<String, byte[]> files = new LinkedHashMap<>();
			parseForm(ex.getRequestURI().getRawQuery(), p);
			if (ctype != null && ctype.startsWith("multipart/form-data"))
				parseMultipart(body, ctype, p, files);
			else
				parseForm(new String(body, StandardCharsets.UTF_8), p);
			byte[] out;
			String outType = "application/json; charset=utf-8";
			int status = 200;
			synchronized (StubServer.class) {
				if (path.equals("/api/data.php") && nextStatus != 0 && (nextType == null || nextType.equals(p.get("type")))) {
					status = nextStatus;
					out = nextBody.getBytes(StandardCharsets.UTF_8);
					nextStatus = 0;
				} else if (path.equals("/api/data.php")) {
					String reply = json(api(p, files));
					System.out.println("stub server: " + p.get("type") + " -> " + reply);
					out = reply.getBytes(StandardCharsets.UTF_8);
				} else if (path.startsWith("/upload/")) {
					out = upload(path);
					outType = "image/jpeg";
				} else if (path.startsWith("/banner/")) {
					out = banner(path);
					outType = "image/png";
				} else if (path.startsWith("/app/")) {
					out = apk(path);
					outType = "application/vnd.android.package-archive";
				} else {
					String html = web(ex.getRequestMethod().equals("POST"), path, p);
					if (html != null && html.startsWith("redirect:")) {
						ex.getResponseHeaders().add("Location", html.substring(9));
						ex.sendResponseHeaders(302, -1);
						ex.close();
						return;
					}
					out = html == null ? null : html.getBytes(StandardCharsets.UTF_8);
					outType = "text/html; charset=utf-8";
				}
			}
			if (out == null) {
				ex.sendResponseHeaders(404, -1);
			} else {
				ex.getResponseHeaders().add("Content-Type", outType);
				ex.sendResponseHeaders(status, out.length);
				ex.getResponseBody().write(out);
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				ex.sendResponseHeaders(500, -1);
			} catch (Exception ignored) {
			}
		}
		ex.close();
	}

	/** a=1&b=2 into p; the first value of a repeated name wins (the command's own type comes first). */
	static void parseForm(String s, Map<String, String> p) {
		if (s == null || s.isEmpty())
			return;
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8);
			String v = i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8);
			p.putIfAbsent(k, v);
		}
	}

	/** Text parts into p, parts with a filename (the images) into files. */
	static void parseMultipart(byte[] body, String ctype, Map<String, String> p, Map<String, byte[]> files) {
		String b = ctype.substring(ctype.indexOf("boundary=") + 9).replace("\"", "");
		int semi = b.indexOf(';');
		if (semi >= 0)
			b = b.substring(0, semi);
		byte[] delim = ("--" + b).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length + 2; // 跳过 \r\n
			int next = indexOf(body, delim, start);
			if (next < 0)
				break;
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			byte[] data = Arrays.copyOfRange(body, headEnd + 4, next - 2);
			String name = attr(head, "name");
			String filename = attr(head, "filename");
			if (filename != null)
				files.put(name, data);
			else
				p.putIfAbsent(name, new String(data, StandardCharsets.UTF_8));
			pos = next;
		}
	}

	static String attr(String head, String name) {
		int i = head.indexOf(" " + name + "=\"");
		if (i < 0)
			i = head.indexOf(";" + name + "=\"");
		if (i < 0)
			return null;
		int s = i + name.length() + 3;
		return head.substring(s, head.indexOf('"', s));
	}

	static int indexOf(byte[] a, byte[] b, int from) {
		outer: for (int i = from; i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++)
				if (a[i + j] != b[j])
					continue outer;
			return i;
		}
		return -1;
	}

	// ---- JSON ----

	static String json(Object o) {
		StringBuilder sb = new StringBuilder();
		json(o, sb);
		return sb.toString();
	}

	static void json(Object o, StringBuilder sb) {
		if (o == null) {
			sb.append("null");
		} else if (o instanceof Map) {
			sb.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				if (!first)
					sb.append(',');
				first = false;
				json(String.valueOf(e.getKey()), sb);
				sb.append(':');
				json(e.getValue(), sb);
			}
			sb.append('}');
		} else if (o instanceof Collection) {
			sb.append('[');
			boolean first = true;
			for (Object x : (Collection<?>) o) {
				if (!first)
					sb.append(',');
				first = false;
				json(x, sb);
			}
			sb.append(']');
		} else if (o instanceof Number || o instanceof Boolean) {
			sb.append(o);
		} else {
			sb.append('"');
			for (char c : o.toString().toCharArray()) {
				if (c == '"' || c == '\\')
					sb.append('\\').append(c);
				else if (c < 0x20)
					sb.append(String.format("\\u%04x", (int) c));
				else
					sb.append(c);
			}
			sb.append('"');
		}
	}

	/** A map from key, value pairs, in order. */
	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	static Map<String, Object> ok(String msg) {
		return map("code", 200, "error", msg, "time", now());
	}

	static Map<String, Object> fail(int code, String msg) {
		return map("code", code, "error", msg, "time", now());
	}

	// ---- API ----

	static Map<String, Object> api(Map<String, String> p, Map<String, byte[]> files) {
		String type = p.getOrDefault("type", "");
		switch (type) {
		case "get_code":
			return getCode(p);
		case "user_login":
			return login(p);
		case "shangjia_types": {
			Map<String, Object> r = ok("");
			r.put("types", List.of(map("name", "1", "value", "餐馆"), map("name", "2", "value", "酒店"),
					map("name", "3", "value", "KTV"), map("name", "4", "value", "酒吧"), map("name", "5", "value", "其他")));
			return r;
		}
		case "update_version":
			return version(p);
		}
		// 以下都要登录: uid 是当前的 token
		Map<String, Object> u = tokens.get(p.get("uid"));
		if (u == null)
			return fail(8010, "登录已过期，请重新登录");
		Map<String, Object> a = acct(u);
		int aid = (Integer) a.get("id");
		List<Map<String, Object>> ts = templates.computeIfAbsent(aid, k -> new ArrayList<>());
		List<Map<String, Object>> cs = customers.computeIfAbsent(aid, k -> new ArrayList<>());
		Map<String, Object> r = ok("");
		switch (type) {
		case "replace_phone": {
			String mobile = p.getOrDefault("mobile", "");
			String bad = checkCode(mobile, p.get("verifycode"));
			if (bad != null)
				return fail(1002, bad);
			if (users.containsKey(mobile))
				return fail(1004, "该手机号已被注册");
			users.remove(u.get("mobile"));
			u.put("mobile", mobile);
			if (!"".equals(u.get("sub_mobile")))
				u.put("sub_mobile", mobile);
			users.put(mobile, u);
			r.put("error", "手机号已更换");
			r.put("user", userJson(u));
			return r;
		}
		case "user_edit":
			for (String k : new String[] { "fanli_type", "name", "address", "company", "company_id", "id_card", "recommender" })
				if (p.containsKey(k))
					u.put(k, p.get(k));
			if (p.containsKey("lat"))
				u.put("address_lat", dbl(p.get("lat")));
			if (p.containsKey("lng"))
				u.put("address_lng", dbl(p.get("lng")));
			if (!"".equals(u.get("fanli_type")))
				u.put("create_from", "UNION"); // 资料已完善, 下次登录直接进主页
			if ("daijia".equals(u.get("fanli_type")))
				u.put("daijia_type", "own"); // 代驾公司: "我的司机"下单的推送方式
			r.put("error", "保存成功");
			r.put("user", userJson(u));
			return r;
		case "upload_avatar": {
			if (files.isEmpty())
				return fail(1010, "没有收到图片");
			uploads.add(files.values().iterator().next());
			String img = WEB + "/upload/" + uploads.size() + ".jpg";
			u.put("avatar", img);
			r.put("img", img);
			return r;
		}
		case "default_template":
			r.put("prices_config", defaultTemplate());
			r.put("modeType", MODE_TYPES);
			r.put("default_modetype", MODE_TYPES.get(0));
			return r;
		case "template_view":
			r.put("prices_config", ts);
			r.put("djx", "每单含代驾险2元");
			return r;
		case "price_template":
			return priceTemplate(p, a, ts, r);
		case "keep_template": {
			String id = p.get("template_id");
			if (id != null) {
				if (find(ts, "template_id", id) == null)
					return fail(2003, "计费模板不存在");
				a.put("template_id", id);
			} else if ("".equals(a.get("template_id")) && !ts.isEmpty()) {
				a.put("template_id", ts.get(0).get("template_id"));
			}
			r.put("template_id", a.get("template_id"));
			r.put("url", API + "/web/Rule.html?uid=" + p.get("uid"));
			r.put("user", userJson(u));
			return r;
		}
		case "update_template": {
			String id = p.getOrDefault("template_id", "");
			Map<String, Object> t = find(ts, "template_id", id);
			if (t == null)
				return fail(2003, "计费模板不存在");
			long used = cs.stream().filter(c -> id.equals(c.get("price_template_id"))).count();
			if ("check".equals(p.get("action")))
				return used > 0 ? fail(2004, "有" + used + "个客户正在使用该模板，删除后将改用当前模板") : r;
			if (id.equals(a.get("template_id")))
				return fail(2006, "不能删除正在使用的模板");
			ts.remove(t);
			// 用它的客户改用替换它的新模板, 没有就用当前模板
			Map<String, Object> by = find(ts, "replaces", id);
			for (Map<String, Object> c : cs)
				if (id.equals(c.get("price_template_id")))
					c.put("price_template_id", by != null ? by.get("template_id") : a.get("template_id"));
			return r;
		}
		case "agent_order": {
			String mobile = p.getOrDefault("mobile", "");
			if (!mobile.matches("1\\d{10}"))
				return fail(2011, "请输入正确的客户手机号");
			if (dbl(p.get("lat")) == 0 || dbl(p.get("lng")) == 0)
				return fail(2012, "请选择出发地");
			if (!p.containsKey("one_origin") && find(ts, "template_id", p.getOrDefault("template_id", "")) == null)
				return fail(2003, "请先设置计费模板");
			Map<String, Object> o = map("id", ++seq, "status", "WAITING", "create_time", now(), "can_cancel", true,
					"push_type", p.getOrDefault("push_type", ""), "user_id", aid, "driver", "");
			for (String k : ORDER_FIELDS)
				o.put(k, p.getOrDefault(k, ""));
			orders.put(seq, o);
			System.out.println("stub server: order " + seq + " from " + a.get("mobile") + " for " + mobile);
			r.put("error", "下单成功");
			return r;
		}
		case "order_list": {
			List<Map<String, Object>> list = new ArrayList<>();
			for (Map<String, Object> o : orders.values())
				if (o.get("user_id").equals(aid) && (!p.containsKey("sub_mobile") || p.get("sub_mobile").equals(o.get("sub_mobile"))))
					list.add(0, o); // 新的在前
			int size = Math.max(1, (int) dbl(p.getOrDefault("page_size", "10")));
			int page = Math.max(1, (int) dbl(p.getOrDefault("page", "1")));
			List<Map<String, Object>> rows = new ArrayList<>();
			for (int i = (page - 1) * size; i < Math.min(list.size(), page * size); i++) {
				Map<String, Object> o = list.get(i);
				Map<String, Object> row = map("order", o);
				if (!"".equals(o.get("driver")))
					row.put("partner", map("mobile", o.get("driver")));
				rows.add(row);
			}
			r.put("page", page);
			r.put("page_total", Math.max(1, (list.size() + size - 1) / size));
			r.put("orders", rows);
			return r;
		}
		case "cancel_order": {
			Map<String, Object> o = ownOrder(p, aid);
			if (o == null)
				return fail(2001, "订单不存在");
			if (!(Boolean) o.get("can_cancel"))
				return fail(2002, "订单已结束，不能取消");
			setStatus(o, "CANCEL");
			r.put("error", "订单已取消");
			return r;
		}
		case "push_order": {
			Map<String, Object> o = ownOrder(p, aid);
			if (o == null)
				return fail(2001, "订单不存在");
			if (!"WAITING".equals(o.get("status")))
				return fail(2002, "订单已有司机接单或已结束");
			o.put("push_type", "all");
			r.put("error", "已推送给全部司机");
			return r;
		}
		case "edit_order": {
			Map<String, Object> o = ownOrder(p, aid);
			if (o == null)
				return fail(2001, "订单不存在");
			if (!(Boolean) o.get("can_cancel"))
				return fail(2002, "订单已结束，不能修改");
			for (String k : ORDER_FIELDS)
				if (p.containsKey(k))
					o.put(k, p.get(k));
			r.put("error", "订单已修改");
			r.put("push_msg", "".equals(o.get("driver")) ? "订单已修改，等待司机接单" : "订单已修改，已通知司机" + o.get("driver"));
			return r;
		}
		case "edit_customer":
			if (!"select".equals(p.get("action")))
				return fail(400, "不支持的操作: " + p.get("action"));
			List<Map<String, Object>> list = new ArrayList<>();
			for (Map<String, Object> c : cs) {
				Map<String, Object> t = find(ts, "template_id", (String) c.get("price_template_id"));
				Map<String, Object> cj = new LinkedHashMap<>(c);
				cj.put("price_template_name", t == null ? "" : t.get("name"));
				list.add(cj);
			}
			r.put("page", 1);
			r.put("page_total", 1);
			r.put("customers", list);
			return r;
		case "check_yongjin": {
			int yj = (Integer) a.get("yongjin");
			r.put("yongjin", "" + yj);
			r.put("user_income", "" + (100 - yj));
			r.put("taxi_income", "" + yj);
			r.put("max_yongjin", "80");
			r.put("max_num", MAX_TEMPLATES);
			List<Map<String, Object>> bridge = new ArrayList<>(); // 首页活动轮播图
			for (int i = 1; i <= BANNERS.length; i++)
				bridge.add(map("img", WEB + "/banner/" + i + ".png", "link", ""));
			r.put("bridge", bridge);
			return r;
		}
		case "get_web": {
			String q = "?uid=" + p.get("uid");
			r.put("yongjin", API + "/web/Commission.html" + q);
			r.put("clerk", API + "/web/Employee_manage.html" + q);
			r.put("customer", API + "/web/Customer_manage.html" + q);
			r.put("add_customer", API + "/web/Customer_add.html" + q);
			r.put("more", "员工" + employees(aid).size() + "人，客户" + cs.size() + "个，计费模板" + ts.size() + "个");
			return r;
		}
		case "zd_partner": {
			// 带 audit_status 是审核 (CommandAudit), 否则按手机号查找 (CommandSearch)
			Map<String, Object> t = p.containsKey("audit_status") ? byId((int) dbl(p.get("partner_id"))) : users.get(p.get("mobile"));
			if (t == null)
				return fail(2020, "未找到该合作伙伴");
			if (p.containsKey("audit_status")) {
				t.put("audit_status", p.get("audit_status"));
				r.put("error", "审核已提交");
			}
			r.put("partner", map("id", "" + t.get("id"), "name", t.get("name"), "user_id", "" + t.get("id"),
					"id_card", t.get("id_card"), "audit_status", t.get("audit_status")));
			return r;
		}
		}
		return fail(400, "未知的请求类型: " + type);
	}

	static final List<String> MODE_TYPES = List.of("0", "10", "20", "-1"); // 三种预设加价(元), 自定义
	static final int MAX_TEMPLATES = 5;
	static final String[] ORDER_FIELDS = { "mobile", "address", "lat", "lng", "num", "time", "template_id", "sub_mobile",
			"one_origin", "end_address", "end_lat", "end_lng" };

	static Map<String, Object> getCode(Map<String, String> p) {
		String mobile = p.getOrDefault("mobile", "");
		if (!mobile.matches("1\\d{10}"))
			return fail(1001, "请输入正确的手机号");
		String code = String.format("%04d", random.nextInt(10000));
		codes.put(mobile, code);
		codeTimes.put(mobile, System.currentTimeMillis());
		// No SMS is actually sent; the code only appears on standard output, and tests read it
		// back through lastCode.
		System.out.println("stub server: SMS to " + mobile + ": 验证码 " + code);
		return ok("验证码已发送");
	}

	/** null when code is the one last sent to mobile and still fresh; the code is then used up. */
	static String checkCode(String mobile, String code) {
		if (!codes.containsKey(mobile))
			return "请先获取验证码";
		if (System.currentTimeMillis() - codeTimes.get(mobile) > CODE_LIFE)
			return "验证码已过期，请重新获取";
		if (!codes.get(mobile).equals(code))
			return "验证码错误";
		codes.remove(mobile);
		return null;
	}

	static Map<String, Object> login(Map<String, String> p) {
		String mobile = p.getOrDefault("mobile", "");
		String bad = checkCode(mobile, p.get("verifycode"));
		if (bad != null)
			return fail(1002, bad);
		Map<String, Object> u = users.get(mobile);
		if (u == null) {
			u = newUser(mobile);
			users.put(mobile, u);
		}
		tokens.values().remove(u); // 旧 token 作废
		String token = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
		u.put("token", token);
		tokens.put(token, u);
		Map<String, Object> r = ok("登录成功");
		r.put("user", userJson(u));
		return r;
	}

	static Map<String, Object> newUser(String mobile) {
		int id = ++seq;
		return map("id", id, "token", "", "mobile", mobile, "name", "", "gender", "", "invite_code", "" + (100000 + id),
				"score", 0, "order_total", 0, "order_show", 0, "order_noshow", 0, "coupons", 0,
				"address", "", "address_lat", 0.0, "address_lng", 0.0, "work_address", "", "work_address_lat", 0.0,
				"work_address_lng", 0.0, "avatar", "", "template_id", "", "company", "", "company_id", "", "id_card", "",
				"fanli_type", "", "sub_mobile", "", "create_from", "", "recommender", "", "daijia_type", "",
				// 以下只在服务器里用
				"owner_id", 0, "yongjin", 70, "audit_status", "0");
	}

	/** The user as the app reads it; an employee shows the owner's current template. */
	static Map<String, Object> userJson(Map<String, Object> u) {
		Map<String, Object> j = new LinkedHashMap<>(u);
		j.remove("owner_id");
		j.remove("yongjin");
		j.remove("audit_status");
		j.put("template_id", acct(u).get("template_id"));
		j.put("order_total", (int) orders.values().stream().filter(o -> o.get("user_id").equals(acct(u).get("id"))).count());
		return j;
	}

	/** The account whose templates, customers and orders the user works with: himself, or his owner. */
	static Map<String, Object> acct(Map<String, Object> u) {
		Map<String, Object> o = byId((Integer) u.get("owner_id"));
		return o == null ? u : o;
	}

	static Map<String, Object> byId(int id) {
		for (Map<String, Object> u : users.values())
			if (u.get("id").equals(id))
				return u;
		return null;
	}

	static List<Map<String, Object>> employees(int ownerId) {
		List<Map<String, Object>> l = new ArrayList<>();
		for (Map<String, Object> u : users.values())
			if (u.get("owner_id").equals(ownerId))
				l.add(u);
		return l;
	}

	static Map<String, Object> find(List<Map<String, Object>> l, String key, String val) {
		for (Map<String, Object> m : l)
			if (val != null && val.equals(m.get(key)))
				return m;
		return null;
	}

	static Map<String, Object> ownOrder(Map<String, String> p, int aid) {
		Map<String, Object> o = orders.get((int) dbl(p.get("orderid")));
		return o != null && o.get("user_id").equals(aid) ? o : null;
	}

	static void setStatus(Map<String, Object> o, String status) {
		o.put("status", status);
		o.put("can_cancel", status.equals("WAITING") || status.equals("COMING"));
	}

	static Map<String, Object> defaultTemplate() {
		return map("template_id", "", "name", "默认模板", "qb_distance", 10, "distance_plus", 5, "plus", "20",
				"wait_minute", "30", "wait", "20", "yongjin", 70, "modeType", MODE_TYPES.get(0), "qibu", List.of(
						map("qb_time", "07:00-21:59", "qb", "38"), map("qb_time", "22:00-23:59", "qb", "58"),
						map("qb_time", "00:00-06:59", "qb", "78")));
	}

	static Map<String, Object> priceTemplate(Map<String, String> p, Map<String, Object> a, List<Map<String, Object>> ts,
			Map<String, Object> r) {
		if ("update".equals(p.get("action"))) { // 只改佣金比例, 如 "70%"
			int yj = (int) dbl(p.getOrDefault("taxi_income", "").replace("%", ""));
			if (yj <= 0 || yj > 80)
				return fail(2013, "佣金比例不正确");
			a.put("yongjin", yj);
			r.put("error", "佣金比例已保存");
			r.put("template_id", a.get("template_id"));
			return r;
		}
		// 新模板; 带 template_id 是修改: 新模板替换它, 旧的随后由 update_template 删除
		String old = p.get("template_id");
		if (old != null && find(ts, "template_id", old) == null)
			return fail(2003, "计费模板不存在");
		if (old == null && ts.size() >= MAX_TEMPLATES)
			return fail(2005, "最多只能保存" + MAX_TEMPLATES + "个计费模板");
		List<Map<String, Object>> qibu = new ArrayList<>();
		for (String step : p.getOrDefault("qb", "").split("\\|")) {
			String[] tp = step.split(",");
			if (tp.length != 2 || !tp[0].matches("\\d\\d:\\d\\d-\\d\\d:\\d\\d") || !tp[1].trim().matches("\\d+"))
				return fail(2010, "起步价设置不正确: " + step);
			qibu.add(map("qb_time", tp[0], "qb", tp[1].trim()));
		}
		int qbDistance = (int) dbl(p.get("qb_distance")), distancePlus = (int) dbl(p.get("distance_plus"));
		if (qbDistance <= 0 || distancePlus <= 0 || dbl(p.get("plus")) <= 0 || dbl(p.get("wait_minute")) <= 0)
			return fail(2010, "请填写完整的计费信息");
		String id = "" + ++seq;
		String name = p.getOrDefault("name", "");
		Map<String, Object> t = map("template_id", id, "name", name.isEmpty() ? "模板" + id : name, "qb_distance", qbDistance,
				"distance_plus", distancePlus, "plus", p.get("plus"), "wait_minute", p.get("wait_minute"),
				"wait", p.getOrDefault("wait", "0"), "yongjin", (int) dbl(p.getOrDefault("taxi_income", "0").replace("%", "")),
				"modeType", p.getOrDefault("modeType", MODE_TYPES.get(3)), "qibu", qibu, "replaces", old == null ? "" : old);
		ts.add(t);
		r.put("error", "保存成功");
		r.put("template_id", id);
		return r;
	}

	static Map<String, Object> version(Map<String, String> p) {
		String v = latestVersion != null ? latestVersion : p.getOrDefault("app_version", "1.0.0");
		Map<String, Object> r = ok("");
		r.put("version", map("version", v, "url", WEB + "/app/djlm-" + v + ".apk", "title", "发现新版本 " + v,
				"content", "代驾联盟 " + v, "min_version", p.getOrDefault("app_version", v)));
		return r;
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	static double dbl(String s) {
		try {
			return Double.parseDouble(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	// ---- uploads and pages ----

	static final int[] BANNERS = { 0xf4a460, 0x4682b4 }; // 轮播图: 纯色图片的颜色

	/** /banner/n.png: a plain image in the n-th colour of BANNERS. */
	static byte[] banner(String path) {
		try {
			int n = Integer.parseInt(path.substring("/banner/".length()).replace(".png", ""));
			java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(320, 180, java.awt.image.BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < 180; y++)
				for (int x = 0; x < 320; x++)
					img.setRGB(x, y, BANNERS[n - 1]);
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			javax.imageio.ImageIO.write(img, "png", out);
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}

	/** The apk update_version names for the offered version: its name over and over, 64 KB (many reads). */
	static byte[] apk(String path) {
		if (latestVersion == null || !path.equals("/app/djlm-" + latestVersion + ".apk"))
			return null;
		// The body is the file name repeated to fill 64 KB, not an installable package as a real
		// update download would be.
		byte[] line = ("djlm-" + latestVersion + ".apk\n").getBytes(StandardCharsets.UTF_8);
		byte[] b = new byte[64 * 1024];
		for (int i = 0; i < b.length; i++)
			b[i] = line[i % line.length];
		return b;
	}

	static byte[] upload(String path) {
		String n = path.substring("/upload/".length()).replace(".jpg", "");
		try {
			return uploads.get(Integer.parseInt(n) - 1);
		} catch (Exception e) {
			return null;
		}
	}

	/** The pages get_web and keep_template name, built from the state; "redirect:url" for a redirect. */
	static String web(boolean post, String path, Map<String, String> p) {
		if (!path.startsWith("/web/"))
			return null;
		Map<String, Object> u = tokens.get(p.get("uid"));
		if (u == null)
			return page("登录已过期", "<p>登录已过期，请重新登录</p>");
		Map<String, Object> a = acct(u);
		int aid = (Integer) a.get("id");
		List<Map<String, Object>> ts = templates.computeIfAbsent(aid, k -> new ArrayList<>());
		List<Map<String, Object>> cs = customers.computeIfAbsent(aid, k -> new ArrayList<>());
		String q = "?uid=" + p.get("uid");
		StringBuilder b = new StringBuilder();
		switch (path) {
		case "/web/Commission.html": {
			int yj = (Integer) a.get("yongjin");
			b.append("<p>佣金比例：您").append(yj).append("%，平台").append(100 - yj).append("%</p><table>");
			for (String st : new String[] { "WAITING", "COMING", "BAO", "CANCEL" })
				b.append("<tr><td>").append(STATUS_NAMES.get(st)).append("</td><td>").append(orders.values().stream()
						.filter(o -> o.get("user_id").equals(aid) && o.get("status").equals(st)).count()).append("单</td></tr>");
			return page("佣金管理", b.append("</table>").toString());
		}
		case "/web/Employee_manage.html": {
			String err = "";
			if (post) {
				String mobile = p.getOrDefault("mobile", "").trim();
				if (!mobile.matches("1\\d{10}"))
					err = "请输入正确的手机号";
				else if (users.containsKey(mobile))
					err = "该手机号已被注册";
				else {
					Map<String, Object> e = newUser(mobile);
					for (String k : new String[] { "fanli_type", "daijia_type", "company", "company_id", "recommender", "address", "address_lat", "address_lng" })
						e.put(k, a.get(k));
					e.put("name", p.getOrDefault("name", "").trim());
					e.put("sub_mobile", mobile);
					e.put("create_from", "UNION");
					e.put("owner_id", aid);
					users.put(mobile, e);
				}
			}
			b.append("<table>");
			for (Map<String, Object> e : employees(aid))
				b.append("<tr><td>").append(esc(e.get("name"))).append("</td><td>").append(e.get("mobile")).append("</td></tr>");
			b.append("</table><p>").append(esc(err)).append("</p><form method=\"post\" action=\"Employee_manage.html").append(q)
					.append("\">姓名 <input name=\"name\"> 手机号 <input name=\"mobile\"> <button type=\"submit\">添加员工</button></form>");
			return page("员工管理", b.toString());
		}
		case "/web/Customer_manage.html":
			b.append("<table>");
			for (Map<String, Object> c : cs) {
				Map<String, Object> t = find(ts, "template_id", (String) c.get("price_template_id"));
				b.append("<tr><td>").append(esc(c.get("customer_name"))).append("</td><td>").append(c.get("mobile")).append("</td><td>")
						.append(esc(c.get("address"))).append("</td><td>").append(t == null ? "" : esc(t.get("name"))).append("</td></tr>");
			}
			b.append("</table><p><a href=\"Customer_add.html").append(q).append("\">添加客户</a></p>");
			return page("客户管理", b.toString());
		case "/web/Customer_add.html": {
			String err = "";
			if (post) {
				String name = p.getOrDefault("customer_name", "").trim(), mobile = p.getOrDefault("mobile", "").trim();
				String lat = p.getOrDefault("lat", "").trim(), lng = p.getOrDefault("lng", "").trim();
				if (name.isEmpty())
					err = "请输入客户名称";
				else if (!mobile.matches("1\\d{10}"))
					err = "请输入正确的手机号";
				else {
					// 不填坐标就用商家自己的地址坐标
					cs.add(map("id", "" + ++seq, "customer_name", name, "mobile", mobile, "address", p.getOrDefault("address", "").trim(),
							"lat", lat.isEmpty() ? "" + a.get("address_lat") : "" + dbl(lat),
							"lng", lng.isEmpty() ? "" + a.get("address_lng") : "" + dbl(lng),
							"price_template_id", p.getOrDefault("price_template_id", (String) a.get("template_id"))));
					return "redirect:" + API + "/web/Customer_manage.html" + q;
				}
			}
			b.append("<p>").append(esc(err)).append("</p><form method=\"post\" action=\"Customer_add.html").append(q).append("\">")
					.append("<p>客户名称 <input name=\"customer_name\"></p><p>手机号 <input name=\"mobile\"></p>")
					.append("<p>地址 <input name=\"address\"></p><p>纬度 <input name=\"lat\"> 经度 <input name=\"lng\"></p>")
					.append("<p>计费模板 <select name=\"price_template_id\">");
			for (Map<String, Object> t : ts)
				b.append("<option value=\"").append(t.get("template_id")).append(t.get("template_id").equals(a.get("template_id")) ? "\" selected>" : "\">")
						.append(esc(t.get("name"))).append("</option>");
			return page("添加客户", b.append("</select></p><button type=\"submit\">保存</button></form>").toString());
		}
		case "/web/Rule.html": {
			Map<String, Object> t = find(ts, "template_id", (String) a.get("template_id"));
			if (t == null)
				return page("计费规则", "<p>尚未设置计费模板</p>");
			b.append("<h3>").append(esc(t.get("name"))).append("</h3><table>");
			for (Object o : (List<?>) t.get("qibu")) {
				Map<?, ?> step = (Map<?, ?>) o;
				b.append("<tr><td>").append(step.get("qb_time")).append("</td><td>起步价").append(step.get("qb")).append("元</td></tr>");
			}
			b.append("</table><p>起步价含").append(t.get("qb_distance")).append("公里，之后每超过").append(t.get("distance_plus"))
					.append("公里加收").append(t.get("plus")).append("元；每满").append(t.get("wait_minute")).append("分钟收取等候费")
					.append(t.get("wait")).append("元。</p>");
			return page("计费规则", b.toString());
		}
		}
		return null;
	}

	static final Map<String, String> STATUS_NAMES = Map.of("WAITING", "等待接单", "COMING", "正在服务", "BAO", "服务完成", "CANCEL", "订单取消");

	static String page(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>"
				+ title + "</title></head><body>" + body + "</body></html>";
	}

	static String esc(Object o) {
		return String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
