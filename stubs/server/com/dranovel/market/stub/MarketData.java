package com.dranovel.market.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the market server's catalogue: reads market-data.json (apps, types, activities,
 * banners, menus, hot words, the market's own newest version) and answers the ten
 * phone!X.action requests from it. Answers are JSON objects whose keys are the field names of
 * the app's net.resp classes; every address in them points at the base given (this server).
 */
public class MarketData {

	static final String DATA_FILE = "market-data.json";

	int software;
	int game;
	List<Type> types;
	List<App> apps;
	List<Activity> activities;
	List<Banner> banners;
	List<Menu> menus;
	List<Integer> recommend;
	List<String> hotWords;
	Self self;
	Map<String, Page> pages;

	static class Type {
		int id;
		String name;
		List<SubType> subTypes;
	}

	static class SubType {
		int id;
		String name;
	}

	static class App {
		int id;
		String name;
		String pName;
		int type;
		int subType;
		String label;
		String brief;
		String desc;
		int verCode;
		String verName;
		long fileSize;
		int downTm;
		int integral;
		boolean must;
		transient String md5;
	}

	static class Activity {
		int id;
		String name;
		String desc;
		List<Integer> apps;
	}

	static class Banner {
		int activity;
		Integer app;
	}

	static class Menu {
		String name;
		int type;
		String page;
		List<Integer> child;
	}

	static class Self {
		int verCode;
		String verName;
		int policy;
		String message;
		long fileSize;
	}

	static class Page {
		String title;
		String text;
	}

	/** Each app has three screenshots. */
	static final int SHOTS = 3;
	/** At most four "guess you like" apps: the screens have four slots. */
	static final int LIKE_COUNT = 4;
	/** Apps whose names a sub-type lists in the type table. */
	static final int SUBTYPE_NAMES = 3;

	/** Loads the data file from the class path, else from its place in the source tree. */
	static MarketData load() throws IOException {
		InputStream in = MarketData.class.getResourceAsStream(DATA_FILE);
		if (in == null) {
			File f = new File("stubs/server/com/dranovel/market/stub/" + DATA_FILE);
			in = new FileInputStream(f);
		}
		try {
			return new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), MarketData.class);
		} finally {
			in.close();
		}
	}

	/**
	 * Answers one market request. action is the X of phone!X.action, req the posted JSON, base
	 * the server's address (http://host:port). Returns null for an unknown action.
	 */
	JsonObject answer(String action, JsonObject req, String base) {
		JsonObject resp = new JsonObject();
		switch (action) {
		case "getIndex":
			resp.add("top", banners(base));
			resp.add("mid", menus(base));
			resp.add("bottom", appList(page(homeList(), 0, 20), base));
			resp.add("key", new Gson().toJsonTree(hotWords));
			resp.addProperty("game", game);
			resp.addProperty("software", software);
			break;
		case "getselfAppinfo":
			resp.add("appLst", appList(page(homeList(), num(req, "start"), num(req, "number")), base));
			break;
		case "getAPPType":
			resp.add("subType", subTypes(num(req, "type")));
			break;
		case "getAppFromType":
			resp.add("appLst", appList(page(byType(req), num(req, "start"), num(req, "number")), base));
			break;
		case "getAppFromActivity":
			resp.add("appLst", appList(page(activityApps(num(req, "subId")), num(req, "start"), num(req, "number")), base));
			break;
		case "installAppMust":
			resp.add("appLst", appList(mustHave(num(req, "type")), base));
			break;
		case "getAppDetail":
			App app = app(num(req, "appid"));
			if (app != null) {
				resp.add("detailInfo", detail(app, base));
			}
			break;
		case "getLike":
			resp.add("appLst", appList(like(num(req, "appid")), base));
			break;
		case "getUpdateApp":
			resp.add("appLst", appList(updates(req.getAsJsonArray("appLst")), base));
			break;
		case "updateSelfAPK":
			resp.addProperty("verCode", self.verCode);
			resp.addProperty("policy", self.policy);
			resp.addProperty("message", self.message);
			resp.addProperty("download", base + selfPath());
			break;
		default:
			return null;
		}
		return resp;
	}

	private static int num(JsonObject req, String key) {
		JsonElement e = req.get(key);
		return e == null || e.isJsonNull() ? 0 : e.getAsInt();
	}

	private static String str(JsonObject req, String key) {
		JsonElement e = req.get(key);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	/** One page: number items from start (start and number as the client sends them). */
	private static List<App> page(List<App> all, int start, int number) {
		int from = Math.max(0, Math.min(start, all.size()));
		int to = (int) Math.min(all.size(), (long) from + Math.max(0, number));
		return new ArrayList<App>(all.subList(from, to));
	}

	App app(int id) {
		for (App a : apps) {
			if (a.id == id) {
				return a;
			}
		}
		return null;
	}

	App appByPackage(String pName, int verCode) {
		for (App a : apps) {
			if (a.pName.equals(pName) && a.verCode == verCode) {
				return a;
			}
		}
		return null;
	}

	private List<App> ids(List<Integer> ids) {
		List<App> list = new ArrayList<App>();
		if (ids != null) {
			for (Integer id : ids) {
				App a = app(id);
				if (a != null) {
					list.add(a);
				}
			}
		}
		return list;
	}

	private Activity activity(int id) {
		for (Activity a : activities) {
			if (a.id == id) {
				return a;
			}
		}
		return null;
	}

	private List<App> homeList() {
		return ids(recommend);
	}

	private List<App> activityApps(int id) {
		Activity a = activity(id);
		return a == null ? new ArrayList<App>() : ids(a.apps);
	}

	private static final Comparator<App> BY_DOWNLOADS = new Comparator<App>() {
		@Override
		public int compare(App a, App b) {
			return Integer.compare(b.downTm, a.downTm);
		}
	};

	/** By type, by type and sub-type, or a search of names and labels; most downloaded first. */
	private List<App> byType(JsonObject req) {
		int type = num(req, "type");
		int subType = num(req, "subType");
		String key = str(req, "key");
		if (key != null) {
			key = key.trim().toLowerCase();
		}
		List<App> list = new ArrayList<App>();
		for (App a : apps) {
			if (type != 0 && a.type != type) {
				continue;
			}
			if (subType != 0 && a.subType != subType) {
				continue;
			}
			if (key != null && !a.name.toLowerCase().contains(key) && !a.label.toLowerCase().contains(key)) {
				continue;
			}
			list.add(a);
		}
		list.sort(BY_DOWNLOADS);
		return list;
	}

	/** A type's must-have apps, grouped by label. */
	private List<App> mustHave(int type) {
		List<App> list = new ArrayList<App>();
		for (App a : apps) {
			if (a.must && a.type == type) {
				list.add(a);
			}
		}
		list.sort(Comparator.comparing((App a) -> a.label).thenComparing(BY_DOWNLOADS));
		return list;
	}

	/** Other apps of the same type (any type for an unknown app), most downloaded first. */
	private List<App> like(int appid) {
		App app = app(appid);
		List<App> list = new ArrayList<App>();
		for (App a : apps) {
			if (a.id != appid && (app == null || a.type == app.type)) {
				list.add(a);
			}
		}
		list.sort(BY_DOWNLOADS);
		return page(list, 0, LIKE_COUNT);
	}

	/** Catalogue apps whose package the posted list holds at a lower version. */
	private List<App> updates(JsonArray installed) {
		List<App> list = new ArrayList<App>();
		if (installed == null) {
			return list;
		}
		for (JsonElement e : installed) {
			JsonObject snap = e.getAsJsonObject();
			String pName = str(snap, "pName");
			for (App a : apps) {
				if (a.pName.equals(pName) && a.verCode > num(snap, "verCode")) {
					list.add(a);
				}
			}
		}
		return list;
	}

	private JsonArray subTypes(int type) {
		JsonArray arr = new JsonArray();
		for (Type t : types) {
			if (t.id != type) {
				continue;
			}
			for (SubType s : t.subTypes) {
				JsonObject o = new JsonObject();
				o.addProperty("id", s.id);
				o.addProperty("name", s.name);
				JsonArray names = new JsonArray();
				for (App a : apps) {
					if (a.type == type && a.subType == s.id && names.size() < SUBTYPE_NAMES) {
						names.add(a.name);
					}
				}
				o.add("appNames", names);
				arr.add(o);
			}
		}
		return arr;
	}

	private JsonObject subAction(Activity act, String kind, String base) {
		JsonObject o = new JsonObject();
		o.addProperty("id", act.id);
		o.addProperty("name", act.name);
		o.addProperty("desc", act.desc);
		o.addProperty("imgUrl", base + "/marketing/img/" + kind + "/" + act.id + ".png");
		o.addProperty("configUrl", base + "/marketing/phone!getAppFromActivity.action");
		return o;
	}

	/** Banners: an activity's list, or (with an app) that app's detail page. */
	private JsonArray banners(String base) {
		JsonArray arr = new JsonArray();
		for (Banner b : banners) {
			JsonObject o = subAction(activity(b.activity), "banner", base);
			if (b.app != null) {
				JsonArray child = new JsonArray();
				child.add(appInfo(app(b.app), base));
				o.add("child", child);
			}
			arr.add(o);
		}
		return arr;
	}

	/** Menu entries: 1 topics, 2 a web page, 3 one or more app lists. */
	private JsonArray menus(String base) {
		JsonArray arr = new JsonArray();
		for (Menu m : menus) {
			JsonObject o = new JsonObject();
			o.addProperty("name", m.name);
			o.addProperty("type", m.type);
			if (m.page != null) {
				o.addProperty("url", base + m.page);
			}
			if (m.child != null) {
				JsonArray child = new JsonArray();
				for (int id : m.child) {
					child.add(subAction(activity(id), "topic", base));
				}
				o.add("child", child);
			}
			arr.add(o);
		}
		return arr;
	}

	private JsonArray appList(List<App> list, String base) {
		JsonArray arr = new JsonArray();
		for (App a : list) {
			arr.add(appInfo(a, base));
		}
		return arr;
	}

	static String filePath(App a) {
		return "/marketing/apk/" + a.pName + "_" + a.verCode + ".apk";
	}

	String selfPath() {
		return "/marketing/apk/market_" + self.verCode + ".apk";
	}

	private JsonObject appInfo(App a, String base) {
		JsonObject o = new JsonObject();
		o.addProperty("id", a.id);
		o.addProperty("name", a.name);
		o.addProperty("imgUrl", base + "/marketing/img/icon/" + a.id + ".png");
		o.addProperty("pName", a.pName);
		o.addProperty("downUrl", base + filePath(a));
		o.addProperty("md5", md5(a));
		o.addProperty("label", a.label);
		o.addProperty("verCode", a.verCode);
		o.addProperty("verName", a.verName);
		o.addProperty("fileSize", a.fileSize);
		o.addProperty("downTm", a.downTm);
		o.addProperty("integral", a.integral);
		o.addProperty("brief", a.brief);
		return o;
	}

	private JsonObject detail(App a, String base) {
		JsonObject o = new JsonObject();
		o.addProperty("apkName", a.name);
		o.addProperty("label", a.label);
		o.addProperty("fileSize", a.fileSize);
		o.addProperty("desc", a.desc);
		o.addProperty("verName", a.verName);
		StringBuilder shots = new StringBuilder();
		for (int i = 1; i <= SHOTS; i++) {
			if (i > 1) {
				shots.append(',');
			}
			shots.append(base).append("/marketing/img/shot/").append(a.id).append('_').append(i).append(".png");
		}
		o.addProperty("shotImg", shots.toString());
		o.addProperty("iconUrl", base + "/marketing/img/icon/" + a.id + ".png");
		o.addProperty("pName", a.pName);
		o.addProperty("verCode", a.verCode);
		o.addProperty("downUrl", base + filePath(a));
		return o;
	}

	/** The md5 of the app's file as StubServer serves it. */
	private static synchronized String md5(App a) {
		if (a.md5 == null) {
			try {
				MessageDigest md = MessageDigest.getInstance("MD5");
				byte[] buf = new byte[64 * 1024];
				for (long pos = 0; pos < a.fileSize; pos += buf.length) {
					int n = (int) Math.min(buf.length, a.fileSize - pos);
					StubServer.fileBytes(a.id, pos, buf, n);
					md.update(buf, 0, n);
				}
				StringBuilder sb = new StringBuilder();
				for (byte b : md.digest()) {
					sb.append(String.format("%02x", b));
				}
				a.md5 = sb.toString();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return a.md5;
	}
}
