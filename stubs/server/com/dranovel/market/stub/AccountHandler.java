package com.dranovel.market.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * Stand-in for the account server and the Sina Weibo status API; not the real services.
 *
 * Account calls (form POSTs under /mobile-user/, answered with plain JSON
 * {status: "001" ok | "000" fail | "002" user exists, desc, data}): producecode/produceCode and
 * producecode/sendCodeForResetPwd (a 6-digit code, printed and readable through lastCode, tied to
 * the session id they answer), useroperate/regist;jsessionid=, useroperate/login,
 * useroperate/resetPwdForUser;jsessionid=, useroperate/uploadHeadPortrait.action (the portrait is
 * then served at the URL it answers), profile/updateUserInfo. Users live in memory only.
 *
 * Weibo calls (POST /2/statuses/update.json, upload.json, upload_url_text.json, form or multipart):
 * the status is kept (statuses) and answered as a status object.
 */
public class AccountHandler implements HttpHandler {

	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	private static class Account {
		String id;
		String phone;
		String password;
		String accessToken;
		String nickname;
		String fullName;
		String sex;
		String birthday;
		String province;
		String city;
		byte[] portrait;
	}

	private static final Map<String, Account> users = new HashMap<String, Account>();
	/** session id -> {phone, code} */
	private static final Map<String, String[]> sessions = new HashMap<String, String[]>();
	private static final Map<String, String> lastCodes = new HashMap<String, String>();
	private static final List<String> statuses = new ArrayList<String>();
	private static final Random random = new Random();

	/** Adds the account and Weibo paths to the server. */
	public static void register(HttpServer server) {
		AccountHandler handler = new AccountHandler();
		server.createContext("/mobile-user/", handler);
		server.createContext("/2/statuses/", handler);
	}

	/** The last verification code made for this phone number, or null. */
	public static synchronized String lastCode(String phone) {
		return lastCodes.get(phone);
	}

	/** The statuses posted to the Weibo API, oldest first. */
	public static synchronized List<String> statuses() {
		return new ArrayList<String>(statuses);
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.startsWith("/mobile-user/portrait/")) {
				portrait(ex, path);
				return;
			}
			Map<String, String> p = params(ex);
			if (path.startsWith("/2/statuses/")) {
				weibo(ex, path, p);
				return;
			}
			String session = null;
			int semi = path.indexOf(";jsessionid=");
			if (semi >= 0) {
				session = path.substring(semi + ";jsessionid=".length());
				path = path.substring(0, semi);
			}
			String call = path.substring("/mobile-user/".length());
			Object answer;
			synchronized (AccountHandler.class) {
				if (call.equals("producecode/produceCode")) {
					answer = produceCode(p.get("userPhoneNumb"), false);
				} else if (call.equals("producecode/sendCodeForResetPwd")) {
					answer = produceCode(p.get("userPhoneNumb"), true);
				} else if (call.equals("useroperate/regist")) {
					answer = regist(session, p);
				} else if (call.equals("useroperate/login")) {
					answer = login(p);
				} else if (call.equals("useroperate/resetPwdForUser")) {
					answer = resetPwd(session, p);
				} else if (call.equals("useroperate/uploadHeadPortrait.action")) {
					answer = uploadPortrait(p, "http://" + ex.getRequestHeaders().getFirst("Host"));
				} else if (call.equals("profile/updateUserInfo")) {
					answer = updateUserInfo(p);
				} else {
					send(ex, 404, "text/plain", "no such call: " + call);
					return;
				}
			}
			send(ex, 200, "application/json;charset=UTF-8", GSON.toJson(answer));
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e));
		}
	}

	private static Map<String, Object> reply(String status, String desc, Map<String, Object> data) {
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		r.put("status", status);
		r.put("desc", desc);
		r.put("data", data == null ? new LinkedHashMap<String, Object>() : data);
		return r;
	}

	private Object produceCode(String phone, boolean forReset) {
		if (phone == null || phone.isEmpty()) {
			return reply("000", "手机号不能为空", null);
		}
		if (!forReset && users.containsKey(phone)) {
			return reply("002", "该手机号已注册", null);
		}
		if (forReset && !users.containsKey(phone)) {
			return reply("000", "该手机号未注册", null);
		}
		String code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
		String session = UUID.randomUUID().toString().replace("-", "");
		sessions.put(session, new String[] { phone, code });
		lastCodes.put(phone, code);
		System.out.println("[account stub] verification code for " + phone + ": " + code);
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("sessionId", session);
		return reply("001", "验证码已发送", data);
	}

	/** Null when the session holds this phone and code, else the failure reply. */
	private Object checkCode(String session, String phone, String code) {
		String[] sent = session == null ? null : sessions.get(session);
		if (sent == null || !sent[0].equals(phone)) {
			return reply("000", "请先获取验证码", null);
		}
		if (!sent[1].equals(code)) {
			return reply("000", "验证码错误", null);
		}
		return null;
	}

	private Object regist(String session, Map<String, String> p) {
		String phone = p.get("userPhoneNumb");
		String password = p.get("userPassword");
		Object fail = checkCode(session, phone, p.get("checkCode"));
		if (fail != null) {
			return fail;
		}
		if (users.containsKey(phone)) {
			return reply("002", "该手机号已注册", null);
		}
		if (password == null || password.length() < 6) {
			return reply("000", "密码至少6位", null);
		}
		Account a = new Account();
		a.id = String.valueOf(10000 + users.size());
		a.phone = phone;
		a.password = password;
		users.put(phone, a);
		sessions.remove(session);
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("userPhoneNumb", phone);
		return reply("001", "注册成功", data);
	}

	private Object login(Map<String, String> p) {
		Account a = users.get(p.get("userPhoneNumb"));
		if (a == null) {
			return reply("000", "用户不存在", null);
		}
		if (!a.password.equals(p.get("userPassword"))) {
			return reply("000", "用户名或密码错误", null);
		}
		a.accessToken = UUID.randomUUID().toString().replace("-", "");
		return reply("001", "登录成功", userData(a));
	}

	private Map<String, Object> userData(Account a) {
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("accessToken", a.accessToken);
		data.put("expireseIn", "7200");
		data.put("openId", a.id);
		data.put("id", a.id);
		data.put("userPhoneNumb", a.phone);
		putIfSet(data, "userName", a.fullName);
		putIfSet(data, "nickname", a.nickname);
		putIfSet(data, "sex", a.sex);
		putIfSet(data, "birthday", a.birthday);
		putIfSet(data, "province", a.province);
		putIfSet(data, "city", a.city);
		return data;
	}

	private static void putIfSet(Map<String, Object> data, String key, String value) {
		if (value != null) {
			data.put(key, value);
		}
	}

	private Object resetPwd(String session, Map<String, String> p) {
		String phone = p.get("userPhoneNumb");
		Object fail = checkCode(session, phone, p.get("code"));
		if (fail != null) {
			return fail;
		}
		String password = p.get("newPwd");
		if (password == null || password.length() < 6) {
			return reply("000", "密码至少6位", null);
		}
		users.get(phone).password = password;
		sessions.remove(session);
		return reply("001", "密码重置成功", null);
	}

	private Account byOpenId(String openId) {
		for (Account a : users.values()) {
			if (a.id.equals(openId)) {
				return a;
			}
		}
		return null;
	}

	private Object uploadPortrait(Map<String, String> p, String base) {
		Account a = byOpenId(p.get("openId"));
		if (a == null || a.accessToken == null) {
			return reply("000", "请先登录", null);
		}
		try {
			a.portrait = Base64.getMimeDecoder().decode(p.get("headPortrait"));
		} catch (IllegalArgumentException | NullPointerException e) {
			return reply("000", "头像数据错误", null);
		}
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("headPortraitUrl", base + "/mobile-user/portrait/" + a.id + ".png");
		return reply("001", "头像上传成功", data);
	}

	private Object updateUserInfo(Map<String, String> p) {
		Account a = byOpenId(p.get("openId"));
		if (a == null || a.accessToken == null || !a.accessToken.equals(p.get("accessToken"))) {
			return reply("000", "请先登录", null);
		}
		a.fullName = p.get("username");
		a.nickname = p.get("nickname");
		a.sex = p.get("sex");
		a.birthday = p.get("birthday");
		a.province = p.get("province");
		a.city = p.get("city");
		return reply("001", "修改成功", userData(a));
	}

	private void portrait(HttpExchange ex, String path) throws IOException {
		String id = path.substring("/mobile-user/portrait/".length()).replace(".png", "");
		byte[] image;
		synchronized (AccountHandler.class) {
			Account a = byOpenId(id);
			image = a == null ? null : a.portrait;
		}
		if (image == null) {
			send(ex, 404, "text/plain", "no portrait");
			return;
		}
		ex.getResponseHeaders().set("Content-Type", "image/png");
		ex.sendResponseHeaders(200, image.length);
		OutputStream out = ex.getResponseBody();
		out.write(image);
		out.close();
	}

	/**
	 * All three Weibo paths are handled alike in this stub: params drops the image of an
	 * upload.json post and nothing requires one, whereas Weibo's upload.json rejects a post that
	 * has no pic part.
	 */
	private void weibo(HttpExchange ex, String path, Map<String, String> p) throws IOException {
		String token = p.get("access_token");
		String status = p.get("status");
		// Any non-empty token passes in this stub, even one that was never issued, while Weibo
		// checks the token and answers an invalid_access_token error for one it does not accept.
		if (token == null || token.isEmpty()) {
			send(ex, 400, "application/json;charset=UTF-8",
					"{\"error\":\"invalid_access_token\",\"error_code\":21332,\"request\":\"" + path + "\"}");
			return;
		}
		if (status == null || status.isEmpty()) {
			send(ex, 400, "application/json;charset=UTF-8",
					"{\"error\":\"content is null\",\"error_code\":20008,\"request\":\"" + path + "\"}");
			return;
		}
		long id;
		synchronized (AccountHandler.class) {
			statuses.add(status);
			id = 4000000000L + statuses.size();
		}
		// The answer holds only created_at, id and text, unlike Weibo's status object, which also
		// carries the posting user and further fields.
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		r.put("created_at", new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).format(new Date()));
		r.put("id", id);
		r.put("text", status);
		send(ex, 200, "application/json;charset=UTF-8", GSON.toJson(r));
	}

	/** Form fields of a urlencoded or multipart body (file parts are skipped). */
	private static Map<String, String> params(HttpExchange ex) throws IOException {
		byte[] body = readAll(ex.getRequestBody());
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		Map<String, String> p = new HashMap<String, String>();
		if (type != null && type.startsWith("multipart/form-data")) {
			String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
			String text = new String(body, StandardCharsets.ISO_8859_1);
			for (String part : text.split(boundary)) {
				int head = part.indexOf("\r\n\r\n");
				int name = part.indexOf("name=\"");
				if (head < 0 || name < 0 || name > head || part.substring(0, head).contains("filename=")) {
					continue;
				}
				String key = part.substring(name + 6, part.indexOf('"', name + 6));
				String value = part.substring(head + 4);
				if (value.endsWith("\r\n")) {
					value = value.substring(0, value.length() - 2);
				}
				p.put(key, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
			}
		} else {
			String query = new String(body, StandardCharsets.UTF_8);
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
							URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return p;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
